/*
 * Asks the remote call-authorization API whether the current user may call a number and turns the
 * outcome into a Decision plus a message for display. The stored OspreyToken supplies the username
 * and password hash for the request. Every failure is caught and mapped, so callers always get a
 * Pair back and never a checked exception. Refusals reported by the server arrive as
 * CallNotPossibleException and keep their reason, while token, credential and I/O failures all
 * collapse to ERROR with a generic localized text.
 */
package be.mt.corelib.manager;

import android.content.Context;
import android.util.Pair;

import be.mt.cherry.R;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.jsonrpc.JsonRPCErrorResolver;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallAuthorizationApi;
import be.mt.corelib.remote.exception.CallNotPossibleException;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * Manager which checks whether calls are authorized.
 * 
 */
public class CallAuthorizationManager {
	/**
	 * POSITIVE means the call may proceed, ERROR covers failures with no specific reason, and the
	 * other values each mirror one refusal reason from CallNotPossibleException.
	 */
	public enum Decision {
		POSITIVE, SUBSCRIBER_NOT_ENABLED, ENDUSER_NOT_ACTIVE, NO_ACTIVE_PLAN, DESTINATION_NOT_ALLOWED, NO_MORE_CALLS,
		OUT_OF_TIMEFRAME, NO_MORE_MINUTE, ENDUSER_STATUS_ARCHIVED, ENDUSER_STATUS_PENDING, ENDUSER_STATUS_DELETED,
		ENDUSER_STATUS_SUSPENDED, SUBSCRIBER_STATUS_PENDING, SUBSCRIBER_STATUS_DELETED, SUBSCRIBER_STATUS_DISABLED,
		ERROR
	}

	/**
	 * The context is used only to load localized strings and to build the error-message
	 * translator.
	 */
	private final Context mContext;
	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;

	public CallAuthorizationManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
		mContext = context;
		mRemote = remote;
		mAuthManager = authManager;
	}

	/**
	 * Checks if call towards a given number is possible.
	 * 
	 * @param remoteNumber
	 *            number to check
	 * @return decision (see {@link Decision}) if the call is possible or
	 *         not
	 */
	public final Pair<Decision, String> getAuthorizationResponseDecision(final String remoteNumber) {
		Decision decision = Decision.POSITIVE;
		try {
			final OspreyToken token = mAuthManager.getAuthToken(OspreyToken.class);
			CallAuthorizationApi.Decision response = mRemote.getCallAuthorizationApi().getAuthorizationResponseDecision(
					token.getUsername(), token.getPasswordHash(), remoteNumber);

			// Any non-null response counts as POSITIVE with an empty message; the content of the
			// response object is not inspected here.
			return response == null ? new Pair<Decision, String>(Decision.ERROR, mContext.getString(R.string.error_unknown))
					: new Pair<Decision, String>(Decision.POSITIVE, "");
		} catch (AuthException | CredentialsException ex) {
			decision = Decision.ERROR;
			return new Pair<CallAuthorizationManager.Decision, String>(decision, mContext.getString(R.string.error_unknown));
		} catch (CallNotPossibleException e) {
			String error = "";
			// Each known reason maps to the Decision of the same name, and the server message is
			// translated through JsonRPCErrorResolver, so the caller gets both a machine-readable
			// outcome and display text.
			switch (e.getReason()) {
			case NO_ACTIVE_PLAN:
				decision = Decision.NO_ACTIVE_PLAN;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case SUBSCRIBER_STATUS_DISABLED:
				decision = Decision.SUBSCRIBER_STATUS_DISABLED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case SUBSCRIBER_STATUS_PENDING:
				decision = Decision.SUBSCRIBER_STATUS_PENDING;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case SUBSCRIBER_STATUS_DELETED:
				decision = Decision.SUBSCRIBER_STATUS_DELETED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case ENDUSER_STATUS_PENDING:
				decision = Decision.ENDUSER_STATUS_PENDING;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case ENDUSER_STATUS_ARCHIVED:
				decision = Decision.ENDUSER_STATUS_ARCHIVED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case ENDUSER_STATUS_DELETED:
				decision = Decision.ENDUSER_STATUS_DELETED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case ENDUSER_STATUS_SUSPENDED:
				decision = Decision.ENDUSER_STATUS_SUSPENDED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case NO_MORE_CALLS:
				decision = Decision.NO_MORE_CALLS;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case DESTINATION_NOT_ALLOWED:
				decision = Decision.DESTINATION_NOT_ALLOWED;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			case OUT_OF_TIMEFRAME:
				decision = Decision.OUT_OF_TIMEFRAME;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			// The reason is spelled NO_MORE_MINUTES but maps to Decision.NO_MORE_MINUTE.
			case NO_MORE_MINUTES:
				decision = Decision.NO_MORE_MINUTE;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			// Any reason without its own case still returns the translated server message, but
			// with the ERROR decision.
			default:
				decision = Decision.ERROR;
				error = new JsonRPCErrorResolver(mContext).translateErrorMessage(e.getMessage());
				return new Pair<CallAuthorizationManager.Decision, String>(decision, error);
			}
		} catch (IOException e) {
			decision = Decision.ERROR;
			return new Pair<CallAuthorizationManager.Decision, String>(decision, mContext.getString(R.string.error_unknown));
		}
	}
}
