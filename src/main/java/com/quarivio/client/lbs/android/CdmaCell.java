/*
 * Holds one CDMA cell observation (its three ids, the base-station position and the time it was
 * seen) and turns it into either a JSON object or a fixed 24-byte big-endian record. In both forms
 * the age is measured against a current time the caller passes in. equals and hashCode use only
 * the three ids, while ordering uses only time, so two equal cells can still compare as unequal.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class CdmaCell implements Comparable<CdmaCell> {

	public int lat;
	public int lon;
	public int stationId;
	public int networkId;
	public int systemId;
	public long time;

	/**
	 * Integer.MAX_VALUE for position and -1 for ids mark fields not yet filled; nothing here
	 * rejects them, so they are serialised as they are.
	 */
	public CdmaCell() {
		lat = Integer.MAX_VALUE;
		lon = Integer.MAX_VALUE;
		stationId = -1;
		networkId = -1;
		systemId = -1;
		time = 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof CdmaCell))
			return false;
		CdmaCell tmp = (CdmaCell) o;
		if (stationId == tmp.stationId && networkId == tmp.networkId
				&& systemId == tmp.systemId)
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + stationId;
		result = 31 * result + networkId;
		result = 31 * result + systemId;
		return result;
	}

	/**
	 * Sorts the most recent cell first: with times 5000 and 3000, the 5000 cell returns -1 against
	 * the other and so comes first in an ascending sort.
	 */
	@Override
	public int compareTo(CdmaCell another) {
		if (time == another.time)
			return 0;
		else if (time < another.time)
			return 1;
		else
			return -1;
	}

	public JSONObject json(long currentTime) throws JSONException {
		JSONObject cdma = new JSONObject();
		cdma.put("bsid", stationId);
		cdma.put("sid", systemId);
		cdma.put("nid", networkId);
		cdma.put("lon", lon);
		cdma.put("lat", lat);
		// Integer division truncates to whole seconds: a currentTime of 10500 and a time of 4000
		// give 6.
		long deltaTime = (currentTime - time) / 1000; // s
		cdma.put("time", deltaTime);
		return cdma;
	}

	@Deprecated
	public String toString(long currentTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("deltaTime=").append((currentTime - time) / 1000).append("s; ");
		sb.append("lat=").append(lat).append("; ");
		sb.append("lon=").append(lon).append("; ");
		sb.append("stationId=").append(stationId).append("; ");
		sb.append("networkId=").append(networkId).append("; ");
		sb.append("systemId=").append(systemId).append("\n");
		return sb.toString();
	}

	/**
	 * Writes 24 bytes in the order networkId, systemId, stationId, lon, lat, age, each int most
	 * significant byte first; masking with 0xff keeps each value within 0 to 255 after the byte
	 * cast sign-extends it.
	 */
	public void write(ByteArrayOutputStream baos, long currentTime) {
		baos.write((byte) (networkId >> 24) & 0xff);
		baos.write((byte) (networkId >> 16) & 0xff);
		baos.write((byte) (networkId >> 8) & 0xff);
		baos.write((byte) (networkId & 0xff));
		baos.write((byte) (systemId >> 24) & 0xff);
		baos.write((byte) (systemId >> 16) & 0xff);
		baos.write((byte) (systemId >> 8) & 0xff);
		baos.write((byte) (systemId & 0xff));
		baos.write((byte) (stationId >> 24) & 0xff);
		baos.write((byte) (stationId >> 16) & 0xff);
		baos.write((byte) (stationId >> 8) & 0xff);
		baos.write((byte) (stationId & 0xff));
		baos.write((byte) (lon >> 24) & 0xff);
		baos.write((byte) (lon >> 16) & 0xff);
		baos.write((byte) (lon >> 8) & 0xff);
		baos.write((byte) (lon & 0xff));
		baos.write((byte) (lat >> 24) & 0xff);
		baos.write((byte) (lat >> 16) & 0xff);
		baos.write((byte) (lat >> 8) & 0xff);
		baos.write((byte) (lat & 0xff));
		int deltaTime = (int) ((currentTime - time) / 1000); // s
		baos.write((byte) (deltaTime >> 24) & 0xff);
		baos.write((byte) (deltaTime >> 16) & 0xff);
		baos.write((byte) (deltaTime >> 8) & 0xff);
		baos.write((byte) (deltaTime & 0xff));
	}
}
