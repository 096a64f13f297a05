/*
 * Holds one scanned access point and gives it out as JSON or as a fixed 10-byte ticket record.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One access point of a scan: its BSSID as "00:11:22:33:44:55", SSID and level.
 */
class Wifi {

	public String mac;
	public String ssid;
	public int rssi;

	public JSONObject json() throws JSONException {
		JSONObject wifi = new JSONObject();
		wifi.put("mac", mac);
		wifi.put("ssid", ssid);
		wifi.put("rssi", rssi);
		return wifi;
	}

	/**
	 * Writes exactly 10 bytes: the six bytes of the MAC, then rssi as a 4-byte big-endian int.
	 */
	public void write(ByteArrayOutputStream baos) {
		// A mac with fewer than six parts, or with a non-hex part, throws here, and the bytes of
		// this record written before the failure stay in the stream.
		String[] parts = mac.split(":");
		for (int i = 0; i < 6; i++) {
			baos.write(Integer.parseInt(parts[i], 16));
		}
		// The highest byte goes first: -50 goes out as ff ff ff ce.
		baos.write((byte) (rssi >> 24) & 0xff);
		baos.write((byte) (rssi >> 16) & 0xff);
		baos.write((byte) (rssi >> 8) & 0xff);
		baos.write((byte) (rssi & 0xff));
	}
}
