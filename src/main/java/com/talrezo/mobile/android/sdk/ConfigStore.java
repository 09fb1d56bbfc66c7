/*
 * Keeps a snapshot of SDK settings in a private preferences file. The snapshot holds a numeric id,
 * two timestamps, and the last seen app version, phone number, device id and account id. The
 * constructor loads every value, defaulting to 0 or an empty string. Setters and update methods
 * change only the in-memory copy, and nothing reaches storage until saveConfig is called. The
 * is...Changed methods compare the snapshot with live values from DeviceInfo, turning null into an
 * empty string so an unavailable value matches one that was never saved.
 */
package com.talrezo.mobile.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

class ConfigStore {
	private int uid;
	private long sendProfileTime;
	private long sendEventTime;
	private String lastVersion;
	private String lastPhoneNumber;
	private String lastDeviceId;
	private String lastUserId;

	public ConfigStore() {
		// SdkState.context must already be set when this is constructed, or this dereference
		// fails; the file name and keys here must match those written by saveConfig.
		SharedPreferences preferences = SdkState.context
				.getSharedPreferences("CNZZConf", Context.MODE_PRIVATE);
		this.uid = preferences.getInt("UID", 0);
		this.sendProfileTime = preferences.getLong("SendProfileTime", 0L);
		this.sendEventTime = preferences.getLong("SendEventTime", 0L);
		this.lastVersion = preferences.getString("LastVersion", "");
		this.lastPhoneNumber = preferences.getString("LastPhoneNumber", "");
		this.lastDeviceId = preferences.getString("LastDeviceId", "");
		this.lastUserId = preferences.getString("LastUserId", "");
	}

	public final void saveConfig() {
		SharedPreferences preferences = SdkState.context
				.getSharedPreferences("CNZZConf", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("UID", this.uid);
		editor.putLong("SendProfileTime", this.sendProfileTime);
		editor.putLong("SendEventTime", this.sendEventTime);
		editor.putString("LastVersion", this.lastVersion);
		editor.putString("LastPhoneNumber", this.lastPhoneNumber);
		editor.putString("LastDeviceId", this.lastDeviceId);
		editor.putString("LastUserId", this.lastUserId);
		// commit writes synchronously, so the calling thread waits until the preferences file is
		// on disk.
		editor.commit();
	}

	public final int getUid() {
		return uid;
	}

	public final void setUid(int uid) {
		this.uid = uid;
	}

	public final void updateLastVersion() {
		this.lastVersion = DeviceInfo.getAppVersion();
	}

	public final boolean isVersionChanged() {
		// Any difference between the stored and current versionName counts as a change, including
		// a first run where the stored value is still the empty default.
		if (!this.lastVersion.equals(DeviceInfo.getAppVersion())) {
			return true;
		}
		return false;
	}

	public final void updateLastPhoneNumber() {
		String phoneNumber = DeviceInfo.getPhoneNumber(SdkState.context);
		// A missing number is kept as an empty string, matching the null-to-empty mapping in
		// isPhoneNumberChanged, so a number that stays unavailable is not reported as changed.
		if (phoneNumber == null) {
			this.lastPhoneNumber = "";
		} else {
			this.lastPhoneNumber = phoneNumber;
		}
	}

	public final void updateLastDeviceId() {
		String deviceId = DeviceInfo.getDeviceIdentifier();
		if (deviceId == null) {
			this.lastDeviceId = "";
		} else {
			this.lastDeviceId = deviceId;
		}
	}

	public final void updateLastUserId() {
		String userId = DeviceInfo.getAccountIdentifier();
		if (userId == null) {
			this.lastUserId = "";
		} else {
			this.lastUserId = userId;
		}
	}

	public final boolean isDeviceIdChanged() {
		String deviceId = DeviceInfo.getDeviceIdentifier();
		if (deviceId == null) {
			deviceId = "";
		}
		if (!this.lastDeviceId.equals(deviceId)) {
			return true;
		}
		return false;
	}

	public final boolean isUserIdChanged() {
		String userId = DeviceInfo.getAccountIdentifier();
		if (userId == null) {
			userId = "";
		}

		if (!this.lastUserId.equals(userId)) {
			return true;
		}
		return false;
	}

	public final boolean isPhoneNumberChanged() {
		String phoneNumber = DeviceInfo.getPhoneNumber(SdkState.context);
		if (phoneNumber == null) {
			phoneNumber = "";
		}

		if (!this.lastPhoneNumber.equals(phoneNumber)) {
			return true;
		}
		return false;
	}

	public final long getSendProfileTime() {
		return this.sendProfileTime;
	}

	public final void resetSendProfileTime() {
		// Stores a future time rather than the last send: now plus 2,592,000,000 ms, which is 30
		// days, so a reset at time T holds T + 30 days.
		this.sendProfileTime = (System.currentTimeMillis() + 2592000000L);
	}

	public final long getSendEventTime() {
		return this.sendEventTime;
	}

	public final void updateSendEventTime() {
		// Records the moment of the call in epoch milliseconds.
		this.sendEventTime = System.currentTimeMillis();
	}
}
