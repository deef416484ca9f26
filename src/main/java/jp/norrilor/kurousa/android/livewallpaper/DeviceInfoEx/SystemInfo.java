package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device readings. The engine writes the static fields from the battery broadcast and the
 * sensors; the instance holds the engine's sensor flags, reads CPU and memory figures from /proc and
 * builds the device info lines.
 */
public class SystemInfo {
	// Battery extras; temperature is in tenths of a degree Celsius.
	public static int level, status, health, scale = 100, plugged, voltage, temperature;
	// Accelerometer and magnetic readings, and the azimuth in whole degrees 0..359.
	public static float ax, ay, az;
	public static float[] tilt_value, mag_value;
	public static int magnetic_degree;
	// 1 while the engine's listener is registered for the sensor.
	public int tilt_enable, magnetic_enable;
	// True while the renderer's device info text is built and kept.
	public static boolean bQuickDraw;
	// Cached while the wallpaper shows, null while hidden.
	public static ConnectivityManager mConnectman;
	public static WifiManager mWifiMan;

	private long mLastBusy, mLastTotal;

	/** CPU usage in % since the previous call, from the first line of /proc/stat; -1 when unreadable. */
	public int getCpuUsage() {
		String line = readLine("/proc/stat", "cpu ");
		if (line == null) {
			return -1;
		}
		String[] f = line.trim().split("\\s+");
		long total = 0;
		for (int i = 1; i < f.length; i++) {
			total += Long.parseLong(f[i]);
		}
		// Fields 4 and 5 are idle and iowait.
		long busy = total - Long.parseLong(f[4]) - Long.parseLong(f[5]);
		long dTotal = total - mLastTotal;
		long dBusy = busy - mLastBusy;
		mLastTotal = total;
		mLastBusy = busy;
		return dTotal <= 0 ? 0 : (int) (dBusy * 100 / dTotal);
	}

	/** The value in bytes of one /proc/meminfo entry, such as "MemTotal"; -1 when unreadable. */
	public long getMemInfo(String name) {
		String line = readLine("/proc/meminfo", name + ":");
		if (line == null) {
			return -1;
		}
		return Long.parseLong(line.replaceAll("\\D", "")) * 1024;
	}

	public String[] getDeviceInfo() {
		NetworkInfo net = mConnectman == null ? null : mConnectman.getActiveNetworkInfo();
		WifiInfo wifi = mWifiMan == null ? null : mWifiMan.getConnectionInfo();
		return new String[] {
				"Model: " + Build.MODEL,
				"Android " + Build.VERSION.RELEASE,
				"Network: " + (net == null ? "none" : net.getTypeName()),
				"Wi-Fi: " + (wifi == null || wifi.getNetworkId() == -1 ? "off" : wifi.getSSID()) };
	}

	private static String readLine(String path, String prefix) {
		try (BufferedReader r = new BufferedReader(new FileReader(path))) {
			for (String line; (line = r.readLine()) != null;) {
				if (line.startsWith(prefix)) {
					return line;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}
}
