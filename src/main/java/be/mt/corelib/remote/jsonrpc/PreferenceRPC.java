/*
 * Reads and writes one privacy flag at end-user level and at subscriber level over JSON-RPC, using
 * the client passed to the BaseRpcCaller constructor. The update calls expect a true reply and
 * report a false one through RemoteHelper.handleUnexpectedException, wrapped in an IOException
 * that says "Invalid response". The read calls parse the reply string into SubscriberPreference
 * with JacksonUtils and report a null result through handleInvalidResponse. Failed RPCs are
 * offered to ExceptionChecker for IO and credential errors before the generic handler.
 */
package be.mt.corelib.remote.jsonrpc;

import be.mt.corelib.model.SubscriberPreference;
import be.mt.corelib.remote.api.PreferenceApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.JacksonUtils;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;

public class PreferenceRPC extends BaseRpcCaller implements PreferenceApi {

	public PreferenceRPC(JSONRPCClient client) {
		super(client);
	}
	
	@Override
	public void updateEnduserPreferences(String username, String passHash, boolean privacyBit) throws CredentialsException, IOException {
		try {
			// privacyBit is the only setting sent, and the server's boolean reply serves as the
			// success flag.
			boolean result = mClient.callBoolean("tgp.updateEnduserPreferences", username, passHash, privacyBit);
			if (!result) {
				// A false reply is wrapped in a fresh IOException so that the same handler used
				// for RPC errors reports it.
				RemoteHelper.handleUnexpectedException("tgp.updateEnduserPreferences", new IOException("Invalid response"));
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.updateEnduserPreferences", e);
		}
	}
	
	@Override
	public SubscriberPreference getEnduserPreferences(String username, String passHash) throws CredentialsException, IOException {
		try {
			String response = mClient.callString("tgp.getEnduserPreferences", username, passHash);
			// Both getters parse into the same SubscriberPreference model, so end-user and
			// subscriber replies are read with one shape.
			SubscriberPreference result = JacksonUtils.toObject(response, SubscriberPreference.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("tgp.getEnduserPreferences");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.getEnduserPreferences", e);
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void updateSubscriberPreferences(String username, String passHash, boolean privacyBit) throws CredentialsException, IOException {
		try {
			// Same flow as updateEnduserPreferences, but aimed at the subscriber-level procedure.
			boolean result = mClient.callBoolean("tgp.updateSubscriberPreferences", username, passHash, privacyBit);
			if (!result) {
				RemoteHelper.handleUnexpectedException("tgp.updateSubscriberPreferences", new IOException("Invalid response"));
			}
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.updateSubscriberPreferences", e);
		}
	}
	
	@Override
	public SubscriberPreference getSubscriberPreferences(String username, String passHash) throws CredentialsException, IOException {
		try {
			String response = mClient.callString("tgp.getSubscriberPreferences", username, passHash);
			SubscriberPreference result = JacksonUtils.toObject(response, SubscriberPreference.class);
			if (result == null) {
				RemoteHelper.handleInvalidResponse("tgp.getSubscriberPreferences");
			}
			return result;
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.getSubscriberPreferences", e);
			throw new RuntimeException(e);
		}
	}
}
