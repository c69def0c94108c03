/*
 * Contract for a component that SyncManager syncs in turn, passing its auth manager.
 */
package be.mt.corelib.sync;

import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.remote.exception.TermsAndConditionUpToDateException;

import java.io.IOException;

public interface Syncable {
	
	public void sync(AuthManager authManager) throws AuthException, IOException, TermsAndConditionUpToDateException;

}
