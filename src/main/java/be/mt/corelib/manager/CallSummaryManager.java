package be.mt.corelib.manager;

import android.content.Context;
import android.util.Pair;

import be.mt.cherry.R;
import be.mt.cherry.settings.Settings;
import be.mt.corelib.auth.AuthException;
import be.mt.corelib.auth.AuthManager;
import be.mt.corelib.auth.token.OspreyToken;
import be.mt.corelib.db.DatabaseAccess;
import be.mt.corelib.model.CallSummary;
import be.mt.corelib.remote.RemoteApiProvider;
import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;
import be.mt.corelib.util.TelephonyUtil;

import java.io.IOException;
import java.util.List;

/**
 * This manager is used to send a {@link CallSummary} to the backoffice and
 * updates the corresponding local record appropriately.
 * 
 */
public class CallSummaryManager {
	private final Context mContext;
	private final RemoteApiProvider mRemote;
	private final AuthManager mAuthManager;

	public CallSummaryManager(Context context, RemoteApiProvider remote, AuthManager authManager) {
		mContext = context;
		mRemote = remote;
		mAuthManager = authManager;
	}

	/**
	 * Tries to send all {@link CallSummary} records on cache.
	 */
	public void sendCachedSummaries() {
		// Each cached record goes through the same send path. Records that succeed are deleted,
		// and failures stay cached for the next run. A null list sends nothing.
		List<CallSummary> callSummaries = getFromDb();
		if (callSummaries != null) {
			for (CallSummary callSummary : callSummaries) {
				sendCallSummaryToServer(callSummary);
			}
		}
	}

	/**
	 * Tries to send a (new or updated) call summary record to the backoffice,
	 * saving it to cache when sending fails.
	 *
	 * @param callSummary
	 *            the call summary that will be send
	 */
	public void sendCallSummary(CallSummary callSummary) {
		sendCallSummaryToServer(callSummary);
	}

	/**
	 * Records a call attempt stamped with the current time in milliseconds. Token and credential
	 * failures are rethrown as IOException, with the original as cause.
	 */
	public void addCallAttempt(final CallApi.CallAttemptReason reason) throws IOException {
		final OspreyToken token;
		try {
			token = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException e) {
			throw new IOException("AuthException", e);
		} catch (IOException e) {
			throw new IOException("IOException", e);
		}
		try {
			mRemote.getCallApi().addCallAttempt(token.getUsername(), token.getPasswordHash(), System.currentTimeMillis(), reason);
		} catch (CredentialsException e) {
			throw new IOException("Credentials Exception", e);
		}
	}

	/**
	 * Never throws. Every failure leaves the summary in the local cache for a later retry.
	 */
	private void sendCallSummaryToServer(CallSummary callSummary) {

		OspreyToken token;
		try {
			token = mAuthManager.getAuthToken(OspreyToken.class);
		} catch (AuthException | IOException e) { // On exception, just
													// saveToDb and return
			saveToDb(callSummary);
			return;
		}

		// A server id of -1 or lower means the summary has never been created on the server.
		if (callSummary.getServerId() > -1) {
			// Already created on the server, only send the remaining data
			updateCallSummary(callSummary, token, callSummary.getServerId());
		} else {
			String codecs = null;
			String remoteNumber = null;

			String defaultPermission = mContext.getString(R.string.config_call_permission_always);
			// True only when the current wifi permission equals the configured "always" value.
			boolean isAlwaysOnWifi = defaultPermission.equals(Settings.currentWifiConnectionPermission(mContext)) ? true : false;
			boolean isHandoverEnabled = !Settings.get(mContext).isHandoverDisabled() ? true : false;
			boolean isIncomingVoipEnabled = Settings.get(mContext).isIncomingVoipEnabled();
			// A null number or null codecs are sent as empty strings.
			remoteNumber = callSummary.getNumber() == null ? "" : callSummary.getNumber();
			codecs = callSummary.getCodecs() == null ? "" : callSummary.getCodecs();
			final int id;
			try {
				// Duration is end minus start, in the timestamps' own unit; a start of 1000 and an
				// end of 61000 give 60000.
				id = mRemote.getCallApi().callSummaryEx(token.getUsername(), token.getPasswordHash(),
						callSummary.getSystemFingerPrint(), TelephonyUtil.getCid(mContext),
						TelephonyUtil.getLac(mContext), callSummary.isCrypted(), codecs,
						remoteNumber, callSummary.getStartTimestamp(), callSummary.getEndTimestamp(),
						callSummary.getEndTimestamp() - callSummary.getStartTimestamp(), callSummary.getDirection(), 0,
						callSummary.getNumberOfSuccessfulHandoversToWifi(),
						callSummary.getNumberOfSuccessfulHandoversToGsm(),
						callSummary.getNumberOfFailedHandoversToWifi(), callSummary.getNumberOfFailedHandoversToGsm(),
						isHandoverEnabled, isAlwaysOnWifi, isIncomingVoipEnabled,
						callSummary.getNumberOfHandoverTriggers(), callSummary.getPacketLoss(),
						callSummary.getSipServerPort(), callSummary.getSipCallId(),
						callSummary.getVqcUnknownDuration(), callSummary.getVqcGreenDuration(),
						callSummary.getVqcOrangeDuration(), callSummary.getVqcRedDuration(), callSummary.getSsid(),
						callSummary.getWifiStrength());
			} catch (CredentialsException e) {
				// Credentials were rejected, so the stored auth token is
				// invalidated
				mAuthManager.invalidateAuthToken(OspreyToken.class);
				saveToDb(callSummary);
				return;
			} catch (IOException e) {
				// create failed, just save and return for retry later
				saveToDb(callSummary);
				return;
			}

			// The local record is deleted only after the create succeeded, so nothing is left to
			// retry.
			if (callSummary.getQualityRating() == -1) {
				// -1 = no quality rating set, skip sending it and delete local record
				deleteFromDb(callSummary);
				return;
			}
			
			updateCallSummary(callSummary, token, id);
			
		}
	}

	/**
	 * The server id is stored locally before the update is sent. If the update then fails, the
	 * retry takes the update-only branch instead of creating a second server record.
	 */
	private void updateCallSummary(CallSummary callSummary, OspreyToken token, int id) {
		// update record with server id
		callSummary.setServerId(id);
		saveToDb(callSummary);

		Pair<String, Object> rating = new Pair<String, Object>("quality_rating", callSummary.getQualityRating());
		Pair<String, Object> ratingReasons = new Pair<String, Object>("rating_reasons", callSummary.getRatingReason());
		Pair<String, Object> commment = new Pair<String, Object>("comment", callSummary.getComment());
		@SuppressWarnings("unchecked")
		final Pair<String, Object>[] data = new Pair[] { rating, ratingReasons, commment };
		try {
			mRemote.getCallApi().updateCallSummary(token.getUsername(), token.getPasswordHash(), id, data);
		} catch (CredentialsException | IOException e) {
			// update failed, just save and return for retry later
			saveToDb(callSummary);
			return;
		}

		// update was successful, delete record
		deleteFromDb(callSummary);
	}

	private List<CallSummary> getFromDb() {
		DatabaseAccess<CallSummary> database = new DatabaseAccess<>(mContext, CallSummary.class);
		return database.getAll();
	}

	private void saveToDb(CallSummary callSummary) {
		DatabaseAccess<CallSummary> database = new DatabaseAccess<>(mContext, CallSummary.class);
		// A negative local id means the record is not in the database yet, so it is inserted.
		// Otherwise the existing row is updated.
		if (callSummary.getId() < 0) {
			database.create(callSummary);
		} else {
			database.update(callSummary);
		}
	}

	private void deleteFromDb(CallSummary callSummary) {
		DatabaseAccess<CallSummary> database = new DatabaseAccess<>(mContext, CallSummary.class);
		database.delete(callSummary);
	}
}
