/*
 * Drives LBS updates against an in-process HTTP server whose answer each test sets. The tests
 * check the status codes, the delivered locations, and that requests stop after removeUpdates or
 * destroy. The server keeps each request body and a request count. Codes and locations cross
 * threads through blocking queues that the helpers poll with timeouts.
 */
package com.quarivio.client.lbs.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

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
	private volatile boolean onMainLooper;
	private final LbsStatusListener statusListener = new LbsStatusListener() {
		@Override
		public void onLbsStatusCodeChanged(int statusCode) {
			codes.add(statusCode);
		}
	};
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			onMainLooper = Looper.myLooper() == Looper.getMainLooper();
			locations.add(location);
		}
	};
	private LocationManagerProxy proxy;

	@Before
	public void setUp() throws Exception {
		// Port 0 takes any free port, which is read back below for the proxy properties.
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
		// The standard http.proxy properties send JDK HTTP connections to this server whatever
		// host they name, and the context matches on the path alone.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		proxy = LocationManagerProxy.getInstance(RuntimeEnvironment.getApplication(), "first-key", statusListener);
	}

	@After
	public void tearDown() {
		// Updates stop before the server does, and clearing the properties keeps later tests from
		// being routed here.
		proxy.removeUpdates(listener);
		proxy.destroy();
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private void requestLbsUpdates() {
		// Clearing drops codes already queued by an earlier request; the 50 ms interval keeps
		// requests coming for the waits below.
		codes.clear();
		proxy.requestLocationUpdates(LocationManagerProxy.LBS_PROVIDER, 50L, 0f, listener);
	}

	/** Waits for the given status code; codes of an earlier request are passed over. */
	private void awaitCode(int expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		Integer code;
		do {
			// Past the deadline the timeout is negative and poll returns null at once, so the
			// assertion fails reporting null.
			code = codes.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		} while (code != null && code != expected);
		assertEquals(Integer.valueOf(expected), code);
	}

	/** Runs the main looper, where the updates are handed on, until one has come. */
	private Location awaitLocation() throws InterruptedException {
		Location location = null;
		for (int i = 0; i < 200 && location == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			location = locations.poll(50, TimeUnit.MILLISECONDS);
		}
		return location;
	}

	private void assertUpdatesStopped() throws InterruptedException {
		LocationManager platform = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// The proxy must have unregistered everything it added to the platform LocationManager.
		assertTrue(shadowOf(platform).getLocationUpdateListeners().isEmpty());
		// The first sleep lets a request already in flight finish; the count must then stay the
		// same across the next 500 ms.
		Thread.sleep(500);
		int count = requests.get();
		Thread.sleep(500);
		assertEquals(count, requests.get());
	}

	@Test
	public void lbsUpdatesCarryTheServersPosition() throws Exception {
		// The same listener also holds a network registration, so the later removeUpdates must
		// drop both.
		proxy.requestLocationUpdates(LocationManagerProxy.NETWORK_PROVIDER, 0L, 0f, listener);
		requestLbsUpdates();
		awaitCode(LbsStatusListener.SUCCESS);
		Location location = awaitLocation();
		assertTrue(onMainLooper);
		// lon='116.397500' becomes 116.3975, and range='35' becomes the accuracy 35.
		assertEquals(116.3975, location.getLongitude(), 1e-9);
		assertEquals(39.9087, location.getLatitude(), 1e-9);
		assertEquals(35f, location.getAccuracy(), 0f);
		assertEquals(116.3975, proxy.getLastKnownLocation(LocationManagerProxy.LBS_PROVIDER).getLongitude(), 1e-9);
		assertTrue(lastBody.contains("key='first-key'"));

		proxy.removeUpdates(listener);
		assertUpdatesStopped();

		// Requests must work again after removeUpdates, and destroy must stop them just as
		// removeUpdates did.
		requestLbsUpdates();
		awaitCode(LbsStatusListener.SUCCESS);
		proxy.destroy();
		assertUpdatesStopped();
		// After destroy, getInstance must take the new key, as the next request body shows.
		proxy = LocationManagerProxy.getInstance(RuntimeEnvironment.getApplication(), "second-key", statusListener);
		requestLbsUpdates();
		awaitCode(LbsStatusListener.SUCCESS);
		assertTrue(lastBody.contains("key='second-key'"));
	}

	@Test
	public void serverAnswersMapToStatusCodes() throws Exception {
		// A wrong root element, a missing lon and non-XML text all count as parse failures; err 1
		// to 4 map to their own codes and any other err maps to UNKNOWN.
		String[] answers = { "<location err='1'/>", "<position lon='1' lat='2' range='3'/>",
				"<location lat='2' range='3'/>", "<location err='2'/>",
				"<location err='3'/>", "not xml", "<location err='4'/>", "<location err='9'/>" };
		int[] expected = { LbsStatusListener.SERVER_ERROR_1, LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION,
				LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION,
				LbsStatusListener.SERVER_ERROR_2, LbsStatusListener.SERVER_ERROR_3,
				LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION, LbsStatusListener.SERVER_ERROR_4,
				LbsStatusListener.UNKNOWN };
		for (int i = 0; i < answers.length; i++) {
			response = answers[i];
			requestLbsUpdates();
			awaitCode(expected[i]);
			proxy.removeUpdates(listener);
		}

		// Binding port 0 and closing it gives a port that usually has nothing listening, so the
		// connection is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// This is set after getInstance, so the test expects the proxy port to be read for each
		// request.
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		requestLbsUpdates();
		awaitCode(LbsStatusListener.CLIENT_NETWORK_UNREACHABLE);
	}
}
