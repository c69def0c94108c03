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
         * These three constants are the whole value set, and unlike CallSummaryField nothing maps
         * them to other text, so name() and toString() agree.
         */
        GSM_NO_WIFI, GSM_HAS_WIFI, WIFI
    }

    /**
     * See documentation in Cherry backend
     */
    public enum CallSummaryField {
        /**
         * Each field carries its lowercase backend name; QUALITY_RATING stands for
         * "quality_rating" and RATING_REASONS for "rating_reasons".
         */
        QUALITY_RATING("quality_rating"), COMMENT("comment"), RATING_REASONS("rating_reasons");

        /**
         * Fixed per constant when the enum is loaded and never changed afterwards.
         */
        private final String mText;

        /**
         * The text passed here is what toString returns, unchanged.
         */
        CallSummaryField(String text) {
            mText = text;
        }

        /**
         * Because toString is overridden, string concatenation and String.valueOf give the backend
         * name; use name() to get the Java identifier, e.g. "COMMENT" instead of "comment".
         */
        @Override
        public String toString() {
            return mText;
        }
    }

    /**
     * See documentation in Cherry backend
     */
    int callSummary(String username, String password,
                           final String channelId,
                           final String callerId,
                           final String sourceNumber, final String destinationNumber, final String accessNodeNumber,
                           final String epId, final int outgoing, final int direction, final boolean inCallContact,
                           final String callInitTs,
                           final String callStartTs, final long totalSetupTimeMs,
                           final long pdd,
                           final long duration, final String codecName,
                           final int avgPlc,
                           final int avgPlr,
                           final int maxJitter,
                           final int avgRtt,
                           final int avgBitrateKbps,
                           final boolean onWifi,
                           final boolean isRoaming, final boolean hasAntenna, final int signalStrength,
                           final float cpuLoad, final int netQuality, final String netType, final float avgUploadSpeedKbps,
                           final float avgDownloadSpeedKbps,
                           final float avgPacketSizeKb, final float lineScore) throws CredentialsException, IOException;

    /**
     * See documentation in Cherry backend
     */
    int callSummaryEx(String username, String password,
                           String callid,
                           int outgoing, int direction, boolean onWifi, String callInitTs, String callStartTs,
                           long totalSetupTimeMs,
                           long pdd,
                           long duration, String codecName, int avgPlc, int avgPlr,
                           int maxJitter, int avgRtt, int avgBitrateKbps, boolean inCallContact, boolean isRoaming,
                           boolean hasAntenna, int signalStrength, float clientCpuLoad, int netQuality,
                           String netType, float avgUploadSpeedKbps, float avgDownloadSpeedKbps,
                           float avgPacketSizeKb, float lineScore, String devicesignature,
                           float clientCpuTemp) throws CredentialsException, IOException;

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
