/*
 * Holds one GSM cell, identified by cid and lac, with the time it was seen, and turns it into JSON
 * or a 12-byte big-endian record whose age is taken from a current time the caller passes in.
 * equals and hashCode use only cid and lac, while compareTo uses only time.
 */
package com.quarivio.client.lbs.android;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

class GsmCell implements Comparable<GsmCell> {

	public int cid;
	public int lac;
	public long time;

	public GsmCell() {
		cid = -1;
		lac = -1;
		time = 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof GsmCell))
			return false;
		GsmCell tmp = (GsmCell) o;
		if ((this.cid == tmp.cid) && (this.lac == tmp.lac))
			return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + cid;
		result = 31 * result + lac;
		return result;
	}

	/**
	 * Newer cells sort first: a time of 8000 compared against 2000 returns -1.
	 */
	@Override
	public int compareTo(GsmCell another) {
		if (time == another.time)
			return 0;
		else if (time < another.time)
			return 1;
		else
			return -1;
	}

	public JSONObject json(long currentTime) throws JSONException {
		JSONObject gsm = new JSONObject();
		gsm.put("cid", cid);
		gsm.put("lac", lac);
		gsm.put("mcc", "");
		gsm.put("mnc", "");
		long deltaTime = (currentTime - time) / 1000; // s
		gsm.put("time", deltaTime);
		return gsm;
	}

	@Deprecated
	public String toString(long currentTime) {
		StringBuilder sb = new StringBuilder();
		sb.append("deltaTime=").append((currentTime - time) / 1000).append("s; ");
		sb.append("cid=").append(cid).append("; ");
		sb.append("lac=").append(lac);
		sb.append("\n");
		return sb.toString();
	}

	/**
	 * Byte order is lac, cid, then age in seconds, each four bytes with the most significant
	 * first; the age is the difference truncated by integer division and cast to int, so 65999 ms
	 * gives 65.
	 */
	public void write(ByteArrayOutputStream baos, long currentTime) {
		baos.write((byte) (lac >> 24) & 0xff);
		baos.write((byte) (lac >> 16) & 0xff);
		baos.write((byte) (lac >> 8) & 0xff);
		baos.write((byte) (lac & 0xff));
		baos.write((byte) (cid >> 24) & 0xff);
		baos.write((byte) (cid >> 16) & 0xff);
		baos.write((byte) (cid >> 8) & 0xff);
		baos.write((byte) (cid & 0xff));
		int deltaTime = (int) ((currentTime - time) / 1000); // s
		baos.write((byte) (deltaTime >> 24) & 0xff);
		baos.write((byte) (deltaTime >> 16) & 0xff);
		baos.write((byte) (deltaTime >> 8) & 0xff);
		baos.write((byte) (deltaTime & 0xff));
	}
}
