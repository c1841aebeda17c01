/*
 * Keeps a volatile snapshot of the active network's state, transport and cellular generation,
 * refreshed by a connectivity callback and read by NetworkExtractor. init must run with the
 * Application before getInstance is called, and later init calls keep the first instance. Each
 * refresh queries the active network again instead of using the callback's arguments. Cellular
 * links are mapped to a generation from metering and bandwidth on API 29 and newer, or from the
 * telephony network type on older releases.
 */
package io.valvadex.android.agent.instrumentation.network;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.telephony.TelephonyManager;

public class NetworkMeasure {
	private static NetworkMeasure INSTANCE;
	private final ConnectivityManager cm;
	private final TelephonyManager tm;
	private volatile NetworkInfo currentInfo;

	private NetworkMeasure(Application app) {
		Context ctx = app.getApplicationContext();
		this.cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		// Resolved before the callback is registered, so getCurrentInfo has a snapshot as soon as
		// construction finishes.
		this.currentInfo = resolveNetworkInfo();

		// Only networks with internet capability trigger the callback.
		NetworkRequest req = new NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.build();

		cm.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
			@Override
			public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
				currentInfo = resolveNetworkInfo();
			}

			@Override
			public void onLost(Network network) {
				// Another network may already be active, for example cellular when Wi-Fi is lost,
				// so the active network is read again.
				currentInfo = resolveNetworkInfo();
			}
		});
	}

	/**
	 * Synchronized so that concurrent first calls create one instance and register one callback.
	 */
	public static synchronized void init(Application app) {
		if (INSTANCE == null) INSTANCE = new NetworkMeasure(app);
	}

	public static NetworkMeasure getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("NetworkMeasure not initialized");
		}
		return INSTANCE;
	}

	public NetworkInfo getCurrentInfo() {
		return currentInfo;
	}

	private NetworkInfo resolveNetworkInfo() {
		Network active = cm.getActiveNetwork();
		if (active == null) {
			return new NetworkInfo("OFFLINE", "UNKNOWN", "");
		}

		NetworkCapabilities caps = cm.getNetworkCapabilities(active);
		// A missing capabilities object or one without internet gives the same OFFLINE, UNKNOWN,
		// empty-subtype result as having no active network.
		if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
			return new NetworkInfo("OFFLINE", "UNKNOWN", "");
		}

		String state = "ONLINE";
		String type;
		// Checked in this order, so a network that reports both Wi-Fi and cellular transports is
		// recorded as WIFI.
		if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "WIFI";
		else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "CELLULAR";
		else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ETHERNET";
		else type = "UNKNOWN";

		String subType = "";
		if ("CELLULAR".equals(type)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				subType = getNetworkSubtypeFromCapabilities(caps);
			} else {
				try {
					switch (tm.getNetworkType()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
							subType = "2G";
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS:
						case TelephonyManager.NETWORK_TYPE_HSDPA:
						case TelephonyManager.NETWORK_TYPE_HSUPA:
						case TelephonyManager.NETWORK_TYPE_HSPA:
							subType = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:
							subType = "4G";
							break;
						case TelephonyManager.NETWORK_TYPE_NR:
							subType = "5G";
							break;
						default:
							subType = "UNKNOWN";
					}
				} catch (SecurityException ignored) {
					// A SecurityException from the telephony call sets NO_PERMISSION, so the
					// refresh still returns a snapshot.
					subType = "NO_PERMISSION";
				}
			}
		}

		return new NetworkInfo(state, type, subType);
	}

	private String getNetworkSubtypeFromCapabilities(NetworkCapabilities caps) {
		if (caps == null) return "UNKNOWN";

		// On API 31 and newer, an unmetered cellular link is reported as 5G before bandwidth is
		// looked at.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
			caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
			return "5G";
		}

		int downSpeed = caps.getLinkDownstreamBandwidthKbps();
		// Example: an estimate of 5000 Kbps passes this check, fails the 200 test, is below 10000
		// and returns 3G; zero or negative estimates return UNKNOWN.
		if (downSpeed <= 0) return "UNKNOWN";

		if (downSpeed < 200) return "2G";       // < 200 Kbps
		if (downSpeed < 10000) return "3G";     // < 10 Mbps
		if (downSpeed < 100000) return "4G";    // < 100 Mbps
		return "5G";                            // >= 100 Mbps
	}


	public static class NetworkInfo {
		public final String state;
		public final String type;
		public final String subType;

		public NetworkInfo(String state, String type, String subType) {
			this.state = state;
			this.type = type;
			this.subType = subType;
		}
	}
}
