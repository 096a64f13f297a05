package com.quarivio.client.lbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationListener;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LbsUpdatesTest {

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	private volatile String lastBody;
	private volatile String response = "<location lon='116.397500' lat='39.908700' range='35'/>";

	private final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
	private final BlockingQueue<Location> locations = new LinkedBlockingQueue<Location>();
	private final LbsStatusListener statusListener = new LbsStatusListener() {
		@Override
		public void onLbsStatusCodeChanged(int statusCode) {
			codes.add(statusCode);
		}
	};
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			locations.add(location);
		}
	};
	private LocationManagerProxy proxy;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/lbs/location_service.php", exchange -> {
			lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.incrementAndGet();
			byte[] out = response.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		proxy = LocationManagerProxy.getInstance(RuntimeEnvironment.getApplication(), "first-key", statusListener);
	}

	@After
	public void tearDown() {
		proxy.removeUpdates(listener);
		proxy.destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void requestLbsUpdates() {
		codes.clear();
		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 50L, 0f, listener);
	}

	/** Waits for the given status code; codes of an earlier request are passed over. */
	private void awaitCode(int expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Integer code;
		do {
			code = codes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		} while (code != null && code != expected);
		assertEquals(Integer.valueOf(expected), code);
	}

	@Test
	public void lbsUpdatesCarryTheServersPosition() throws Exception {
		requestLbsUpdates();
		awaitCode(LbsStatusListener.SUCCESS);
		Location location = locations.poll(10, TimeUnit.SECONDS);
		assertEquals(116.3975, location.getLongitude(), 1e-9);
		assertEquals(39.9087, location.getLatitude(), 1e-9);
		assertEquals(35f, location.getAccuracy(), 0f);
		assertEquals(116.3975, proxy.getLastKnownLocation(LocationManagerProxy.LBS_PROVIDER).getLongitude(), 1e-9);
		assertTrue(lastBody.contains("key='first-key'"));

		proxy.removeUpdates(listener);
		Thread.sleep(500);
		int count = requests.get();
		Thread.sleep(500);
		assertEquals(count, requests.get());

		proxy.destroy();
		proxy = LocationManagerProxy.getInstance(RuntimeEnvironment.getApplication(), "second-key", statusListener);
		requestLbsUpdates();
		awaitCode(LbsStatusListener.SUCCESS);
		assertTrue(lastBody.contains("key='second-key'"));
	}

	@Test
	public void serverAnswersMapToStatusCodes() throws Exception {
		String[] answers = { "<location err='1'/>", "<position lon='1' lat='2' range='3'/>", "<location err='2'/>",
				"<location err='3'/>", "not xml", "<location err='4'/>", "<location err='9'/>" };
		int[] expected = { LbsStatusListener.SERVER_ERROR_1, LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION,
				LbsStatusListener.SERVER_ERROR_2, LbsStatusListener.SERVER_ERROR_3,
				LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION, LbsStatusListener.SERVER_ERROR_4,
				LbsStatusListener.UNKNOWN };
		for (int i = 0; i < answers.length; i++) {
			response = answers[i];
			requestLbsUpdates();
			awaitCode(expected[i]);
			proxy.removeUpdates(listener);
		}

		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		requestLbsUpdates();
		awaitCode(LbsStatusListener.CLIENT_NETWORK_UNREACHABLE);
	}
}
