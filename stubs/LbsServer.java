/*
 * Stand-in for the LBS server that LbsManager posts its tickets to, which can't be had here: a
 * small working replacement, run with the JDK's single-file launcher from the project's root:
 *
 *   java stubs/LbsServer.java 8800 [stubs/places.csv]
 *
 * It listens on 127.0.0.1 and answers POSTs to /api/lbs/location_service.php whose body is
 * <location ver='3.0' key='...' os='...'><locate hex='...'/></location>. The hex is the ticket,
 * AES/ECB/NoPadding with the key that LbsManager uses:
 *   header: 3, serial (2 bytes), 8, 201, 0
 *   4, six strings (device); 5, networkType, roaming, six strings (networkOperator first)
 *   1, count, GSM cells (lac, cid, age: 4-byte ints); 2, count, CDMA cells (networkId, systemId,
 *   stationId, lon, lat, age); 3, count, Wi-Fi (6-byte MAC, rssi); 6, 1 or 2, fix (lon and lat
 *   in microdegrees, accuracy, age); then zero bytes. A string is a length byte and UTF-8 bytes.
 * It locates each cell and access point in places.csv, each CDMA base station at its own
 * position and each fix at its own, and answers their mean weighted by 1/range^2 with the
 * smallest range: <location lon='...' lat='...' range='...'/>. err='1': no locate hex; err='2':
 * the ticket does not decrypt or parse; err='3': nothing in it is known. It checks no key.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class LbsServer {

	private static final String AES_KEY = "AES_KEY_16_BYTES";
	private static final Pattern KEY = Pattern.compile("key='([^']*)'");
	private static final Pattern HEX = Pattern.compile("<locate hex='([0-9a-fA-F]*)'");

	/** Places by "gsm,mcc,mnc,lac,cid" or "wifi,mac": {lat, lon, range}. */
	private static final Map<String, double[]> places = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/places.csv"))) {
			String[] f = line.trim().split(",");
			int n = f.length;
			if (n >= 5)
				places.put(String.join(",", List.of(f).subList(0, n - 3)).toLowerCase(Locale.ROOT), new double[] {
						Double.parseDouble(f[n - 3]), Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1]) });
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/lbs/location_service.php", LbsServer::handle);
		server.start();
		System.out.println("LBS stub on 127.0.0.1:" + port + ", " + places.size() + " places");
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher key = KEY.matcher(body);
		Matcher hex = HEX.matcher(body);
		List<String> found = new ArrayList<>();
		String answer;
		if (!"POST".equals(exchange.getRequestMethod()) || !hex.find() || hex.group(1).isEmpty()) {
			answer = "<location err='1'/>";
		} else {
			List<double[]> points = new ArrayList<>();
			try {
				locate(decrypt(hex.group(1)), found, points);
				answer = points.isEmpty() ? "<location err='3'/>" : answer(points);
			} catch (RuntimeException | java.security.GeneralSecurityException e) {
				answer = "<location err='2'/>";
			}
		}
		System.out.println("key=" + (key.find() ? key.group(1) : "") + " found=" + found + " answer=" + answer);
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private static ByteBuffer decrypt(String hex) throws java.security.GeneralSecurityException {
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
		return ByteBuffer.wrap(cipher.doFinal(b));
	}

	private static String string(ByteBuffer t) {
		byte[] b = new byte[t.get() & 0xff];
		t.get(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** Reads the ticket's sections; throws on a ticket that does not parse. */
	private static void locate(ByteBuffer t, List<String> found, List<double[]> points) {
		if (t.get() != 3)
			throw new IllegalArgumentException("header");
		t.position(6);
		String operator = "";
		while (t.hasRemaining()) {
			int tag = t.get();
			if (tag == 0) {
				while (t.hasRemaining())
					if (t.get() != 0)
						throw new IllegalArgumentException("padding");
			} else if (tag == 4) {
				for (int i = 0; i < 6; i++)
					string(t);
			} else if (tag == 5) {
				t.getShort();
				operator = string(t);
				for (int i = 0; i < 5; i++)
					string(t);
			} else if (tag == 1) {
				String mcc = operator.length() > 3 ? operator.substring(0, 3) : operator;
				String mnc = operator.length() > 3 ? operator.substring(3) : "";
				for (int n = t.get() & 0xff; n > 0; n--) {
					String id = "gsm," + mcc + "," + mnc + "," + t.getInt() + "," + t.getInt();
					t.getInt();
					add(id, places.get(id), found, points);
				}
			} else if (tag == 2) {
				for (int n = t.get() & 0xff; n > 0; n--) {
					String id = "cdma," + t.getInt() + "," + t.getInt() + "," + t.getInt();
					int lon = t.getInt();
					int lat = t.getInt();
					t.getInt();
					add(id, lat == Integer.MAX_VALUE || lon == Integer.MAX_VALUE ? null
							: new double[] { lat / 14400.0, lon / 14400.0, 1000 }, found, points);
				}
			} else if (tag == 3) {
				for (int n = t.get() & 0xff; n > 0; n--) {
					StringBuilder mac = new StringBuilder("wifi,");
					for (int i = 0; i < 6; i++)
						mac.append(String.format(i == 0 ? "%02x" : ":%02x", t.get() & 0xff));
					t.getInt();
					add(mac.toString(), places.get(mac.toString()), found, points);
				}
			} else if (tag == 6) {
				String id = t.get() == 1 ? "gps" : "network";
				double lon = t.getInt() / 1e6;
				double lat = t.getInt() / 1e6;
				int accuracy = t.getInt();
				t.getInt();
				add(id, new double[] { lat, lon, accuracy }, found, points);
			} else {
				throw new IllegalArgumentException("tag " + tag);
			}
		}
	}

	private static void add(String id, double[] place, List<String> found, List<double[]> points) {
		if (place != null) {
			found.add(id);
			points.add(place);
		}
	}

	private static String answer(List<double[]> points) {
		double lat = 0, lon = 0, weights = 0, range = Double.MAX_VALUE;
		for (double[] p : points) {
			double r = Math.max(p[2], 1);
			double w = 1 / (r * r);
			lat += p[0] * w;
			lon += p[1] * w;
			weights += w;
			range = Math.min(range, r);
		}
		return String.format(Locale.ROOT, "<location lon='%.6f' lat='%.6f' range='%.0f'/>", lon / weights, lat / weights, range);
	}
}
