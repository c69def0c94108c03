/*
 * Holds two mutable maps for whoever parses an osprey list: versions map to a group name, and
 * group names map to their URLs. The getters return the maps themselves, so callers fill them in
 * place.
 */
package be.mt.corelib.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An osprey list: app version to server group, and server group to server URLs.
 */
public class OspreyServerList {

	private final Map<String, String> mVersions = new HashMap<String, String>();
	private final Map<String, List<String>> mServers = new HashMap<String, List<String>>();

	public Map<String, String> getVersions() {
		return mVersions;
	}

	public Map<String, List<String>> getServers() {
		return mServers;
	}
}
