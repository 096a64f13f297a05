/*
 * Holds the phone's device, SIM and network facts and gives them out two ways: as two JSON
 * objects, and as ticket sections 4 and 5 written into a caller's ByteArrayOutputStream. The write
 * methods append to the stream in place, so the caller chooses where the sections fall in the
 * ticket. The order of fields within each section is the layout that a reader walks byte by byte.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device, SIM and network facts of the phone, as LbsManager.updateTelephoneInfo fills them.
 */
class Telephone {

	public String model;
	public String deviceId;
	public String deviceSoftwareVersion;
	public String line1Number;
	public String networkCountryIso;
	public String networkOperator;
	public String networkOperatorName;
	public int networkType;
	public String simCountryIso;
	public String simOperator;
	public String simOperatorName;
	public String simSerialNumber;
	public String subscriberId;
	public boolean isNetworkRoaming;

	/**
	 * A null field leaves no key, since JSONObject.put with a null value removes the name rather
	 * than storing it.
	 */
	public JSONObject jsonDevice() throws JSONException {
		JSONObject device = new JSONObject();
		device.put("model", model);
		device.put("deviceId", deviceId);
		device.put("deviceSoftwareVersion", deviceSoftwareVersion);
		device.put("line1Number", line1Number);
		device.put("subscriberId", subscriberId);
		device.put("simSerialNumber", simSerialNumber);
		return device;
	}

	public JSONObject jsonNetwork() throws JSONException {
		JSONObject network = new JSONObject();
		network.put("networkType", networkType);
		network.put("isNetworkRoaming", isNetworkRoaming);
		network.put("networkOperator", networkOperator);
		network.put("networkOperatorName", networkOperatorName);
		network.put("networkCountryIso", networkCountryIso);
		network.put("simOperator", simOperator);
		network.put("simOperatorName", simOperatorName);
		network.put("simCountryIso", simCountryIso);
		return network;
	}

	/**
	 * Section 4: the tag, then model, deviceId, deviceSoftwareVersion, line1Number, subscriberId
	 * and simSerialNumber as strings.
	 */
	public void writeDeviceInfo(ByteArrayOutputStream baos) {
		baos.write(4);
		writeString(baos, model);
		writeString(baos, deviceId);
		writeString(baos, deviceSoftwareVersion);
		writeString(baos, line1Number);
		writeString(baos, subscriberId);
		writeString(baos, simSerialNumber);
	}

	/**
	 * Section 5: the tag, networkType and roaming (1 or 0) a byte each, then networkOperator,
	 * networkOperatorName, networkCountryIso, simOperator, simOperatorName and simCountryIso.
	 */
	public void writeNetworkInfo(ByteArrayOutputStream baos) {
		baos.write(5);
		// Only the low 8 bits go out, so a type of 13 is byte 13 while 300 would be 44; a reader
		// can take this byte and the roaming byte as one short.
		baos.write(networkType & 0xff);
		baos.write(isNetworkRoaming ? 1 : 0);
		writeString(baos, networkOperator);
		writeString(baos, networkOperatorName);
		writeString(baos, networkCountryIso);
		writeString(baos, simOperator);
		writeString(baos, simOperatorName);
		writeString(baos, simCountryIso);
	}

	/**
	 * One length byte, then that many UTF-8 bytes; null is length 0, and more than 255 bytes are
	 * cut to 255.
	 */
	private static void writeString(ByteArrayOutputStream baos, String s) {
		byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
		// The cap exists because the length must fit one byte that is read back unsigned: a
		// 300-byte value is written as length 255 plus its first 255 bytes.
		int length = Math.min(b.length, 255);
		baos.write(length);
		baos.write(b, 0, length);
	}
}
