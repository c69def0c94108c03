/*
 * Creates a new KeyholeProvider on every call. Reads go to the stored list with no AuthManager. A
 * refresh first obtains an OspreyToken and then lets the provider refresh from the remote API.
 * sync does exactly what refreshServers does.
 */
package be.mt.corelib.messaging;

import android.content.Context;

import be.mt.corelib.application.BaseApplication;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.dao.provider.KeyholeProvider;
import be.mt.corelib.remote.RemoteApiProvider;

import java.io.IOException;
import java.util.List;

/**
 * The keyhole (XMPP) servers for MessageManager, kept by a KeyholeProvider.
 */
public class KeyholeHelper {

	private final Context mContext;
	private final RemoteApiProvider mRemote;

	public KeyholeHelper(Context context, RemoteApiProvider remote) {
		mContext = context;
		mRemote = remote;
	}

	public List<String> getServers() {
		// A null AuthManager is passed here, and only the database copy is read.
		return getProvider(null).getFromDB();
	}

	/**
	 * Throws AuthException when nobody is signed in. An empty answer or rejected credentials keep
	 * the stored list.
	 */
	public void refreshServers(AuthManager authManager) throws AuthException, IOException {
		// The returned token is discarded; the call comes first so that a missing sign-in throws
		// before refresh() runs.
		authManager.getAuthToken(OspreyToken.class);
		getProvider(authManager).refresh();
	}

	public void sync(AuthManager authManager) throws AuthException, IOException {
		refreshServers(authManager);
	}

	private KeyholeProvider getProvider(AuthManager authManager) {
		return new KeyholeProvider(mContext, BaseApplication.App.AppInfo, mRemote, authManager);
	}
}
