/*
 * Shows an app registering for "lbs" updates end to end, with a shadowed phone and Wi-Fi scan, and
 * printing each location and status code the proxy reports. It asserts nothing: a working run is
 * one that prints fixes.
 */
package com.quarivio.client.lbs.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * An app's use of the "lbs" provider, run under Robolectric against the LBS server stand-in (see
 * README): java stubs/LbsServer.java 8800 &, then
 * mvn -q test -Dtest=LbsExample -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8800
 */
@RunWith(RobolectricTestRunner.class)
public class LbsExample {

	@Test
	public void run() throws InterruptedException {
		Application context = RuntimeEnvironment.getApplication();

		// The device's part: an operator, a GSM cell and two access points that stand in stubs/places.csv.
		ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// The operator and this cell make up the gsm,mcc,mnc,lac,cid key that LbsServer looks up
		// in places.csv.
		telephony.setNetworkOperator("46000");
		telephony.setCellLocation(LocationManagerProxyTest.cell(4321, 98765));
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -50, 2412),
				ShadowScanResult.newInstance("office", "a0:b1:c2:d3:e4:f5", "", -71, 2437)));

		// The app's part.
		final CountDownLatch fixes = new CountDownLatch(3);
		// The status listener prints every code, including failures, so a run that gets no fixes
		// still shows why.
		LocationManagerProxy proxy = LocationManagerProxy.getInstance(context, "example-key",
				statusCode -> System.out.println("status " + statusCode));
		LocationListener listener = location -> {
			System.out.println("location lat=" + location.getLatitude() + " lon=" + location.getLongitude()
					+ " accuracy=" + location.getAccuracy());
			fixes.countDown();
		};
		// Asks for an LBS fix every 2000 ms whatever the movement; the latch counts three of them.
		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 2000L, 0f, listener);
		// Locations are handed on through the main looper, which Robolectric runs only when asked.
		for (int i = 0; i < 300 && fixes.getCount() > 0; i++) {
			// This runs up to 300 rounds of idling plus a 100 ms wait, about 30 seconds, and ends
			// as soon as the third fix arrives.
			shadowOf(Looper.getMainLooper()).idle();
			fixes.await(100, TimeUnit.MILLISECONDS);
		}
		// The cleanup runs whether or not three fixes came.
		proxy.removeUpdates(listener);
		proxy.destroy();
	}
}
