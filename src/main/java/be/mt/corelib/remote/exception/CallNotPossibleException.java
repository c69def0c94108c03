/*
 * Checked exception that pairs the server's refusal text with a typed Reason, so callers can
 * branch on why a call was refused.
 */
package be.mt.corelib.remote.exception;

/**
 * The server refused a call. The message is the server's error text; the reason is the refusal
 * code it holds.
 */
public class CallNotPossibleException extends Exception {

	/**
	 * CallAuthorizationRPC looks for each name, prefixed with "ERROR_", in the server message, so
	 * renaming a constant changes which refusals are recognised.
	 */
	public enum Reason {
		NO_ACTIVE_PLAN, SUBSCRIBER_STATUS_DISABLED, SUBSCRIBER_STATUS_PENDING, SUBSCRIBER_STATUS_DELETED,
		ENDUSER_STATUS_PENDING, ENDUSER_STATUS_ARCHIVED, ENDUSER_STATUS_DELETED, ENDUSER_STATUS_SUSPENDED,
		NO_MORE_CALLS, DESTINATION_NOT_ALLOWED, OUT_OF_TIMEFRAME, NO_MORE_MINUTES
	}

	private final Reason mReason;

	public CallNotPossibleException(String message, Reason reason, Throwable cause) {
		super(message, cause);
		mReason = reason;
	}

	public Reason getReason() {
		return mReason;
	}
}
