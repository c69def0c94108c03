/*
 * refresh takes the OspreyToken from the AuthManager, calls the identity API with its username and
 * hash, and keeps the answer in mIdentity. getData returns that field, so each refresh replaces
 * what all callers see.
 */
package be.mt.corelib.dao.provider;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.dao.BaseDataProvider;
import be.mt.corelib.model.ServiceIdentity;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * The identities the account may call with, and the current one. Kept in memory only.
 */
public class IdentityProvider extends BaseDataProvider<ServiceIdentity> {

	private final AuthManager mAuthManager;
	private final RemoteApiProvider mRemote;
	private ServiceIdentity mIdentity;

	public IdentityProvider(AuthManager authManager, RemoteApiProvider remote) {
		super(ServiceIdentity.class);
		mAuthManager = authManager;
		mRemote = remote;
	}

	/**
	 * Null until the first refresh succeeds.
	 */
	@Override
	public ServiceIdentity getData() {
		return mIdentity;
	}

	@Override
	public void refresh() throws IOException {
		try {
			OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			mIdentity = mRemote.getIdentityApi().myIdentities(token.getUsername(), token.getPasswordHash());
		} catch (AuthException e) {
			mAuthManager.invalidateAuthToken(OspreyToken.class);
			throw new IOException(e);
		} catch (CredentialsException e) {
			mAuthManager.clearCredentials();
			throw new IOException(e);
		}
	}
}
