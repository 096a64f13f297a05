/*
 * Collects the phone's cell, Wi-Fi, device and last GPS or network fixes, packs them into a padded
 * binary record, encrypts and hex-encodes it, and posts it inside a small XML request to a
 * location server. One background thread per registered LocationListener repeats that request,
 * parses the XML reply into a Location and hands it to the listener. Cell lists are filled by
 * telephony callbacks, the Wi-Fi list is rebuilt on every request, and lastLocation is replaced
 * only when a reply parses fully. Callers obtain the single instance with getInstance, register
 * and remove listeners, and call destroy to release all system registrations and clear the
 * singleton.
 */
package com.quarivio.client.lbs.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class LbsManager {

	private static final String LBS_VERSION = "3.2.5";

	/**
	 * When true, buildLbsCipherText switches a disabled Wi-Fi radio on for its scan, and
	 * requestLocation then waits for a mobile connection before posting.
	 */
	private static boolean wifiForceOn = false;
	/**
	 * Set to true only by buildLbsCipherText, when it had to enable Wi-Fi itself; destroy uses it
	 * to switch Wi-Fi off again.
	 */
	private boolean wifiOn = false;
	private boolean gpsLocationOn = false;
	private boolean networkLocationOn = false;

	/**
	 * Static singleton; getInstance creates it once and destroy sets it back to null.
	 */
	private static LbsManager lbsManager = null;
	private static String apiKey = null;
	private String lastLbsCipherText = "";
	/**
	 * Starts as an empty Location at 0,0; every worker copies it as a template, and only a
	 * successfully parsed reply replaces it, so failed rounds re-deliver the previous fix.
	 */
	private Location lastLocation = new Location(LocationManager.GPS_PROVIDER);
	/**
	 * Shared by every worker and incremented once per payload built; workers pace themselves only
	 * after it exceeds 3, so the first three payloads are sent back to back.
	 */
	private static int serial = 0;
	/**
	 * Static, so a listener set on one instance stays in place for any later instance.
	 */
	private static LbsStatusListener statusListener = null;

	private static final int CELL_LOCATION_TYPE_UNKNOWN = -1;
	private static final int CELL_LOCATION_TYPE_GSM = 1;
	private static final int CELL_LOCATION_TYPE_CDMA = 2;

	private Context context = null;
	private ConnectivityManager connManager = null;
	private WifiManager wifiManager = null;
	private TelephonyManager telephonyManager = null;
	private LocationManager locationManager = null;
	private PhoneLocation lastKnownGpsLocation = new PhoneLocation();
	private PhoneLocation lastKnownNetworkLocation = new PhoneLocation();

	private Telephone phone = new Telephone();

	private Vector<GsmCell> gsmCells = new Vector<GsmCell>();
	private Vector<CdmaCell> cdmaCells = new Vector<CdmaCell>();
	private Vector<Wifi> wifis = new Vector<Wifi>();

	/**
	 * Records the type of the last cell seen, which decides where onServiceStateChanged adds its
	 * marker cell and which list debugRender shows.
	 */
	private int phoneType = CELL_LOCATION_TYPE_UNKNOWN;

	private PhoneStateListener phoneStateListener = new PhoneStateListener() {

		@Override
		public void onCellLocationChanged(CellLocation location) {
			if (location == null)
				return;

			if (location instanceof GsmCellLocation) {
				phoneType = CELL_LOCATION_TYPE_GSM;

				GsmCell gsmCell = new GsmCell();
				gsmCell.lac = ((GsmCellLocation) location).getLac();
				gsmCell.cid = ((GsmCellLocation) location).getCid();
				gsmCell.time = System.currentTimeMillis();

				// A lac or cid of -1 means the value is unknown; such a cell is dropped before it
				// reaches the list.
				if (gsmCell.lac == -1 || gsmCell.cid == -1) {
					return;
				} else {
					gsmCells.add(0, gsmCell);
				}

				// The HashSet removes entries that are equal under GsmCell's equals and hashCode
				// before sorting.
				Vector<GsmCell> tempCells = new Vector<GsmCell>(new HashSet<GsmCell>(gsmCells));
				Collections.sort(tempCells);
				/* 只保留排序后的前10个cell数据 */
				if (tempCells.size() > 10)
					tempCells.subList(10, tempCells.size()).clear();

				gsmCells.clear();
				gsmCells.addAll(tempCells);
			} else {
				try {
					// Probes for the CDMA location class; if it is missing, the
					// ClassNotFoundException is swallowed and neither phoneType nor the CDMA list
					// changes.
					Class.forName("android.telephony.cdma.CdmaCellLocation");
					phoneType = CELL_LOCATION_TYPE_CDMA;

					CdmaCellLocationProxy cdma = new CdmaCellLocationProxy(location);
					CdmaCell cdmaCell = new CdmaCell();
					// Negative ids from the proxy are ignored, so the CdmaCell's own default value
					// stays in place.
					cdmaCell.stationId = cdma.getBaseStationId() < 0 ? cdmaCell.stationId : cdma.getBaseStationId();
					cdmaCell.networkId = cdma.getNetworkId() < 0 ? cdmaCell.networkId : cdma.getNetworkId();
					cdmaCell.systemId = cdma.getSystemId() < 0 ? cdmaCell.systemId : cdma.getSystemId();
					cdmaCell.time = System.currentTimeMillis();

					int lat = cdma.getBaseStationLatitude();
					int lon = cdma.getBaseStationLongitude();
					// Latitude and longitude are copied only when both fall below this bound;
					// otherwise the cell keeps its default coordinates.
					if (lat < 2147473647 && lon < 2147473647) {
						cdmaCell.lat = lat;
						cdmaCell.lon = lon;
					}

					// A cell is stored only when none of its three ids is -1; the rebuild below
					// then applies the same dedupe, sort and 10-entry cap as the GSM path.
					if (cdmaCell.stationId == -1 || cdmaCell.networkId == -1 || cdmaCell.systemId == -1) {
						return;
					} else {
						cdmaCells.add(0, cdmaCell);
					}

					Vector<CdmaCell> tempCells = new Vector<CdmaCell>(new HashSet<CdmaCell>(cdmaCells));
					Collections.sort(tempCells);
					/* 只保留排序后的前10个cell数据 */
					if (tempCells.size() > 10)
						tempCells.subList(10, tempCells.size()).clear();

					cdmaCells.clear();
					cdmaCells.addAll(tempCells);
				} catch (ClassNotFoundException e) {
				}
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);

			if (serviceState.getState() != ServiceState.STATE_IN_SERVICE) {

				if (phoneType == CELL_LOCATION_TYPE_GSM) {
					GsmCell gsmCell = new GsmCell();
					gsmCell.lac = -1;
					gsmCell.cid = -1;
					gsmCell.time = System.currentTimeMillis();

					gsmCells.add(0, gsmCell);

					Vector<GsmCell> tempCells = new Vector<GsmCell>(new HashSet<GsmCell>(gsmCells));
					Collections.sort(tempCells);
					/* 只保留排序后的前10个cell数据 */
					if (tempCells.size() > 10)
						tempCells.subList(10, tempCells.size()).clear();

					gsmCells.clear();
					gsmCells.addAll(tempCells);
				} else if (phoneType == CELL_LOCATION_TYPE_CDMA) {
					CdmaCell cdmaCell = new CdmaCell();
					cdmaCell.stationId = -1;
					cdmaCell.networkId = -1;
					cdmaCell.systemId = -1;
					cdmaCell.time = System.currentTimeMillis();
					cdmaCell.lat = 0;
					cdmaCell.lon = 0;

					cdmaCells.add(0, cdmaCell);

					Vector<CdmaCell> tempCells = new Vector<CdmaCell>(new HashSet<CdmaCell>(cdmaCells));
					Collections.sort(tempCells);
					/* 只保留排序后的前10个cell数据 */
					if (tempCells.size() > 10)
						tempCells.subList(10, tempCells.size()).clear();

					cdmaCells.clear();
					cdmaCells.addAll(tempCells);
				}
			}
		}

	};

	/**
	 * Caches raw GPS fixes in lastKnownGpsLocation for the payload; it never drives the worker
	 * threads.
	 */
	private LocationListener gpsLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				// Re-registration after the provider comes back uses a 100 m minimum distance,
				// while startGps registers with 0.
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 100.0f,
						LbsManager.this.gpsLocationListener);
				gpsLocationOn = true;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				locationManager.removeUpdates(gpsLocationListener);
				gpsLocationOn = false;
			}
		}

		@Override
		public void onLocationChanged(Location l) {
			// Fields are overwritten one at a time; the payload builders read them without
			// locking.
			LbsManager.this.lastKnownGpsLocation.lat = l.getLatitude();
			LbsManager.this.lastKnownGpsLocation.lon = l.getLongitude();
			LbsManager.this.lastKnownGpsLocation.accuracy = l.getAccuracy();
			LbsManager.this.lastKnownGpsLocation.time = l.getTime();
		}
	};

	/**
	 * Same pattern as the GPS listener, caching network-provider fixes in
	 * lastKnownNetworkLocation.
	 */
	private LocationListener networkLocationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 100.0f,
						LbsManager.this.networkLocationListener);
				networkLocationOn = true;
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
				locationManager.removeUpdates(networkLocationListener);
				networkLocationOn = false;
			}
		}

		@Override
		public void onLocationChanged(Location loc) {
			LbsManager.this.lastKnownNetworkLocation.lat = loc.getLatitude();
			LbsManager.this.lastKnownNetworkLocation.lon = loc.getLongitude();
			LbsManager.this.lastKnownNetworkLocation.accuracy = loc.getAccuracy();
			LbsManager.this.lastKnownNetworkLocation.time = loc.getTime();
		}

	};

	/**
	 * Set to true by a CONNECTED broadcast for any non-Wi-Fi network and to false by one for
	 * Wi-Fi; disconnect broadcasts leave it unchanged.
	 */
	private boolean mobileConnected = false;
	
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(info == null)
				return;
			
			// Only CONNECTED events change the flag, so it reflects the type of the most recent
			// network that came up.
			if(info.getState() == NetworkInfo.State.CONNECTED){
				if(info.getType() == ConnectivityManager.TYPE_WIFI)
					mobileConnected = false;
				else
					mobileConnected = true;
					
			}
		}

	};

	/**
	 * Maps each listener to its worker thread; every read or write goes through synchronized
	 * (lbsTasks).
	 */
	private HashMap<LocationListener, LbsTimerTask> lbsTasks = new HashMap<LocationListener, LbsManager.LbsTimerTask>();

	/**
	 * Worker thread that repeatedly builds a payload, posts it, updates statusCode and
	 * lastLocation, and reports to its listener.
	 */
	private class LbsTimerTask extends Thread {

		private long minTime;
		private float minDistance;
		private LocationListener listener;
		private Looper looper;

		private int statusCode = LbsStatusListener.UNKNOWN;

		public LbsTimerTask(long minTime, float minDistance, LocationListener listener, Looper looper) {
			this.minTime = minTime;
			this.listener = listener;
			this.looper = looper;
			this.minDistance = minDistance;

			// The flag is true as soon as the task exists, so the loop runs once start is called.
			// cancel clears it, and the loop ends only after the current round, including its
			// sleep and callback.
			this.taskRunning = true;
		}

		private volatile boolean taskRunning = false;

		void cancel() {
			this.taskRunning = false;
		}

		@Override
		public void run() {
			long taskRunTime = System.currentTimeMillis();

			String xml = null;

			while (taskRunning) {

				taskRunTime = System.currentTimeMillis();

				// Works on a copy so a reply that fails halfway through parsing leaves the shared
				// lastLocation untouched.
				Location location = new Location(lastLocation);

				try {
					// Payload building and the HTTP exchange both run on this worker thread.
					xml = requestLocation(requestLbsCipherText());

					if (xml != null) {

						InputStream is = new ByteArrayInputStream(xml.getBytes());

						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						try {
							// Asks the parser to reject DOCTYPE declarations; if the parser does
							// not support the feature, the error is ignored and parsing goes
							// ahead.
							dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (ParserConfigurationException e) {
						}
						DocumentBuilder builder = dbf.newDocumentBuilder();
						Document doc = builder.parse(is);

						Element root = doc.getDocumentElement();
						// A valid reply has a root element named location carrying lat, lon and
						// range attributes, or an err attribute. Example: lat='31.2' lon='121.5'
						// range='50' yields latitude 31.2, longitude 121.5 and accuracy 50.
						if ("location".equals(root.getTagName())) {
							if (!root.hasAttribute("err")) {
								String lon = root.getAttribute("lon");
								String lat = root.getAttribute("lat");
								String acc = root.getAttribute("range");

								location.setLongitude(Double.parseDouble(lon));
								location.setLatitude(Double.parseDouble(lat));
								location.setAccuracy(Float.parseFloat(acc));
								// The fix is stamped with the local clock at parse time.
								location.setTime(System.currentTimeMillis());

								float[] results = new float[3];
								Location.distanceBetween(Double.parseDouble(lat), Double.parseDouble(lon),
										lastLocation.getLatitude(), lastLocation.getLongitude(), results);

								lastLocation = location;
								statusCode = LbsStatusListener.SUCCESS;

							} else {
								String err = root.getAttribute("err");
								int errCode = Integer.parseInt(err);
								// Server codes 1 to 4 map to SERVER_ERROR_1 to 4 and any other
								// number to UNKNOWN; a non-numeric err throws
								// NumberFormatException, which becomes a parse-exception status.
								switch (errCode) {
								case 1:
									statusCode = LbsStatusListener.SERVER_ERROR_1;
									break;
								case 2:
									statusCode = LbsStatusListener.SERVER_ERROR_2;
									break;
								case 3:
									statusCode = LbsStatusListener.SERVER_ERROR_3;
									break;
								case 4:
									statusCode = LbsStatusListener.SERVER_ERROR_4;
									break;
								default:
									statusCode = LbsStatusListener.UNKNOWN;
									break;
								}

							}
						} else {
							statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
						}
					} else
						statusCode = LbsStatusListener.CLIENT_NETWORK_UNREACHABLE;
				} catch (ParserConfigurationException e) {
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} catch (SAXException e) {
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} catch (IOException e) {
					statusCode = LbsStatusListener.CLIENT_NETWORK_UNREACHABLE;
				} catch (NumberFormatException e) {
					statusCode = LbsStatusListener.CLIENT_LOCATION_RESULT_PARSE_EXCEPTION;
				} finally {

					// Pacing subtracts the time this round took from minTime. Example: minTime
					// 5000 and a 1200 ms round gives a 3800 ms sleep; a 6000 ms round gives 0.
					long taskDelta = System.currentTimeMillis() - taskRunTime;

					if (serial > 3) {
						try {
							sleep(minTime - taskDelta < 0 ? 0 : minTime - taskDelta);
						} catch (InterruptedException e) {
						}

					}

					// The status listener is called directly on this worker thread, whereas the
					// location callback may be posted to another looper.
					if (statusListener != null)
						statusListener.onLbsStatusCodeChanged(statusCode);
					// Captures lastLocation now, so a failed round delivers the previous fix, or
					// the initial empty location if no round has succeeded yet.
					final Location update = lastLocation;
					Runnable callback = new Runnable() {
						@Override
						public void run() {
							listener.onLocationChanged(update);
						}
					};
					// With no looper, the listener runs on this worker thread.
					if (looper != null)
						new Handler(looper).post(callback);
					else
						callback.run();

				}
			}

		}

		private static final int IS_NET = 0;
		private static final int IS_CMWAP = 1;
		private static final int IS_CTWAP = 2;
		private static final int IS_UNIWAP = 3;

		/**
		 * Picks a route from the system default proxy, posts the XML request and returns the whole
		 * response body with its line breaks removed. Failures surface as IOException.
		 */
		private String requestLocation(String cipherText) throws IOException {

			String proxyHost = null;
			int proxyPort = 80;
			int apnType = IS_NET;

			// When this class forced Wi-Fi on, waits up to 10 × 600 ms = 6 s, stopping early once
			// a mobile connection is reported.
			if (wifiForceOn && wifiOn) {
                for(int i = 0; i < 10 && !mobileConnected; i++)
                    try {
                        sleep(600L);
                    } catch (InterruptedException e) {
                    }
			}
			
			proxyHost = Proxy.getDefaultHost();
			proxyPort = Proxy.getDefaultPort();

			// An active Wi-Fi network always goes direct. Otherwise, with a mobile network or none
			// active, no proxy means direct, the one listed host means IS_CTWAP, and any other
			// host means IS_CMWAP.
			if (connManager.getActiveNetworkInfo() != null) {
				if (connManager.getActiveNetworkInfo().getType() != ConnectivityManager.TYPE_WIFI) {
					if (proxyHost == null)
						apnType = IS_NET;
					else if ("10.0.0.200".equals(proxyHost))
						apnType = IS_CTWAP;
					else
						apnType = IS_CMWAP;
				} else
					apnType = IS_NET;
			} else {
				if (proxyHost == null)
					apnType = IS_NET;
				else if ("10.0.0.200".equals(proxyHost))
					apnType = IS_CTWAP;
				else
					apnType = IS_CMWAP;
			}

			final String serverName = "geo-service.example";
			final String servicePath = "/api/lbs/location_service.php";

			URL url = null;
			HttpURLConnection conn = null;

			// IS_CTWAP sends through a java.net HTTP proxy, while IS_CMWAP and IS_UNIWAP connect
			// to the proxy host itself and name the real server in the X-Online-Host header.
			switch (apnType) {
			case IS_NET:
				url = new URL("http", serverName, servicePath);
				conn = (HttpURLConnection) url.openConnection();
				break;
			case IS_CTWAP:
				url = new URL("http", serverName, servicePath);
				java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new InetSocketAddress(proxyHost, proxyPort));
				conn = (HttpURLConnection) url.openConnection(proxy);
				break;
			case IS_UNIWAP:
			case IS_CMWAP:
				url = new URL("http", proxyHost, proxyPort, servicePath);
				conn = (HttpURLConnection) url.openConnection();
				conn.addRequestProperty("X-Online-Host", serverName);
				break;
			}

			try {
				// A read that exceeds 5 s throws a SocketTimeoutException, which run reports as
				// CLIENT_NETWORK_UNREACHABLE.
				conn.setReadTimeout(5000);
				conn.setRequestProperty("Connection", "close");
				conn.setDoOutput(true);
				conn.setDoInput(true);

				OutputStream out = conn.getOutputStream();
				StringBuffer buffer = new StringBuffer();

				// The body is one location element holding the API key (empty when null), the
				// device model and a locate child whose hex attribute carries the encrypted
				// payload.
				buffer.append("<location ver='3.0' key='").append(apiKey != null ? apiKey : "").append("' os='")
						.append(Build.MODEL).append("'>").append("<locate hex='").append(cipherText)
						.append("'/></location>");

				out.write(buffer.toString().getBytes());
				out.flush();

				// The reply is decoded as UTF-8; readLine drops line breaks, so a multi-line XML
				// reply is joined into one string.
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"), 8192);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				return sb.toString();
			} finally {
				// Disconnecting in finally releases the connection on both success and exception.
				if (conn != null)
					conn.disconnect();
			}

		}

	}

	/**
	 * Fetches system services, seeds the cell lists through gainCells before subscribing to
	 * cell-location and service-state changes, and registers the connectivity receiver. destroy
	 * undoes the subscription and the receiver.
	 */
	private LbsManager(Context context) {
		this.context = context;
		connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
			gainCells(telephonyManager);

		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SERVICE_STATE);

		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Each provider is registered only if it is enabled now and not already registered; the flags
	 * prevent duplicate registrations.
	 */
	void startGps() {
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (!gpsLocationOn) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, gpsLocationListener);
				gpsLocationOn = true;
			}
		}

		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			if (!networkLocationOn) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f,
						networkLocationListener);
				networkLocationOn = true;
			}
		}
	}

	void stopGps() {
		if (gpsLocationOn) {
			locationManager.removeUpdates(gpsLocationListener);
			gpsLocationOn = false;
		}

		if (networkLocationOn) {
			locationManager.removeUpdates(networkLocationListener);
			networkLocationOn = false;
		}
	}

	void setLbsStatusListener(LbsStatusListener listener) {
		statusListener = listener;
	}

	/**
	 * Lazily creates the singleton; on later calls the context and key arguments are ignored until
	 * destroy clears the instance.
	 */
	static LbsManager getInstance(Context context, String lbsKey) {
		if (lbsManager == null) {
			apiKey = lbsKey;

			lbsManager = new LbsManager(context);
		}

		return lbsManager;
	}

	/**
	 * Clamps minTime to at least 10 ms and minDistance to at least 0, starts the location
	 * providers, then starts one worker per listener. It returns false when the listener already
	 * has a worker, whose original parameters are kept.
	 */
	boolean requestLbsLocationUpdates(long minTime, float minDistance, LocationListener listener, Looper looper) {

		if (listener == null)
			throw new IllegalArgumentException("Listener==null.");

		if (minTime < 10)
			minTime = 10;
		if (minDistance < 0)
			minDistance = 0;

		startGps();

		LbsTimerTask timerTask = null;
		// The check and the insert share one lock, so two calls with the same listener cannot
		// start two threads.
		synchronized (lbsTasks) {
			timerTask = lbsTasks.get(listener);

			if (timerTask == null) {
				timerTask = new LbsTimerTask(minTime, minDistance, listener, looper);
				timerTask.start();
				lbsTasks.put(listener, timerTask);
			} else
				return false;
		}

		return true;

	}

	boolean requestLbsLocationUpdates(long minTime, float minDistance, LocationListener listener) {
		// The default delivers location callbacks on the main looper.
		return requestLbsLocationUpdates(minTime, minDistance, listener, Looper.getMainLooper());
	}

	/**
	 * Removes the worker and stops the location providers once no workers remain. It returns false
	 * for an unknown listener. A cancelled worker may still deliver one more callback while it
	 * finishes its current round.
	 */
	boolean removeLbsUpdates(LocationListener listener) {

		synchronized (lbsTasks) {
			LbsTimerTask timerTask = lbsTasks.remove(listener);
			if (lbsTasks.isEmpty())
				stopGps();

			if (timerTask != null) {
				timerTask.cancel();
			} else
				return false;
		}

		return true;
	}

	private String debugText;

	private boolean debug = false; // 是否显示调试信息

	/**
	 * Called from worker threads: refreshes phone and Wi-Fi data, renders debug text when enabled,
	 * then encodes and stores the payload.
	 */
	String requestLbsCipherText() {
		long startTime = System.currentTimeMillis();

		buildLbsCipherText();

		if (debug)
			debugText = debugRender(startTime);

		lastLbsCipherText = organizeLbsHexData(startTime);

		return lastLbsCipherText;
	}

	String getDebugText() {
		return debugText;
	}

	/**
	 * Cancels every worker, stops location updates, clears the cells, stops phone listening, turns
	 * off Wi-Fi if this class enabled it, unregisters the receiver and clears the singleton so the
	 * next getInstance builds a new one.
	 */
	void destroy() {
		synchronized (lbsTasks) {
			for (LbsTimerTask timerTask : lbsTasks.values())
				timerTask.cancel();
			lbsTasks.clear();
		}
		stopGps();
		resetCell();
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

		if (wifiOn) {
			wifiManager.setWifiEnabled(false);
			wifiOn = false;
		}

		context.unregisterReceiver(connectivityReceiver);

		lbsManager = null;
	}

	private void buildLbsCipherText() {
		updateTelephoneInfo();
		wifis.clear();

		wifiOn = false;
        // wifiOn becomes true only when forcing is on and Wi-Fi is currently disabled, meaning
        // this call is the one switching it on.
        if (wifiForceOn) {
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
                wifiOn = true;
            }
        }

		try {
            if(wifiForceOn) {
                if(wifiOn) {
                    wifiManager.setWifiEnabled(true);
                    refreshWifiResult();
                    
                } else{
                    wifiManager.startScan();
                    refreshWifiResult();
                }
            } else{
                // Without forcing, Wi-Fi data is gathered only if the radio is already enabled;
                // otherwise wifis stays empty and the Wi-Fi section is left out of the payload.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    wifiManager.startScan();
                    refreshWifiResult();
                }
            }
		} finally {
			// After forcing Wi-Fi on, waits 1 s and switches it off again; wifiOn stays true so
			// requestLocation and destroy still see it.
			if (wifiForceOn && wifiOn) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				wifiManager.setWifiEnabled(false);
			}
		}

		
	}

	/**
	 * Copies whatever scan results are currently available into wifis as BSSID, SSID and signal
	 * level; startScan is asynchronous, so these may come from an earlier scan. Any exception
	 * leaves the list partly filled.
	 */
	private void refreshWifiResult() {
		try {
			if (wifiManager.getScanResults() != null) {
				Vector<ScanResult> scanResults = new Vector<ScanResult>();
				scanResults.addAll(wifiManager.getScanResults());

				Iterator<ScanResult> scanResultIterator = scanResults.iterator();
				while (scanResultIterator.hasNext()) {
					ScanResult scanResult = scanResultIterator.next();
					Wifi wifiNext = new Wifi();
					wifiNext.mac = scanResult.BSSID;
					wifiNext.ssid = scanResult.SSID;
					wifiNext.rssi = scanResult.level;
					wifis.add(wifiNext);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies each non-null telephony value and keeps the previous one when the manager returns
	 * null; the model is set only once.
	 */
	private void updateTelephoneInfo() {

		if (phone.model == null)
			phone.model = Build.MODEL;

		if (telephonyManager.getDeviceId() != null)
			phone.deviceId = telephonyManager.getDeviceId();

		if (telephonyManager.getDeviceSoftwareVersion() != null)
			phone.deviceSoftwareVersion = LBS_VERSION;

		if (telephonyManager.getLine1Number() != null)
			phone.line1Number = telephonyManager.getLine1Number();

		if (telephonyManager.getNetworkCountryIso() != null)
			phone.networkCountryIso = telephonyManager.getNetworkCountryIso();

		if (telephonyManager.getNetworkOperator() != null)
			phone.networkOperator = telephonyManager.getNetworkOperator();

		if (telephonyManager.getNetworkOperatorName() != null)
			phone.networkOperatorName = telephonyManager.getNetworkOperatorName();

		// An unknown network type keeps the previously stored type.
		if (telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN)
			phone.networkType = telephonyManager.getNetworkType();

		if (telephonyManager.getSimCountryIso() != null)
			phone.simCountryIso = telephonyManager.getSimCountryIso();

		if (telephonyManager.getSimOperator() != null)
			phone.simOperator = telephonyManager.getSimOperator();

		if (telephonyManager.getSimOperatorName() != null)
			phone.simOperatorName = telephonyManager.getSimOperatorName();

		if (telephonyManager.getSimSerialNumber() != null)
			phone.simSerialNumber = telephonyManager.getSimSerialNumber();

		if (telephonyManager.getSubscriberId() != null)
			phone.subscriberId = telephonyManager.getSubscriberId();

		phone.isNetworkRoaming = telephonyManager.isNetworkRoaming();

	}

	/**
	 * Builds a readable dump of the same inputs for getDebugText. A cached fix is shown only when
	 * its lat and lon are both below 100000.0, the same test the JSON and binary builders use.
	 */
	private String debugRender(long currentTime) {
		StringBuffer lbsData = new StringBuffer();
		lbsData.append("TESTING: No." + serial + " GET Location.\n");
		lbsData.append("phone model: " + phone.model + "\n");
		lbsData.append("network type = " + telephonyManager.getNetworkType() + "\n");

		List<String> providers = locationManager.getProviders(true);
		Iterator<String> providerIterator = providers.iterator();
		lbsData.append("avaible providers =");

		while (providerIterator.hasNext())
			lbsData.append(providerIterator.next().toString() + "; ");
		lbsData.append("\n");
		if (lastKnownGpsLocation.lat < 100000.0 && lastKnownGpsLocation.lon < 100000.0)
			lbsData.append("lastKnownGpsLocation: " + lastKnownGpsLocation.toString(currentTime));
		if (lastKnownNetworkLocation.lat < 100000.0 && lastKnownNetworkLocation.lon < 100000.0)
			lbsData.append("lastKnownNetworkLocation: " + lastKnownNetworkLocation.toString(currentTime));

		if (phoneType == CELL_LOCATION_TYPE_GSM) {
			lbsData.append("phoneType=GSM; ");
			lbsData.append("Size=" + gsmCells.size() + "\n");
			for (GsmCell g : gsmCells) {
				lbsData.append(g.toString(currentTime));
			}

		} else if (phoneType == CELL_LOCATION_TYPE_CDMA) {
			lbsData.append("phoneType=CDMA; ");
			lbsData.append("Size=" + cdmaCells.size() + "\n");
			for (CdmaCell c : cdmaCells) {
				lbsData.append(c.toString(currentTime));
			}
		}

		Iterator<Wifi> wifiIterator = wifis.iterator();
		lbsData.append("wifi scan time:" + currentTime + "; " + "size=" + wifis.size() + "\n");
		while (wifiIterator.hasNext()) {
			Wifi wifiNextOne = wifiIterator.next();
			lbsData.append(wifiNextOne.toString());
		}
		lbsData.append("\n");

		List<NeighboringCellInfo> neighborCellInfos = telephonyManager.getNeighboringCellInfo();
		Iterator<NeighboringCellInfo> neighboringCellInfoIterator = neighborCellInfos.iterator();
		lbsData.append("NeighboringCell scan time:" + currentTime + "; " + "size=" + neighborCellInfos.size() + "\n");
		while (neighboringCellInfoIterator.hasNext()) {
			NeighboringCellInfo neighborCellInfo = neighboringCellInfoIterator.next();
			lbsData.append("neighbor cell id: " + neighborCellInfo.getCid() + "\n");
		}

		return lbsData.toString();
	}

	@SuppressWarnings("unchecked")
	private String organizeLbsJsonData(long currentTime) {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("version", "1.0");
			jsonObject.put("serial", serial);

			JSONObject client = new JSONObject();
			client.put("platform", "android");
			client.put("sdk", Build.VERSION.SDK);
			jsonObject.put("client", client);

			jsonObject.put("device", phone.jsonDevice());
			jsonObject.put("network", phone.jsonNetwork());

			int gsmSize = gsmCells.size();
			JSONArray gsms = new JSONArray();
			if (gsmSize > 0 && gsmSize < 255) {
				// Iterates over a cloned snapshot so cell callbacks that rebuild the list cannot
				// disturb the loop.
				Vector<GsmCell> gsmCellsT = (Vector<GsmCell>) gsmCells.clone();
				Iterator<GsmCell> gsmIterator = gsmCellsT.iterator();

				while (gsmIterator.hasNext()) {
					gsms.put(gsmIterator.next().json(currentTime));
				}
			}
			jsonObject.put("gsms", gsms);

			int cdmaSize = cdmaCells.size();
			if (cdmaSize > 0 && cdmaSize < 255) {
				Vector<CdmaCell> cdmaCellsT = (Vector<CdmaCell>) cdmaCells.clone();
				Iterator<CdmaCell> cdmaIterator = cdmaCellsT.iterator();

				JSONArray cdmas = new JSONArray();
				while (cdmaIterator.hasNext()) {
					cdmas.put(cdmaIterator.next().json(currentTime));
				}

				jsonObject.put("cdmas", cdmas);
			}

			int wifiSize = wifis.size();
			if (wifiSize > 0 && wifiSize < 255) {
				Vector<Wifi> wifisT = (Vector<Wifi>) wifis.clone();
				Iterator<Wifi> wifisIterator = wifisT.iterator();

				JSONArray wifiJson = new JSONArray();
				while (wifisIterator.hasNext()) {
					wifiJson.put(wifisIterator.next().json());
				}

				jsonObject.put("wifis", wifiJson);
			}

			jsonObject.put("locations", organizeCarrierLocationJsonData(currentTime));

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return jsonObject.toString();
	}

	/**
	 * Adds a lastgps and/or lastnetwork entry for each cached fix that passes the below-100000.0
	 * test; the result may be an empty array.
	 */
	private JSONArray organizeCarrierLocationJsonData(long currentTime) throws JSONException {
		JSONArray jsonArray = new JSONArray();

		if (lastKnownGpsLocation.lat < 100000.0 && lastKnownGpsLocation.lon < 100000.0) {
			JSONObject gps = new JSONObject();

			gps.put("type", "lastgps");
			gps.put("location", lastKnownGpsLocation.json(currentTime));

			jsonArray.put(gps);
		}

		if (lastKnownNetworkLocation.lat < 100000.0 && lastKnownNetworkLocation.lon < 100000.0) {
			JSONObject network = new JSONObject();

			network.put("type", "lastnetwork");
			network.put("location", lastKnownNetworkLocation.json(currentTime));

			jsonArray.put(network);
		}
		return jsonArray;
	}

	@SuppressWarnings("unchecked")
	private String organizeLbsHexData(long startTime) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		baos.write(3);

		// Incremented before writing, so the first payload carries 1. Only the low 16 bits are
		// written, e.g. serial 300 becomes 0x01 0x2C.
		serial++;
		baos.write((byte) ((serial >> 8) & 0xff));
		baos.write((byte) (serial & 0xff));

		baos.write(8);
		baos.write(201);
		baos.write(0);

		phone.writeDeviceInfo(baos);
		phone.writeNetworkInfo(baos);

		int gsmSize = gsmCells.size();
		// A section is written only for 1 to 254 entries, so its count fits in one byte; larger
		// lists are left out entirely.
		if (gsmSize > 0 && gsmSize < 255) {

			baos.write(1);
			baos.write((byte) (gsmSize & 0xff));
			Vector<GsmCell> gsmCellsT = (Vector<GsmCell>) gsmCells.clone();
			Iterator<GsmCell> gsmIterator = gsmCellsT.iterator();
			while (gsmIterator.hasNext()) {
				GsmCell gsmNext = gsmIterator.next();
				gsmNext.write(baos, startTime);
			}
		}

		int cdmaSize = cdmaCells.size();
		if (cdmaSize > 0 && cdmaSize < 255) {
			baos.write(2);
			baos.write((byte) (cdmaSize & 0xff));
			Vector<CdmaCell> cdmaCellsT = (Vector<CdmaCell>) cdmaCells.clone();
			Iterator<CdmaCell> cdmaIterator = cdmaCellsT.iterator();
			while (cdmaIterator.hasNext()) {
				CdmaCell cdmaNext = cdmaIterator.next();
				cdmaNext.write(baos, startTime);
			}
		}

		int wifiSize = wifis.size();
		if (wifiSize > 0 && wifiSize < 255) {
			baos.write(3);
			baos.write((byte) (wifiSize & 0xff));
			Vector<Wifi> wifisT = (Vector<Wifi>) wifis.clone();
			Iterator<Wifi> wifisIterator = wifisT.iterator();
			while (wifisIterator.hasNext()) {
				Wifi wifiNext = wifisIterator.next();
				wifiNext.write(baos);
			}
		}

		organizeCarrierLocationHexData(baos, startTime);

		// Zero-pads to a multiple of 16 bytes before block encryption. Example: 37 bytes gives mod
		// 5, so 11 zeros are added for 48; a length already on a multiple of 16 gets no padding.
		int mod = baos.size() % 16;

		if (mod != 0)
			for (int ii = 0; ii < 16 - mod; ii++) {
				baos.write((byte) 0x00);
			}

		byte[] b = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException e) {
		}

		// The padded bytes are encrypted by AESEncrypt with the literal key string, then turned
		// into hex text for the request's hex attribute.
		return AESEncrypt.byte2HexString(AESEncrypt.encrypt(b, "AES_KEY_16_BYTES"));
	}

	/**
	 * Each cached fix that passes the coordinate test is written as tag 6 followed by 1 for GPS or
	 * 2 for network, then the fix's own bytes.
	 */
	private void organizeCarrierLocationHexData(ByteArrayOutputStream baos, long currentTime) {
		if (lastKnownGpsLocation.lat < 100000.0 && lastKnownGpsLocation.lon < 100000.0) {
			baos.write(6);
			baos.write(1);
			lastKnownGpsLocation.write(baos, currentTime);
		}

		if (lastKnownNetworkLocation.lat < 100000.0 && lastKnownNetworkLocation.lon < 100000.0) {
			baos.write(6);
			baos.write(2);
			lastKnownNetworkLocation.write(baos, currentTime);
		}
	}

	private void resetCell() {
		gsmCells.clear();
		cdmaCells.clear();
	}

	/**
	 * Returns the shared field itself, so the result is the last successful server fix or the
	 * initial empty one.
	 */
	Location getLastKnownLocation() {
		return lastLocation;
	}

	/**
	 * Seeds the lists once at construction from the current cell location; without a network
	 * operator nothing is added. Unlike the callback, GSM cells are added without dedupe or
	 * sorting, and any exception is swallowed.
	 */
	private void gainCells(TelephonyManager tmger) {

		try {
			String operator = tmger.getNetworkOperator();
			if (operator == null || operator.equals(""))
				return;

			CellLocation location = tmger.getCellLocation();
			if (location == null) {
				return;
			}

			if (location instanceof GsmCellLocation) {

				GsmCellLocation gsmCellLocation = (GsmCellLocation) location;

				GsmCell gsmCell = new GsmCell();
				gsmCell.lac = gsmCellLocation.getLac();
				gsmCell.cid = gsmCellLocation.getCid();
				gsmCell.time = System.currentTimeMillis();

				if (gsmCell.lac != -1 && gsmCell.cid != -1) {
					gsmCells.add(0, gsmCell);
					/* 此处不剔重检测 */
				}

			} else {

				Class<?> cdmaClass = Class.forName("android.telephony.cdma.CdmaCellLocation");
				if (cdmaClass == null)
					return;

				CdmaCellLocationProxy cdma = new CdmaCellLocationProxy(location);
				CdmaCell cdmaCell = new CdmaCell();
				// CDMA values go through the same negative-id, coordinate-bound and -1 filtering
				// as onCellLocationChanged.
				cdmaCell.networkId = cdma.getNetworkId() < 0 ? cdmaCell.networkId : cdma.getNetworkId();
				cdmaCell.stationId = cdma.getBaseStationId() < 0 ? cdmaCell.stationId : cdma.getBaseStationId();
				cdmaCell.systemId = cdma.getSystemId() < 0 ? cdmaCell.systemId : cdma.getSystemId();
				cdmaCell.time = System.currentTimeMillis();

				int lat = cdma.getBaseStationLatitude();
				int lon = cdma.getBaseStationLongitude();
				if (lat < 2147473647 && lon < 2147473647) {
					cdmaCell.lat = lat;
					cdmaCell.lon = lon;
				}

				if (cdmaCell.stationId == -1 || cdmaCell.networkId == -1 || cdmaCell.systemId == -1) {
					return;
				} else {
					cdmaCells.add(0, cdmaCell);
				}
			}
		} catch (Exception e) {
		}
	}
}
