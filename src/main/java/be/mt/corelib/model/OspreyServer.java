/*
 * A stored Osprey server with its priority and the time it last timed out. Its getters append a
 * fixed path to url for the client API, the terms, the support page and the invite page.
 */
package be.mt.corelib.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * url is the server's base URL, e.g. "http://host:port"; the service URLs are built from it.
 */
@DatabaseTable
public class OspreyServer {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public String url;
	@DatabaseField
	public int priority;
	/**
	 * When the server last timed out (ms), 0 if never.
	 */
	@DatabaseField
	public long timeoutStartTime;

	public String getClientApiUrl() {
		return url + "/api";
	}

	public String getUrlTCS() {
		return url + "/tcs";
	}

	public String getUrlSupport() {
		return url + "/support";
	}

	public String getUrlInviteFriend() {
		return url + "/invite";
	}
}
