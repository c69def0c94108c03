/*
 * Records one support-wizard result as an ORMLite row with public fields. The no-argument
 * constructor, which ORMLite needs to rebuild rows it reads back, sets empty strings and sentinel
 * values. The Context constructor sets the same defaults, then captures the current time, network
 * and settings state, and leaves the failed-test and remote-IP fields for the caller to fill.
 */
package be.mt.corelib.model;

import android.content.Context;

import be.mt.cherry.R;
import be.mt.cherry.settings.Settings;
import be.mt.cherry.util.NetworkUtil;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class SupportWizardSummary implements Serializable {

	@DatabaseField(generatedId = true)
	public int id;
	@DatabaseField
	public long timestamp;
	@DatabaseField
	public String failedTestName;
	@DatabaseField
	public String extraFailedInfo;
	@DatabaseField
	public String wifiEssid;
	@DatabaseField
	public String wifiBssid;
	@DatabaseField
	public int wifiSignalStrength;
	@DatabaseField
	public String localIp;
	@DatabaseField
	public String remoteIp;
	@DatabaseField
	public int usedPort;
	@DatabaseField
	public boolean settingsHoEnabled;
	@DatabaseField
	public boolean settingsAutoStart;
	@DatabaseField
	public boolean settingsWifiDirect;

	public SupportWizardSummary() {
		id = -1;
		failedTestName = "";
		extraFailedInfo = "";
		wifiEssid = "";
		wifiBssid = "";
		wifiSignalStrength = -1;
		localIp = "";
		remoteIp = "";
		usedPort = 0;
		settingsHoEnabled = false;
		settingsAutoStart = false;
		settingsWifiDirect = false;
	}

	public SupportWizardSummary(Context context) {
		id = -1;
		failedTestName = "";
		extraFailedInfo = "";
		wifiEssid = "";
		wifiBssid = "";
		wifiSignalStrength = -1;
		localIp = "";
		remoteIp = "";
		usedPort = 0;
		settingsHoEnabled = false;
		settingsAutoStart = false;
		settingsWifiDirect = false;

		timestamp = System.currentTimeMillis();
		localIp = NetworkUtil.getLocalIp(context);
		// The port is fixed at 5060 here rather than read from settings.
		usedPort = 5060;
		// Stored as enabled when the handover-disabled setting is false, so this flag is the
		// inverse of that setting.
		settingsHoEnabled = !Settings.get(context).isHandoverDisabled();
		settingsAutoStart = Settings.get(context).isStartOnBootEnabled();
		// True only when the current GSM connection permission string equals the configured
		// "always" value.
		settingsWifiDirect = Settings.currentGSMConnectionPermission(context).equals(context.getString(R.string.config_call_permission_always));
		wifiBssid = NetworkUtil.getWifiBssid(context);
		wifiEssid = NetworkUtil.getWifiEssid(context);
		wifiSignalStrength = NetworkUtil.getWifiRssi(context);
	}
}
