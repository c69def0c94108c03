/*
 * Holds the measurements of one call as a flat record that ORMLite stores through its
 * DatabaseField columns, and that callers fill field by field through setters. Most numeric fields
 * start at -1, so an unset value can be told apart from a measured zero. The setters that take a
 * Context read the device's current Wi-Fi or cell state at the moment they are called. toString
 * prints every field and also derives the call duration, the summed VQC time and the gap between
 * them, so those totals only make sense once all timing fields have been set.
 */
package be.mt.corelib.model;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import be.mt.cherry.util.NetworkUtil;
import be.mt.corelib.util.TelephonyUtil;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CallSummary extends JacksonModel implements Serializable {

	/**
	 * ORMLite assigns this key when the row is inserted and there is no setter, so a summary that
	 * has not been stored yet reports -1.
	 */
	@DatabaseField(generatedId = true)
	private int mId = -1;
	@DatabaseField
	private boolean mIncoming;
	/**
	 * Both timestamps default to -1 and toString subtracts start from end. Leaving both unset
	 * prints a duration of 0, while setting only the start, for example to 5000, prints -5001.
	 */
	@DatabaseField
	private long mStartTimestamp = -1;
	@DatabaseField
	private long mEndTimestamp = -1;
	@DatabaseField
	private String mSipCallId;
	@DatabaseField
	private String mNumber;
	@DatabaseField
	private int mPacketLoss = -1;
	/**
	 * Kept as a float, although setWifiStrength(Context) writes the int RSSI that WifiManager
	 * reports. It stays -1 until a strength is recorded.
	 */
	@DatabaseField
	private float mWifiStrength = -1;
	@DatabaseField
	private String mSsid;
	@DatabaseField
	private String mCodecs;
	/**
	 * Handover counters keep -1 until set, so -1 means not recorded rather than zero handovers.
	 */
	@DatabaseField
	private int mNumberOfSuccessfulHandoversToWifi = -1;
	@DatabaseField
	private int mNumberOfSuccessfulHandoversToGsm = -1;
	@DatabaseField
	private int mNumberOfFailedHandoversToWifi = -1;
	@DatabaseField
	private int mNumberOfFailedHandoversToGsm = -1;
	@DatabaseField
	private int mNumberOfHandoverTriggers = -1;
	@DatabaseField
	private int mQualityRating = -1;
	/**
	 * toString adds the four VQC durations together and compares the sum with the call length, so
	 * each one left unset adds -1 to that sum.
	 */
	@DatabaseField
	private long mVQCUnknownDuration = -1;
	@DatabaseField
	private long mVQCGreenDuration = -1;
	@DatabaseField
	private long mVQCOrangeDuration = -1;
	@DatabaseField
	private long mVQCRedDuration = -1;
	@DatabaseField
	private boolean mCrypted;
	@DatabaseField
	private String mSystemFingerPrint;
	@DatabaseField
	private int mSipServerPort = -1;
	@DatabaseField
	private int mCellId = -1;
	@DatabaseField
	private int mLocationAreaCode = -1;
	@DatabaseField
	private String mRatingReason;
	@DatabaseField
	private String mComment;

	@DatabaseField
	private int mServerId = -1;


	public int getId() {
		return mId;
	}

	public void setIncoming(boolean incoming) {
		mIncoming = incoming;
	}

	public boolean isIncoming() {
		return mIncoming;
	}

	public void setStartTimestamp(long timestamp) {
		mStartTimestamp = timestamp;
	}

	public long getStartTimestamp() {
		return mStartTimestamp;
	}

	public void setEndTimestamp(long timestamp) {
		mEndTimestamp = timestamp;
	}

	public long getEndTimestamp() {
		return mEndTimestamp;
	}

	public void setSipCallId(String callId) {
		mSipCallId = callId;
	}

	public String getSipCallId() {
		return mSipCallId;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setCodecs(String codecs) {
		mCodecs = codecs;
	}

	public String getCodecs() {
		return mCodecs;
	}

	public float getWifiStrength() {
		return mWifiStrength;
	}

	public void setWifiStrength(float wifiStrength) {
		mWifiStrength = wifiStrength;
	}

	public String getSsid() {
		return mSsid;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}

	public int getNumberOfFailedHandoversToGsm() {
		return mNumberOfFailedHandoversToGsm;
	}

	public void setNumberOfFailedHandoversToGsm(int number) {
		this.mNumberOfFailedHandoversToGsm = number;
	}

	public int getNumberOfSuccessfulHandoversToGsm() {
		return mNumberOfSuccessfulHandoversToGsm;
	}

	public void setNumberOfSuccessfulHandoversToGsm(int number) {
		this.mNumberOfSuccessfulHandoversToGsm = number;
	}

	public int getNumberOfFailedHandoversToWifi() {
		return mNumberOfFailedHandoversToWifi;
	}

	public void setNumberOfFailedHandoversToWifi(int number) {
		this.mNumberOfFailedHandoversToWifi = number;
	}

	public int getNumberOfSuccessfulHandoversToWifi() {
		return mNumberOfSuccessfulHandoversToWifi;
	}

	public void setNumberOfSuccessfulHandoversToWifi(int number) {
		this.mNumberOfSuccessfulHandoversToWifi = number;
	}

	public int getNumberOfHandoverTriggers() {
		return mNumberOfHandoverTriggers;
	}

	public void setNumberOfHandoverTriggers(int number) {
		this.mNumberOfHandoverTriggers = number;
	}

	public int getQualityRating() {
		return mQualityRating;
	}

	public void setQualityRating(int qualityRating) {
		this.mQualityRating = qualityRating;
	}

	public long getVqcUnknownDuration() {
		return mVQCUnknownDuration;
	}

	public void setVQCUnknownDuration(long vQCUnknownDuration) {
		this.mVQCUnknownDuration = vQCUnknownDuration;
	}

	public long getVqcGreenDuration() {
		return mVQCGreenDuration;
	}

	public void setVQCGreenDuration(long vQCGreenDuration) {
		this.mVQCGreenDuration = vQCGreenDuration;
	}

	public long getVqcOrangeDuration() {
		return mVQCOrangeDuration;
	}

	public void setVQCOrangeDuration(long vQCOrangeDuration) {
		this.mVQCOrangeDuration = vQCOrangeDuration;
	}

	public long getVqcRedDuration() {
		return mVQCRedDuration;
	}

	public void setVQCRedDuration(long vQCRedDuration) {
		this.mVQCRedDuration = vQCRedDuration;
	}

	public String getSystemFingerPrint() {
		return mSystemFingerPrint;
	}

	public void setSystemFingerPrint(String mSystemFingerPrint) {
		this.mSystemFingerPrint = mSystemFingerPrint;
	}

	public boolean isCrypted() {
		return mCrypted;
	}

	public void setCrypted(boolean bCrypto) {
		this.mCrypted = bCrypto;
	}

	public int getSipServerPort() {
		return mSipServerPort;
	}

	public void setSipServerPort(int sipServerPort) {
		this.mSipServerPort = sipServerPort;
	}

	public int getLocationAreaCode() {
		return mLocationAreaCode;
	}

	public void setLocationAreaCode(int locationAreaCode) {
		this.mLocationAreaCode = locationAreaCode;
	}

	public int getCellId() {
		return mCellId;
	}

	public void setCellId(int cellId) {
		this.mCellId = cellId;
	}

	public int getPacketLoss() {
		return mPacketLoss;
	}

	public void setPacketLoss(int packetLoss) {
		this.mPacketLoss = packetLoss;
	}

	public String getRatingReason() {
		return mRatingReason;
	}

	public void setRatingReason(String ratingReason) {
		this.mRatingReason = ratingReason;
	}

	public String getComment() {
		return mComment;
	}

	public void setComment(String mComment) {
		this.mComment = mComment;
	}

	public int getServerId() {
		return mServerId;
	}

	public void setServerId(int serverId) {
		this.mServerId = serverId;
	}

	@Override
	public String toString() {

		// Each part ends in ", " so the pieces can be joined by plain concatenation below; a null
		// string field prints as "null".
		String id = mId + ", ";
		String incoming = mIncoming + ", ";
		String start = mStartTimestamp + ", ";
		String end = mEndTimestamp + ", ";
		String sipCallId = mSipCallId + ", ";
		String call = mNumber + ", ";
		String wifiStr = mWifiStrength + ", ";
		String ssid = mSsid + ", ";
		String codecs = mCodecs + ", ";
		String outCallHoops = mNumberOfSuccessfulHandoversToWifi + ", ";
		String inCallHoops = mNumberOfSuccessfulHandoversToGsm + ", ";
		String outHandFails = mNumberOfFailedHandoversToWifi + ", ";
		String inHandFails = mNumberOfFailedHandoversToGsm + ", ";
		String handTriggers = mNumberOfHandoverTriggers + ", ";
		String quality = mQualityRating + ", ";
		String crypted = mCrypted + ", ";
		String fingerPrint = mSystemFingerPrint + ", ";
		String sipPort = mSipServerPort + ", ";
		String cellId = mCellId + ", ";
		String lac = mLocationAreaCode + ", ";

		String vqcRed = mVQCRedDuration + ", ";
		String vqcOran = mVQCOrangeDuration + ", ";
		String vqcGreen = mVQCGreenDuration + ", ";
		String vqcUnknown = mVQCUnknownDuration + ", ";

		// Example: a start of 1000 and an end of 61000 give DURATION 60000.
		String duration = "DURATION: " + (mEndTimestamp - mStartTimestamp) + ", ";
		String vqcDuration = "TOTAL VQI TIME: " + (mVQCUnknownDuration + mVQCGreenDuration + mVQCOrangeDuration + mVQCRedDuration) + ", ";
		// OFFSET is the call length minus the summed VQC time. With the 60000 duration above and
		// VQC durations of 10000, 40000, 5000 and 3000 (58000 in total), it prints 2000.
		String offset = "OFFSET: " + ((mEndTimestamp - mStartTimestamp) - (mVQCUnknownDuration + mVQCGreenDuration + mVQCOrangeDuration + mVQCRedDuration));

		// The VQC parts are joined in the order unknown, green, orange, red, which is not the
		// order they are built in above; the three derived values always come last.
		return "CallSummary : { " + id + incoming + start + end + sipCallId + call + wifiStr + ssid + codecs + outCallHoops + inCallHoops + outHandFails + inHandFails + handTriggers + quality
				+ vqcUnknown + vqcGreen + vqcOran + vqcRed + crypted + fingerPrint + sipPort + cellId + lac + duration + vqcDuration + offset + " }";
	}


	/**
	 * Depends on mIncoming alone, so a fresh summary reports "outgoing" because the boolean starts
	 * false.
	 */
	public String getDirection() {
		return (mIncoming ? "incoming" : "outgoing");
	}


	/**
	 * Only overwrites the stored strength when NetworkUtil reports an IP network; otherwise the
	 * previous value, -1 by default, is kept. The RSSI is taken from the connection WifiManager
	 * reports at call time.
	 */
	public void setWifiStrength(Context context) {
		if (NetworkUtil.hasIpNetwork(context)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			mWifiStrength = wifiManager.getConnectionInfo().getRssi();
		}
	}

	/**
	 * Leaves the SSID unchanged when the Wi-Fi service or its connection info is null, so a
	 * missing service does not clear a value set earlier.
	 */
	public void setSsid(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo != null) {
				mSsid = wifiInfo.getSSID();
			}
		}
	}

	/**
	 * Overwrites the -1 default with whatever TelephonyUtil.getCid returns at call time.
	 */
	public void setCellId(Context context) {
		mCellId = TelephonyUtil.getCid(context);
	}

	/**
	 * Overwrites the -1 default with whatever TelephonyUtil.getLac returns at call time.
	 */
	public void setLocationAreaCode(Context context) {
		mLocationAreaCode = TelephonyUtil.getLac(context);
	}
}
