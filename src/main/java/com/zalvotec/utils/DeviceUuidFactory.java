package com.zalvotec.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable id of this device: derived from ANDROID_ID, or a random id kept in the preferences
 * when ANDROID_ID is missing or the known shared value of some old devices.
 */
public class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	// the ANDROID_ID several old devices share
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

	protected static volatile UUID uuid;

	public static UUID getDeviceUuid(Context context) {
		if (uuid == null) {
			synchronized (DeviceUuidFactory.class) {
				if (uuid == null) {
					SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
					String id = prefs.getString(PREFS_DEVICE_ID, null);
					if (id != null) {
						uuid = UUID.fromString(id);
					} else {
						String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
						if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
							uuid = UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8));
						else
							uuid = UUID.randomUUID();
						prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).apply();
					}
				}
			}
		}
		return uuid;
	}
}
