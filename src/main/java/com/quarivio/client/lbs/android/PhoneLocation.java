/*
 * Holds a device position fix with its accuracy and time, and turns it into a 16-byte big-endian
 * record or a JSON object, each scaled to integers. The MAX_VALUE defaults, which reset restores,
 * act as "no fix": both output methods check the coordinates and emit nothing for them.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneLocation {

	public double lat;
	public double lon;
	public float accuracy;
	public long time;

	public PhoneLocation() {
		lat = Double.MAX_VALUE;
		lon = Double.MAX_VALUE;
		accuracy = Float.MAX_VALUE;
		time = 0;
	}

	public void reset() {
		lat = Double.MAX_VALUE;
		lon = Double.MAX_VALUE;
		accuracy = Float.MAX_VALUE;
		time = 0;
	}

	public void write(ByteArrayOutputStream baos, long currentTime) {
		// The bound rules out the MAX_VALUE sentinel, so an unset fix writes no bytes and the
		// output is either 0 or 16 bytes long.
		if (Math.abs(lat) < 1000000 && Math.abs(lon) < 1000000) {
			// Coordinates are multiplied by one million and truncated, so 1.5 becomes 1500000.
			int tmp = (int) (lon * 1000000);				
			baos.write((byte) (tmp >> 24) & 0xff);
			baos.write((byte) (tmp >> 16) & 0xff);
			baos.write((byte) (tmp >> 8) & 0xff);
			baos.write((byte) (tmp & 0xff));
			tmp = (int) (lat * 1000000);
			baos.write((byte) (tmp >> 24) & 0xff);
			baos.write((byte) (tmp >> 16) & 0xff);
			baos.write((byte) (tmp >> 8) & 0xff);
			baos.write((byte) (tmp & 0xff));
			tmp = (int) accuracy;
			baos.write((byte) (tmp >> 24) & 0xff);
			baos.write((byte) (tmp >> 16) & 0xff);
			baos.write((byte) (tmp >> 8) & 0xff);
			baos.write((byte) (tmp & 0xff));
			tmp = (int) ((currentTime - time) / 1000);
			// An age that comes out negative, which happens when time is later than currentTime,
			// is clamped to 0.
			tmp = (tmp < 0) ? 0 : tmp;
			baos.write((byte) (tmp >> 24) & 0xff);
			baos.write((byte) (tmp >> 16) & 0xff);
			baos.write((byte) (tmp >> 8) & 0xff);
			baos.write((byte) (tmp & 0xff));
		}
	}

	/**
	 * Returns null rather than an object when the coordinates hold the sentinel, so callers must
	 * check the result.
	 */
	public JSONObject json(long currentTime) throws JSONException {
		JSONObject locationObject=null;

			if (Math.abs(lat) < 1000000 && Math.abs(lon) < 1000000) {
				locationObject=new JSONObject();
				locationObject.put("lon", (int) (lon * 1000000));
				locationObject.put("lat", (int) (lat * 1000000));
				locationObject.put("acc", (int) accuracy);
				int deltaTime = (int) ((currentTime - time) / 1000);
				deltaTime = (deltaTime < 0) ? 0 : deltaTime;
				locationObject.put("time", deltaTime);
			}

		
		return locationObject;
	}

	@Deprecated
	public String toString(long currentTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("lat=").append(lat).append("; ");
		sb.append("lon=").append(lon).append("; ");
		sb.append("accuracy =").append(accuracy).append("; ");
		sb.append("deltaTime=").append(((currentTime - time) / 1000) < 0 ? 0 : (currentTime - time) / 1000).append("s\n");
		return sb.toString();
	}
}
