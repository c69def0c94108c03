/*
 * Keeps a list of server URL strings fetched from the server-list API, using the username and
 * password hash from the current auth token, and stores them as SipServer rows. Both
 * onProvisioning and refresh fetch the list and hand it to saveToDB, which replaces every stored
 * row and the in-memory cache. getData reads the table once through getFromDB and then serves the
 * cache until saveToDB or onReset changes it. During provisioning, an empty list, an auth failure
 * or a credentials failure becomes a ProvisioningException carrying an Intent, whereas refresh
 * ignores auth and credentials failures.
 */
package be.mt.corelib.dao.provider;

import android.content.Context;
import android.content.Intent;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.dao.BaseDataListProvider;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.AppInfo;
import be.mt.corelib.model.SipServer;
import be.mt.corelib.provisioning.Provisionable;
import be.mt.corelib.provisioning.ProvisioningException;
import be.mt.corelib.provisioning.ProvisioningManager;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpearProvider extends BaseDataListProvider<String> implements Provisionable {
	private final Context mContext;
	private final AppInfo mAppInfo;
	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;
	/**
	 * Cached URL list, where null means not loaded yet, so the next getData reads the database;
	 * onReset sets it back to null and saveToDB replaces it.
	 */
	private List<String> mUrls;

	public SpearProvider(Context context, AppInfo appInfo, RemoteApiProvider remoteApi,
			AuthManager authManager) {
		super(String.class);
		mContext = context;
		mAppInfo = appInfo;
		mRemote = remoteApi;
		mAuthManager = authManager;
	}

	@Override
	public void onProvisioning(ProvisioningManager nextProvisioningManager)
			throws ProvisioningException, IOException {
		try {
			OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);
			String pass = authToken.getPasswordHash();
			String appCode = mAppInfo.versionNumber;
			List<String> urls = mRemote
					.getServerListApi()
					.getSpearServers(authToken.getUsername(),
							pass,
							appCode,
							false);
			// The empty check runs before saveToDB, so an empty answer never wipes the stored
			// servers; the exception instead carries the Intent that reset returns.
			if (urls.isEmpty()) {
				// no servers available: reset provisioning
				throw new ProvisioningException(nextProvisioningManager.reset());
			}
			saveToDB(urls);
		} catch (AuthException e) {
			// An AuthException already carries its own Intent, which is forwarded unchanged, while
			// a CredentialsException has to reset provisioning to obtain one.
			throw new ProvisioningException(e.getIntent(), e);
		} catch (CredentialsException e) {
			Intent intent = nextProvisioningManager.reset();
			throw new ProvisioningException(intent, e);
		}
	}

	@Override
	public void onProvisioned(ProvisioningManager nextProvisioningManager)
			throws ProvisioningException, IOException {
	}

	@Override
	public void onReset(ProvisioningManager nextProvisioningManager) {
		DatabaseAccess<SipServer> serverAccess = new DatabaseAccess<SipServer>(mContext,
				SipServer.class);
		serverAccess.deleteAll();
		// Clearing the cache after deleting the rows makes the next getData re-read the table
		// instead of returning the old URLs.
		mUrls = null;
	}

	@Override
	public List<String> getData() {
		// Read from the database only on the first call; saveToDB replaces this cached list.
		if (mUrls == null) {
			mUrls = getFromDB();
		}
		return mUrls;
	}

	@Override
	public void refresh() throws IOException {
		try {
			OspreyToken authToken = mAuthManager.getAuthToken(OspreyToken.class);
			String pass = authToken.getPasswordHash();
			String appCode = mAppInfo.versionNumber;
			List<String> serversFromCB = mRemote
					.getServerListApi()
					.getSpearServers(authToken.getUsername(),
							pass,
							appCode,
							false);
			// Unlike onProvisioning, an empty result here is ignored, and the previous list stays
			// in both the table and the cache.
			if (!serversFromCB.isEmpty()) {
				saveToDB(serversFromCB);
			}
		} catch (AuthException e) {
			// nothing needs to be done here
		} catch (CredentialsException e) {
			// nothing needs to be done here
		}
	}

	public List<String> getFromDB() {
		DatabaseAccess<SipServer> serverAccess = new DatabaseAccess<SipServer>(mContext,
				SipServer.class);
		List<SipServer> serversFromDB = serverAccess.getAll();
		// Sized to the row count; only each row's url is kept, in the order getAll returns the
		// rows.
		ArrayList<String> correctServerFormat = new ArrayList<String>(serversFromDB.size());
		for (SipServer server : serversFromDB) {
			correctServerFormat.add(server.url);
		}
		return correctServerFormat;
	}

	public void saveToDB(List<String> servers) {
		DatabaseAccess<SipServer> serverAccess = new DatabaseAccess<SipServer>(mContext,
				SipServer.class);
		// Deleting first leaves the table holding exactly the new list; duplicate URLs in the list
		// become separate rows.
		serverAccess.deleteAll();
		for (String url : servers) {
			SipServer server = new SipServer();
			server.url = url;
			serverAccess.create(server);
		}
		// The caller's list object itself becomes the cache, so later changes to that list show up
		// in getData.
		mUrls = servers;
	}
}
