/*
 * Checks the proxy's encrypted LBS ticket field by field, and its pass-through to the platform
 * providers, with Robolectric shadows supplying the phone, Wi-Fi and location data.
 * requestLbsCipherTicket returns hex, and decrypt turns it back into a ByteBuffer. The tests walk
 * that buffer in the order the ticket is written, so each assertion also checks the layout before
 * it. setUp gives every test the same operator, and each test must create proxy because tearDown
 * destroys it.
 */
package com.quarivio.client.lbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerProxyTest {

	private Application context;
	private ShadowTelephonyManager telephony;
	private LocationManagerProxy proxy;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		telephony.setNetworkOperator("46000");
		telephony.setNetworkOperatorName("Quarivio Mobile");
	}

	@After
	public void tearDown() {
		proxy.destroy();
	}

	/**
	 * LbsExample also uses this to give the shadow telephony manager a GSM cell.
	 */
	static GsmCellLocation cell(int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		return cell;
	}

	/**
	 * Reverses AESEncrypt and byte2HexString with the same key as the server; the ByteBuffer reads
	 * big-endian, matching how the ticket writes its ints.
	 */
	static ByteBuffer decrypt(String hex) throws Exception {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("AES_KEY_16_BYTES".getBytes(), "AES"));
		return ByteBuffer.wrap(cipher.doFinal(b));
	}

	private static String string(ByteBuffer ticket) {
		// The length byte is masked so that lengths of 128 to 255 do not come out negative.
		byte[] b = new byte[ticket.get() & 0xff];
		ticket.get(b);
		return new String(b);
	}

	private static List<String> strings(ByteBuffer ticket, int count) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			list.add(string(ticket));
		return list;
	}

	/** Skips the header and sections 4 and 5 and returns the tag that follows. */
	private static int skipToCells(ByteBuffer ticket) {
		// The header is six bytes: the version 3, a 2-byte serial, then 8, 201 and 0.
		ticket.position(6);
		ticket.get();
		strings(ticket, 6);
		ticket.get();
		// Reads networkType and the roaming flag, one byte each, together.
		ticket.getShort();
		strings(ticket, 6);
		return ticket.get();
	}

	@Test
	public void cipherTicketHoldsEachSection() throws Exception {
		telephony.setDeviceId("356938035643809");
		telephony.setCellLocation(cell(4321, 98765));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -50, 2412),
				ShadowScanResult.newInstance("office", "a0:b1:c2:d3:e4:f5", "", -71, 2437)));

		// The test starts LBS before simulating the GPS fix and idles the main looper, expecting
		// the fix to reach the ticket's section 6.
		proxy = LocationManagerProxy.getInstance(context, "test-key");
		proxy.startLbs();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.9042);
		fix.setLongitude(116.4074);
		fix.setAccuracy(12.5f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		ByteBuffer ticket = decrypt(proxy.requestLbsCipherTicket());
		// Zero padding fills the plaintext to whole 16-byte blocks, as AES with no padding
		// requires.
		assertEquals(0, ticket.limit() % 16);
		assertEquals(3, ticket.get());
		ticket.getShort();
		assertEquals(8, ticket.get());
		assertEquals(201, ticket.get() & 0xff);
		assertEquals(0, ticket.get());

		assertEquals(4, ticket.get());
		assertEquals(Arrays.asList(Build.MODEL, "356938035643809"), strings(ticket, 2));
		strings(ticket, 4);
		assertEquals(5, ticket.get());
		ticket.getShort();
		assertEquals(Arrays.asList("46000", "Quarivio Mobile"), strings(ticket, 2));
		strings(ticket, 4);

		// Section 1 holds one GSM cell; the ints after it are lac, cid and an age that is not
		// checked.
		assertEquals(1, ticket.get());
		assertEquals(1, ticket.get());
		assertEquals(4321, ticket.getInt());
		assertEquals(98765, ticket.getInt());
		ticket.getInt();

		// Section 3 holds both scan results in order, each a 6-byte MAC and a signed 4-byte rssi.
		assertEquals(3, ticket.get());
		assertEquals(2, ticket.get());
		byte[] mac = new byte[6];
		ticket.get(mac);
		assertTrue(Arrays.equals(new byte[] { 0x00, 0x11, 0x22, 0x33, 0x44, 0x55 }, mac));
		assertEquals(-50, ticket.getInt());
		ticket.get(mac);
		assertEquals((byte) 0xf5, mac[5]);
		assertEquals(-71, ticket.getInt());

		// Section 6 uses kind 1 for a GPS fix; degrees go out as microdegrees, so 116.4074 becomes
		// 116407400, and accuracy 12.5 becomes 12.
		assertEquals(6, ticket.get());
		assertEquals(1, ticket.get());
		assertEquals(116407400, ticket.getInt());
		assertEquals(39904200, ticket.getInt());
		assertEquals(12, ticket.getInt());
		ticket.getInt();
		// After the fix only zero padding may remain, so no further section, CDMA included, is
		// written.
		while (ticket.hasRemaining())
			assertEquals(0, ticket.get());
	}

	@Test
	public void gsmSectionKeepsTenDistinctCells() throws Exception {
		proxy = LocationManagerProxy.getInstance(context, "test-key");
		// Twelve cell changes plus a repeat of cid 12: the section must hold ten entries with ten
		// different cids, so the repeat adds none.
		for (int cid = 1; cid <= 12; cid++)
			telephony.setCellLocation(cell(100, cid));
		telephony.setCellLocation(cell(100, 12));

		ByteBuffer ticket = decrypt(proxy.requestLbsCipherTicket());
		assertEquals(1, skipToCells(ticket));
		assertEquals(10, ticket.get());
		Set<Integer> cids = new HashSet<Integer>();
		for (int i = 0; i < 10; i++) {
			assertEquals(100, ticket.getInt());
			cids.add(ticket.getInt());
			ticket.getInt();
		}
		assertEquals(10, cids.size());
	}

	@Test
	public void lostServiceStandsAsAnUnknownCell() throws Exception {
		proxy = LocationManagerProxy.getInstance(context, "test-key");
		// An out-of-service state after cell 7 is expected to add an entry with cid -1 next to
		// cell 7's.
		telephony.setCellLocation(cell(100, 7));
		ServiceState lost = new ServiceState();
		lost.setState(ServiceState.STATE_OUT_OF_SERVICE);
		telephony.setServiceState(lost);

		ByteBuffer ticket = decrypt(proxy.requestLbsCipherTicket());
		assertEquals(1, skipToCells(ticket));
		assertEquals(2, ticket.get());
		Set<Integer> cids = new HashSet<Integer>();
		for (int i = 0; i < 2; i++) {
			ticket.getInt();
			cids.add(ticket.getInt());
			ticket.getInt();
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(7, -1)), cids);
	}

	@Test
	public void lbsStandsBesideThePlatformProviders() {
		proxy = LocationManagerProxy.getInstance(context);
		// "lbs" is listed beside the platform's providers and counted as enabled.
		assertTrue(proxy.getAllProviders().containsAll(Arrays.asList("gps", "network", "lbs")));
		assertTrue(proxy.getProviders(true).containsAll(Arrays.asList("gps", "lbs")));
		assertTrue(proxy.isProviderEnabled(LocationManagerProxy.LBS_PROVIDER));

		final List<Location> received = new ArrayList<Location>();
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				received.add(location);
			}
		};
		// Network requests go to the platform LocationManager, so a simulated network fix reaches
		// the listener once the main looper runs, and its last known location comes from there
		// too.
		proxy.requestLocationUpdates(LocationManagerProxy.NETWORK_PROVIDER, 0L, 0f, listener);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(31.23);
		fix.setLongitude(121.47);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		assertEquals(121.47, received.get(0).getLongitude(), 1e-9);
		assertEquals(31.23, proxy.getLastKnownLocation(LocationManagerProxy.NETWORK_PROVIDER).getLatitude(), 1e-9);
		proxy.removeUpdates(listener);
	}
}
