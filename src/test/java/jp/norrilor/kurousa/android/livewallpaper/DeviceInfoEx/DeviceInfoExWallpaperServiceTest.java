/*
 * Robolectric tests that start the wallpaper through WallpaperStart.show on a 1080 × 1920 surface.
 * Each test then changes preferences, broadcasts, sensor readings, offsets or touches. It lets the
 * main looper run so the engine redraws, then checks the renderer's cached lines in mLines and
 * pixels of mBitmap. The renderer is reached by reflection, and setUp builds a fresh engine for
 * each test.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import static jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx.DeviceInfoExRenderer.*;
import static jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx.WallpaperStart.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.preference.ListPreference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoExWallpaperServiceTest {
	private Application app;
	private SharedPreferences prefs;
	private WallpaperService.Engine engine;
	private DeviceInfoExRenderer renderer;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = app.getSharedPreferences(DeviceInfoExWallpaperService.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		engine = show();
		// The renderer is the object whose mLines, mFrames and mBitmap the tests read.
		renderer = renderer(engine);
	}

	private void set(int key, Object value) {
		// Keys held as string resources are resolved first, so the tests and the settings screen
		// use the same names.
		setKey(app.getString(key), value);
	}

	private void setKey(String key, Object value) {
		SharedPreferences.Editor e = prefs.edit();
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer) e.putInt(key, (Integer) value);
		else if (value instanceof Float) e.putFloat(key, (Float) value);
		else e.putString(key, (String) value);
		// commit writes at once. The one-second idle then lets the engine take up the change and
		// draw about 30 frames with it.
		e.commit();
		idle(1);
	}

	/** The picture's pixel on the middle of a panel's left edge. */
	private int edge(int panel) {
		DrawFrame f = renderer.mFrames[panel];
		// Turns grid units back into pixels on the 1080 × 1920 bitmap, at the panel's vertical
		// middle. For example, fx = 2 GRID_X gives x = (2 + 8) × 1080 / 16 = 675.
		return renderer.mBitmap.getPixel((int) ((f.fx / GRID_X + 8) * 1080 / 16),
				(int) ((17 - (f.fy - f.fh / 2) / GRID_Y) * 1920 / 34));
	}

	private void touch(int action, float x, float y) {
		// Down time and event time are both 0; only the action and position matter to the
		// renderer.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startDrawsBackgroundAndPanels() {
		// The bottom-right corner is expected to be plain black background, and each panel's left
		// edge white, under the default settings.
		assertEquals(0xFF000000, renderer.mBitmap.getPixel(1079, 1919));
		for (int panel = DEVICE_INFO; panel <= COMPASS; panel++) {
			assertEquals(0xFFFFFFFF, edge(panel));
		}
	}

	@Test
	public void batteryPanelFollowsBroadcastUnitAndInterval() {
		assertEquals(40, SystemInfo.level);
		assertEquals(305, SystemInfo.temperature);
		// The figures come from show's sticky broadcast: level 40 of scale 50 gives 80%, and 305
		// tenths gives 30.5 °C.
		assertArrayEquals(new String[] { "Battery 80 %", "Charging, USB", "Health Good", "4100 mV", "30.5 °C" },
				renderer.mLines[BATTERY]);
		set(R.string.preference_key25, "1");
		assertEquals("86.9 °F", renderer.mLines[BATTERY][4]);

		set(R.string.preference_BatteryInterval, "5");
		// SystemInfo.level changes at once, but with a 5-second battery interval the line stays at
		// 80% one second later. It changes only once the 5 seconds since the last read have
		// passed.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10));
		idle(1);
		assertEquals(10, SystemInfo.level);
		assertEquals("Battery 80 %", renderer.mLines[BATTERY][0]);
		idle(4);
		assertEquals("Battery 10 %", renderer.mLines[BATTERY][0]);
	}

	@Test
	public void tiltTakesOnlyThreeValueReadings() {
		sense(accelerometer, 1f, -2f, 3f);
		// A reading with four values must be ignored, so the three-value reading before it stays
		// on screen.
		sense(accelerometer, 7f, 7f, 7f, 7f);
		idle(1);
		assertEquals("x 1.0  y -2.0  z 3.0", renderer.mLines[TILT][1]);
	}

	@Test
	public void compassGivesWholeDegreesAndDirection() {
		// The device lies flat with gravity on z. Each magnetic field below should give the whole
		// degree and direction beside it, including a near-zero x that gives 0° N.
		sense(accelerometer, 0f, 0f, 9.8f);
		float[][] fields = { { -20f, 0f, -40f }, { 10f, 20f, -40f }, { 1e-20f, 20f, -40f } };
		String[] shown = { "90° E", "333° NW", "0° N" };
		for (int i = 0; i < fields.length; i++) {
			sense(magnetic, fields[i]);
			idle(1);
			assertEquals(shown[i], renderer.mLines[COMPASS][1]);
		}
	}

	@Test
	public void deviceInfoIsKeptUntilQuickDrawIsCleared() {
		assertEquals("Model: " + Build.MODEL, renderer.mLines[DEVICE_INFO][0]);
		assertEquals("Wi-Fi: off", renderer.mLines[DEVICE_INFO][3]);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("home");
		shadowOf(wifi).setNetworkId(1);
		shadowOf(SystemInfo.mWifiMan).setConnectionInfo(wifi);
		idle(1);
		// The Wi-Fi change does not show yet, because the device info lines are kept while
		// bQuickDraw is set. Turning that preference off and on again is expected to rebuild them.
		assertEquals("Wi-Fi: off", renderer.mLines[DEVICE_INFO][3]);
		set(R.string.preference_key4, false);
		set(R.string.preference_key4, true);
		assertTrue(renderer.mLines[DEVICE_INFO][3].contains("home"));
	}

	@Test
	public void dateAndTimeFollowTheirOptions() {
		assertTrue(renderer.mLines[DATE_TIME][0].matches("\\d{4}/\\d\\d/\\d\\d"));
		assertTrue(renderer.mLines[DATE_TIME][1].matches("\\d\\d:\\d\\d:\\d\\d"));
		// Switches to 12-hour time without seconds and to day-first dates, which must show on the
		// next reads.
		setKey("DateTime_12Hour_key", true);
		setKey("DateTime_ShowSec_key", false);
		setKey("DateTime_Reverse_key", true);
		assertTrue(renderer.mLines[DATE_TIME][0].matches("\\d\\d/\\d\\d/\\d{4}"));
		assertTrue(renderer.mLines[DATE_TIME][1].matches("\\d\\d:\\d\\d (AM|PM)"));
	}

	@Test
	public void cpuAndRamAreReadFromProc() {
		SystemInfo info = new SystemInfo();
		// The first call only records the previous totals. The second gives the busy share between
		// the two calls, which must fall in 0..100.
		info.getCpuUsage();
		int usage = info.getCpuUsage();
		assertTrue(usage >= 0 && usage <= 100);
		assertTrue(renderer.mLines[CPU][1].matches("\\d+ %"));
		assertTrue(renderer.mLines[RAM][0].matches("RAM \\d+\\.\\d\\d GB / \\d+\\.\\d\\d GB"));
		set(R.string.preference_CPUInterval, "5");
		set(R.string.preference_MemoryInterval, "5");
		String[] cpu = renderer.mLines[CPU], ram = renderer.mLines[RAM];
		idle(3);
		// With 5-second intervals, the same cached arrays remain after 3 seconds and are replaced
		// once 5 seconds have passed.
		assertSame(cpu, renderer.mLines[CPU]);
		assertSame(ram, renderer.mLines[RAM]);
		idle(2);
		assertNotSame(cpu, renderer.mLines[CPU]);
		assertNotSame(ram, renderer.mLines[RAM]);
	}

	@Test
	public void storageShowsUnmountedCardAsUnavailable() {
		// At 4096 bytes a block, show's 1,000,000 blocks make 4,096,000,000 bytes, or 3.81 GB. The
		// 400,000 free blocks make 1.53 GB; the card's 2,000,000 and 1,500,000 blocks make 7.63 GB
		// and 5.72 GB.
		assertEquals("Storage free 1.53 GB / 3.81 GB", renderer.mLines[STORAGE][0]);
		assertEquals("SD card free 5.72 GB / 7.63 GB", renderer.mLines[SDCARD][0]);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		idle(1);
		assertEquals("SD card free unavailable / unavailable", renderer.mLines[SDCARD][0]);
	}

	@Test
	public void settingsChangeRedrawsThePicture() {
		set(R.string.preference_key, "1");
		setKey("duration", 100);
		setKey("colorbar_key", 0xFFFF00);
		set(R.string.preference_key10, false);
		// Expects the navy background unscaled at the corner, yellow panel edges, and background
		// showing where the battery panel was once preference_key10 is off.
		assertEquals(0xFF000080, renderer.mBitmap.getPixel(1079, 1919));
		assertEquals(0xFFFFFF00, edge(DEVICE_INFO));
		assertEquals(0xFF000080, edge(BATTERY));
	}

	@Test
	public void onlyArrangementTwoUsesStoredPositions() {
		setKey("BatteryFrameX", -3 * GRID_X);
		// Outside arrangement 2, the stored X is ignored and the battery panel keeps its position.
		assertEquals(2 * GRID_X, renderer.mFrames[BATTERY].fx, 0);
		set(R.string.preference_key21, "2");
		assertEquals(-3 * GRID_X, renderer.mFrames[BATTERY].fx, 0);
		assertEquals(3 * GRID_Y, renderer.mFrames[BATTERY].fy, 0);
	}

	@Test
	public void dragMovesAPanelOnlyInFreeArrangement() {
		// Only the last attempt (arrangement 2, not fixed) may store a position. Attempt 0 uses
		// arrangement 1, and attempt 1 fixes the layout.
		for (int attempt = 0; attempt < 3; attempt++) {
			set(R.string.preference_key21, attempt == 0 ? "1" : "2");
			set(R.string.preference_key22, attempt == 1);
			touch(MotionEvent.ACTION_DOWN, 877, 960);
			touch(MotionEvent.ACTION_MOVE, 600, 1100);
			// From DOWN to UP the finger goes 500 px left and 300 px down. That moves the corner
			// about 500 × 16 / 1080 = 7.4 grid units left and 300 × 34 / 1920 = 5.3 grid units
			// down before the snap.
			touch(MotionEvent.ACTION_UP, 377, 1260);
			assertEquals(attempt == 2, prefs.contains("BatteryFrameX"));
		}
		assertEquals(-5 * GRID_X, prefs.getFloat("BatteryFrameX", 0), 0);
		assertEquals(-2 * GRID_Y, prefs.getFloat("BatteryFrameY", 0), 0);
		idle(1);
		assertEquals(-5 * GRID_X, renderer.mFrames[BATTERY].fx, 0);
		assertEquals(0xFFFFFFFF, edge(BATTERY));
	}

	@Test
	public void blankPageIsTheLastOfThePageCount() {
		set(R.string.preference_key3, true);
		// With an offset step of 0.5, an offset of 0.5 is a middle page that draws panels. Offset
		// 1 is the last page, which is blank when preference_key3 is on.
		engine.onOffsetsChanged(0.5f, 0, 0.5f, 0, 0, 0);
		idle(1);
		assertEquals(0xFFFFFFFF, edge(BATTERY));
		engine.onOffsetsChanged(1f, 0, 0.5f, 0, 0, 0);
		idle(1);
		assertEquals(0xFF000000, edge(BATTERY));
		engine.onOffsetsChanged(0f, 0, 0f, 0, 0, 0);
		// A zero offset step is expected to count as a single page.
		assertEquals(1, ((DeviceInfoExWallpaperService.DeviceInfoExEffectEngine) engine).mSettingInfo.mnPageNum);
	}

	@Test
	public void showingRegistersOnceAndHidingReleases() {
		engine.onVisibilityChanged(true);
		// While shown, exactly one receiver and one sensor listener must be registered. Hiding or
		// destroying the engine must remove them and clear the cached connectivity manager.
		assertEquals(1, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(1, sensors.getListeners().size());
		assertNotNull(SystemInfo.mConnectman);
		assertNotNull(SystemInfo.mWifiMan);
		engine.onVisibilityChanged(false);
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(0, sensors.getListeners().size());
		assertNull(SystemInfo.mConnectman);
		engine.onVisibilityChanged(true);
		engine.onDestroy();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
		assertEquals(0, sensors.getListeners().size());
	}

	@Test
	public void settingsScreenStoresWhatTheServiceReads() throws Exception {
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		WallpaperInfo info = new WallpaperInfo(app,
				app.getPackageManager().resolveService(intent, PackageManager.GET_META_DATA));
		assertEquals(DeviceInfoExWallpaperSettings.class.getName(), info.getSettingsActivity());

		DeviceInfoExWallpaperSettings screen = Robolectric.setupActivity(DeviceInfoExWallpaperSettings.class);
		((ListPreference) screen.findPreference(app.getString(R.string.preference_key21))).setValue("2");
		((ListPreference) screen.findPreference("colorbar_key")).setValue("16776960");
		assertEquals("2", prefs.getString(app.getString(R.string.preference_key21), null));
		assertEquals(0xFFFF00, prefs.getInt("colorbar_key", 0));
		// Expects "duration" to hold 50 once the screen has opened, although the test never sets
		// it.
		assertEquals(50, prefs.getInt("duration", 0));
		idle(1);
		assertEquals(0xFFFFFF00, edge(BATTERY));
	}
}
