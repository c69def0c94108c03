/*
 * Keeps an in-memory queue of SIP servers read from the database, ordered by SipServer's compareTo
 * and optionally shuffled, and hands them out head first so a caller can fail over from one server
 * to the next. getCurrentServer reads the head, moveToNextServer drops it, and reset or an empty
 * queue reloads it from the database. It also asks the spear, keyhole and sonar providers to
 * refresh their lists, and checks that every list the enabled features need is stored.
 */
package be.mt.cherry.servers;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.dao.provider.KeyholeProvider;
import be.mt.corelib.dao.provider.SonarProvider;
import be.mt.corelib.dao.provider.SpearProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.KeyholeServer;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.model.SonarServer;
import be.mt.corelib.util.DebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ServerManagerImpl implements ServerManager {

	private static final boolean DEBUG_SERVERS = false;
	
	private final Context context;
	private DatabaseAccess<SipServer> repoSip;
	private DatabaseAccess<SonarServer> repoSonar;
	private DatabaseAccess<KeyholeServer> repoKeyhole;

	private ArrayList<SipServer> servers;
	/**
	 * Read once in the constructor from a resource flag; when true the sorted SIP list is
	 * shuffled, so priority order is not kept.
	 */
	private boolean randomizeSpearServers;
	
	public ServerManagerImpl(Context context) {
		this.context = context;
		this.repoSip = new DatabaseAccess<SipServer>(context, SipServer.class);
		this.repoSonar = new DatabaseAccess<SonarServer>(context, SonarServer.class);
		this.repoKeyhole = new DatabaseAccess<KeyholeServer>(context, KeyholeServer.class);
		this.randomizeSpearServers = context.getResources().getBoolean(R.bool.config_feature_randomize_spear_servers);
		// The queue is filled at construction, so a new instance starts at the first stored
		// server.
		this.servers = getSortedSipServers();
	}

	/**
	 * Returns the head without removing it; an empty queue is first refilled from the database,
	 * and null comes back only when the database holds no SIP servers.
	 */
	public SipServer getCurrentServer() {
		SipServer retval = null;

		if (this.servers.isEmpty()) {
			this.servers = getSortedSipServers();
			if (!this.servers.isEmpty()) {
				// The queue is non-empty here, so the recursive call takes the else branch and
				// recurses at most once.
				retval = getCurrentServer();  //recursive call!!
			} else {
				retval = null;
			}
		} else {
			retval = this.servers.get(0);
		}

		return retval;
	}

	public boolean hasMoreServers() {
		return this.servers.size() > 0;
	}

	/**
	 * Drops the current head and returns the new one, or null when that was the last or the queue
	 * was already empty; e.g. with [A, B] it returns B, then null on the next call. Nothing is
	 * refilled here, so hasMoreServers stays false until reset or getCurrentServer reloads.
	 */
	public SipServer moveToNextServer() {
		SipServer retval = null;

		if (this.servers.size() == 0) {
			retval = null;
		} else {
			this.servers.remove(0);

			if (this.servers.size() == 0) {
				retval = null;
			} else {
				retval = this.servers.get(0);
			}
		}

		return retval;
	}

	/**
	 * Writes the server to the database only; the in-memory queue keeps its current objects and
	 * order.
	 */
	public void updateServer(SipServer server) {
		repoSip.update(server);
	}

	public void reset() {
		this.servers.clear();
		// Rebuilding from the database brings back servers dropped by moveToNextServer.
		this.servers = getSortedSipServers();
	}

	public int getServerCount() {
		return this.servers.size();
	}



	/**
	 * Refreshes the providers' stored lists without touching the in-memory queue; the keyhole list
	 * is refreshed only when incoming VoIP is enabled.
	 */
	public void updateServerList() {		
		this.fetchSpearServers();
		if (this.context.getResources().getBoolean(R.bool.config_feature_incoming_voip))
			this.fetchKeyholeServers();
		this.fetchSonarServers();
	}

	/**
	 * Each fetch logs and swallows an IOException, so one failed refresh does not stop the fetches
	 * after it.
	 */
	private void fetchSpearServers() {
		SpearProvider provider = BaseApplication.App.Data.getListProvider(SpearProvider.class);
		try {
			provider.refresh();
		} catch (IOException e) {
			DebugLog.e("Error fetching list of spear servers", e);	
		}
	}
	private void fetchSonarServers() {
		SonarProvider provider = BaseApplication.App.Data.getListProvider(SonarProvider.class);
		try {
			provider.refresh();
		} catch (IOException e) {
			DebugLog.e("Error fetching list of sonar servers", e);	
		}
	}
	private void fetchKeyholeServers() {
		KeyholeProvider provider = BaseApplication.App.Data.getListProvider(KeyholeProvider.class);
		try {
			provider.refresh();
		} catch (IOException e) {
			DebugLog.e("Error fetching list of sonar servers", e);	
		}
	}

	
	
	/**
	 * Checks in order and stops at the first empty list: SIP servers always, sonar servers only
	 * with the turn feature on, keyhole servers only with incoming VoIP on; each failure is
	 * logged.
	 */
	public boolean isSane() {
		if (repoSip.getAll().isEmpty()) {
			DebugLog.e("Not sane: no sipservers found");
			return false;
		} else if (context.getResources().getBoolean(R.bool.config_feature_turn) && repoSonar.getAll().isEmpty()) {
			DebugLog.e("Not sane: no sonarservers found");
			return false;
		} else if (context.getResources().getBoolean(R.bool.config_feature_incoming_voip) && repoKeyhole.getAll().isEmpty()) {
			DebugLog.e("Not sane: no keyhole found");
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the URL of the first keyhole server in stored order, unsorted, and throws
	 * IllegalStateException when none is stored.
	 */
	public String getKeyholeServerUrl() {
		ArrayList<KeyholeServer> servers = (ArrayList<KeyholeServer>) repoKeyhole.getAll();
		if (servers.size() > 0)
			return servers.get(0).url;
		else
			throw new IllegalStateException("attempting to contact XMPP server while none is configured");
	}

	

	// fetch sip servers from the database, sorted asc according to priority
	public ArrayList<SipServer> getSortedSipServers() {
		// Sorting and then shuffling when randomizeSpearServers is set leaves a random order; a
		// null result from the database is passed on as null.
		ArrayList<SipServer> servers = (ArrayList<SipServer>) repoSip.getAll();
		if (servers == null) {
			return null;
		} else {
			Collections.sort(servers); //this uses the compareTo method in SipServer
			if (this.randomizeSpearServers)
				Collections.shuffle(servers); // randomise the order of the servers
			return servers;
		}
	}

	// fetch keyhole servers from the database, sorted
	public ArrayList<KeyholeServer> getSortedKeyholeServers() {
		// Unlike the SIP list, this one is never shuffled.
		ArrayList<KeyholeServer> servers = (ArrayList<KeyholeServer>) repoKeyhole.getAll();
		Collections.sort(servers);
		return servers;
	}




}
