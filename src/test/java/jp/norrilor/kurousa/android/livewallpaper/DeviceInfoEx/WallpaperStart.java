/*
 * Test helpers that play the host's part: show sets up storage stats, a sticky battery state and
 * two sensors, then starts and shows the engine on a 1080 × 1920 surface. sense and idle feed
 * readings and advance time. renderer reaches the engine's renderer by reflection. show must run
 * before sense, because it sets the shared sensor fields. The start test writes the resulting
 * picture as a PNG.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start example: does the host's part and writes the wallpaper's picture to
 * target/wallpaper.png. Run it with: mvn -q test -Dtest=WallpaperStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperStart {
	/**
	 * Static so that sense, called from other test classes, reaches the sensor manager that show
	 * last set up.
	 */
	static ShadowSensorManager sensors;
	static Sensor accelerometer, magnetic;

	/**
	 * Creates the service and its engine, gives it a 1080 × 1920 surface, storage, a battery state
	 * and one reading from each sensor, shows it and lets the main looper run for a second.
	 */
	static WallpaperService.Engine show() {
		// Path, block count, free blocks and available blocks: 400,000 of 1,000,000 blocks are
		// free on internal storage.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 400000);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2000000, 1500000, 1500000);
		DeviceInfoExWallpaperService service = Robolectric.setupService(DeviceInfoExWallpaperService.class);
		// Sticky, so the battery receiver registered when the wallpaper is shown receives this
		// state at once.
		service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
				.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 305));
		// Sensors are added before the engine exists, so it finds both when it registers its
		// listeners.
		sensors = shadowOf((SensorManager) service.getSystemService(SensorManager.class));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);

		// The host's order: create, surface created, then surface changed, which creates the
		// renderer's bitmap, then visible.
		WallpaperService.Engine engine = service.onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 1080, 1920);
		engine.onVisibilityChanged(true);
		// Readings are sent after the engine becomes visible, because only then are its listeners
		// registered.
		sense(accelerometer, 0.5f, 1.5f, 9.6f);
		sense(magnetic, -20f, 0f, -40f);
		idle(1);
		return engine;
	}

	static void sense(Sensor sensor, float... values) {
		// Delivered to every listener registered with this sensor manager.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	static void idle(int seconds) {
		// Moves the main looper's clock on, running every frame and message posted in that time,
		// about 30 frames a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static DeviceInfoExRenderer renderer(WallpaperService.Engine engine) throws Exception {
		// getDeclaredField searches only the engine's own class, so the field must be declared
		// there under the name "renderer".
		Field field = engine.getClass().getDeclaredField("renderer");
		field.setAccessible(true);
		return (DeviceInfoExRenderer) field.get(engine);
	}

	@Test
	public void start() throws Exception {
		Bitmap picture = renderer(show()).mBitmap;
		// FileOutputStream fails if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/wallpaper.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
