/*
 * Declares the backend calls that report what happened during a call. callSummary and
 * callSummaryEx each send one summary as a long list of flat arguments and return an int.
 * updateCallSummary then changes fields of a summary identified by an int id, using String/Object
 * pairs. Every method takes the username and password as its first two arguments and declares
 * CredentialsException and IOException, so callers must handle both rejected credentials and
 * network failure. The nested enums give typed values for addCallAttempt and for summary field
 * keys.
 */
package be.mt.corelib.remote.api;

import android.util.Pair;

import be.mt.corelib.remote.exception.CredentialsException;

import java.io.IOException;

/**
 * Telling the backend something about a call, mostly statistical data
 */
public interface CallApi {

    /**
     * See documentation in Cherry backend
     */
    public enum CallAttemptReason {
        /**
         * Passed as the reason argument of addCallAttempt; these three constants are the only
         * reasons it accepts.
         */
        GSM_NO_WIFI, GSM_HAS_WIFI, WIFI
    }

    /**
     * See documentation in Cherry backend
     */
    public enum CallSummaryField {
        /**
         * Each constant carries the lowercase key text that toString returns. That text fits as
         * the String key of the pairs updateCallSummary takes, so a caller can write a Pair whose
         * key is QUALITY_RATING.toString(), which gives "quality_rating".
         */
        QUALITY_RATING("quality_rating"), COMMENT("comment"), RATING_REASONS("rating_reasons");

        /**
         * Set once by the constructor and final, so each constant's key never changes.
         */
        private final String mText;

        /**
         * Enum constructors run once per constant when the enum class initializes; here they only
         * store the key text.
         */
        CallSummaryField(String text) {
            mText = text;
        }

        /**
         * Overriding toString changes string conversion and concatenation to produce the key, for
         * example "comment" for COMMENT. name() still returns the constant name "COMMENT", so code
         * that builds keys must use toString, not name().
         */
        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * See documentation in Cherry backend
     */
    int callSummary(String username, String password, String phoneFamily, String manufacturer, String model, String systemVersion,
                           String systemFingerprint, String clientSoftwareVersion, int cellID, int lac, boolean crypted, String codecs,
                           String remotenumber, long callStarted, long callEnded, long voiceDuration, String direction, int qualityRating,
                           int nbSuccessfulV2DHO, int nbSuccessfulD2VHO, int nbFailedV2DHO, int nbFailedD2VHO, boolean handoverEnabled,
                           boolean alwaysOnWifi, boolean incomingVoipCalls, int handovertriggers, float packetloss, int sipServerPort,
                           String sipCallId, float vqiStatusNa, float vqiStatusGood, float vqiStatusAvg, float vqiStatusBad) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    int callSummaryEx(String username, String password, String systemFingerprint,
                           int cellID, int lac, boolean crypted, String codecs, String remotenumber, long callStarted,
                           long callEnded, long voiceDuration, String direction, int qualityRating,
                           int nbSuccessfulV2DHO, int nbSuccessfulD2VHO, int nbFailedV2DHO, int nbFailedD2VHO,
                           boolean handoverEnabled, boolean alwaysOnWifi, boolean incomingVoipCalls, int handovertriggers,
                           float packetloss, int sipServerPort, String sipCallId, float vqiStatusNa, float vqiStatusGood,
                           float vqiStatusAvg, float vqiStatusBad, String wifiAccessPoint, float wifiSignalStrength) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void updateCallSummary(String username, String password, int callSummaryId,
                                  Pair<String, Object>[] values) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void updateLastCallDetails(String username, String password, int lastDirection, String rating_reasons) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void notifyDialedNumber(String username, String password, String dialedNumber) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    void addCallAttempt(String username, String password, long timestamp,
                        CallAttemptReason reason) throws CredentialsException, IOException;
}
