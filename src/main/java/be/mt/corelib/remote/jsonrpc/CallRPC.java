/*
 * Sends call-related reports to a JSON-RPC server through the client held by BaseRpcCaller, with
 * one remote method per API method. Each method passes its arguments positionally to mClient. For
 * the boolean methods, a false reply goes to RemoteHelper as an "Invalid response" IOException. A
 * JSONRPCException is offered first to ExceptionChecker.checkIOException and then to
 * checkCredentialsException, and it reaches RemoteHelper.handleUnexpectedException with the remote
 * method name only if neither throws.
 */
package be.mt.corelib.remote.jsonrpc;

import android.util.Pair;

import be.mt.corelib.remote.api.CallApi;
import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class CallRPC extends BaseRpcCaller implements CallApi {

	public CallRPC(JSONRPCClient client) {
		super(client);
	}

	@Override
	public void notifyDialedNumber(String username, String passHash, String number) throws CredentialsException, IOException {

		try {
			// Arguments go out positionally in this order, so reordering them changes what the
			// server receives.
			boolean result = mClient.callBoolean("whl.notifyDialedNumber",
					username, passHash, number);

			// A false reply is not a transport failure, so it is wrapped in a new IOException and
			// passed to the same unexpected-error handler as unrecognized RPC errors.
			if (!result) {
				RemoteHelper.handleUnexpectedException("whl.notifyDialedNumber",
						new IOException("Invalid response"));
			}

		} catch (JSONRPCException e) {
			// The order matters: a transport cause is tested before the message text, and the
			// credential check matches only errors with no cause, so the first check that throws
			// ends the handling.
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("whl.notifyDialedNumber", e);
		}

	}

	@Override
	public void updateLastCallDetails(String username, String passHash, int qualityRating, String comment) throws CredentialsException, IOException {

		try {
			boolean result = mClient.callBoolean("tgp.updateLastCallDetails",
					username, passHash, qualityRating, comment);

			if (!result) {
				RemoteHelper.handleUnexpectedException("tgp.updateLastCallDetails",
						new IOException("Invalid response"));
			}

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.updateLastCallDetails", e);
		}

	}
	@Override
    public void updateCallSummary(String username, String passHash, int callSummaryId, Pair<String, Object>[] data) throws CredentialsException, IOException {
        try {
            // The pairs are flattened into one JSON object sent as a single argument; for data
            // {("rating",4),("note","ok")} the server receives {"rating":4,"note":"ok"}, and a
            // repeated key keeps the value of the last pair.
            JSONObject jsonData = new JSONObject();
            for (Pair<String, Object> pair : data) {
                jsonData.put(pair.first, pair.second);
            }
            if (!mClient.callBoolean("tgp.updateCallSummary",
                    username, passHash, callSummaryId, jsonData)) {
                RemoteHelper.handleUnexpectedException("tgp.updateCallSummary",
                        new IOException("Invalid response"));
            }
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("tgp.updateCallSummary", e);
        } catch (JSONException e) {
             RemoteHelper.handleUnexpectedException("tgp.updateCallSummary", e);
        }
    }

	@Override
	public int callSummary(String username, String passHash, String phoneFamily, String manufacturer, String model, String systemVersion,
			String systemFingerprint, String clientSoftwareVersion, int cellID, int lac, boolean crypted, String codecs, String remotenumber,
			long callStarted, long callEnded, long voiceDuration, String direction, int qualityRating, int nbSuccessfulV2DHO,
			int nbSuccessfulD2VHO, int nbFailedV2DHO, int nbFailedD2VHO, boolean handoverEnabled, boolean alwaysOnWifi, boolean incomingVoipCalls,
			int handovertriggers, float packetloss, int sipServerPort, String sipCallId, float vqiStatusNa, float vqiStatusGood, float vqiStatusAvg, float vqiStatusBad)
					throws CredentialsException, IOException {
		try {
			// The 33 values are sent positionally and must stay in the server's parameter order;
			// the int the server returns is passed back unchanged.
			return mClient.callInt("tgp.callSummary", username, passHash, phoneFamily, manufacturer, model, systemVersion, systemFingerprint, 
			        clientSoftwareVersion, cellID, lac, crypted,
			        codecs, remotenumber, callStarted, callEnded, voiceDuration, direction, qualityRating,
			        nbSuccessfulV2DHO, nbSuccessfulD2VHO, nbFailedV2DHO, nbFailedD2VHO,
			        handoverEnabled, alwaysOnWifi, incomingVoipCalls, handovertriggers,
			        packetloss, sipServerPort, sipCallId, vqiStatusNa, vqiStatusGood, vqiStatusAvg, vqiStatusBad);
		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.callSummary", e);
			// The method must return an int or throw, so this line covers the case where
			// handleUnexpectedException returns normally.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public int callSummaryEx(String username, String passHash, String systemFingerprint,
	        int cellID, int lac, boolean crypted, String codecs, String remotenumber, long callStarted,
	        long callEnded, long voiceDuration, String direction, int qualityRating,
	        int nb_successfulV2DHO, int nbSuccessfulD2VHO, int nbFailedV2DHO, int nbFailedD2VHO,
	        boolean handoverEnabled, boolean alwaysOnWifi, boolean incomingVoipCalls, int handovertriggers,
	        float packetloss, int sipServerPort, String sipCallId, float vqiStatusNa, float vqiStatusGood, float vqiStatusAvg, float vqiStatusBad,
	        String wifiAccessPoint, float wifiSignalStrength)
	                throws CredentialsException, IOException {
        try {
            // Unlike callSummary, this call sends no phone family, manufacturer, model, system
            // version or client software version, and it appends the Wi-Fi access point and signal
            // strength after the four vqi values.
            return mClient.callInt("tgp.callSummaryEx", username, passHash, systemFingerprint, cellID, lac,
                    crypted, codecs, remotenumber, callStarted, callEnded, voiceDuration,
                    direction, qualityRating, nb_successfulV2DHO, nbSuccessfulD2VHO, nbFailedV2DHO, nbFailedD2VHO,
                    handoverEnabled, alwaysOnWifi, incomingVoipCalls, handovertriggers, packetloss, sipServerPort, sipCallId,
                    vqiStatusNa, vqiStatusGood, vqiStatusAvg, vqiStatusBad,
                    wifiAccessPoint, wifiSignalStrength);
        } catch (JSONRPCException e) {
            ExceptionChecker.checkIOException(e);
            ExceptionChecker.checkCredentialsException(e);
            RemoteHelper.handleUnexpectedException("tgp.callSummaryEx", e);
            // This throw plays the same role as in callSummary: it leaves no path that ends
            // without a value.
            throw new RuntimeException(e);
        }
    }
	
	@Override
	public void addCallAttempt(String username, String passHash, long ts, CallApi.CallAttemptReason reason) throws CredentialsException, IOException {
		try {
			// ts goes out as a long and reason as the enum value itself; JSONRPCClient decides how
			// the enum is encoded.
			boolean result = mClient.callBoolean("tgp.addCallAttempt",
					username, passHash, ts, reason);

			if (!result) {
				RemoteHelper.handleUnexpectedException("tgp.addCallAttempt",
						new IOException("Invalid response"));
			}

		} catch (JSONRPCException e) {
			ExceptionChecker.checkIOException(e);
			ExceptionChecker.checkCredentialsException(e);
			RemoteHelper.handleUnexpectedException("tgp.addCallAttempt", e);
		}
		
	}

}
