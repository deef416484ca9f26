/*
 * Turns the settings and device readings into one wallpaper picture. onChangePreference keeps the
 * settings and lays out nine DrawFrame panels, and onSurfaceChanged creates the bitmap. Nothing is
 * drawn until both have run. Each onDrawFrame repaints the whole bitmap and uploads it with the GL
 * state set in onSurfaceCreated. Panel text is cached in mLines and reread per panel when its time
 * in mNextRefresh comes. Resetting those times to 0 forces every panel to be reread on the next
 * frame. In arrangement 2, touches move a panel and store where it ends.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the picture into a bitmap with a Canvas: the background with its sweeping line, then each
 * visible panel. The bitmap is uploaded as one texture and drawn as a full-screen quad through
 * GLES10's static methods. Panel space runs from -8 to +8 grid units in x and from -17 to +17 in y,
 * y upward; a panel's (fx, fy) is its top-left corner.
 */
public class DeviceInfoExRenderer implements GLSurfaceView.Renderer {
	static final float GRID_X = 0.011875f;
	static final float GRID_Y = 0.009117647f;
	/**
	 * Half the panel space's width and height. drawPanel and onTouchEvent convert between pixels
	 * and panel space by the bitmap size divided by twice these.
	 */
	private static final float HALF_W = GRID_X * 8, HALF_H = GRID_Y * 17;

	// The panels in this order, their sizes in grid units and the keys of their stored positions.
	static final int DEVICE_INFO = 0, DATE_TIME = 1, CPU = 2, RAM = 3, STORAGE = 4, SDCARD = 5,
			BATTERY = 6, TILT = 7, COMPASS = 8;
	/**
	 * The order must match the index constants. The constructor appends "X" and "Y", giving keys
	 * such as "BatteryFrameX".
	 */
	private static final String[] KEYS = { "DeviceInfoFrame", "DateTimeFrame", "CPUUsageFrame",
			"RAMUsageFrame", "StorageUsageFrame", "SDCardUsageFrame", "BatteryFrame", "TiltFrame", "CompassFrame" };
	/**
	 * Multiplied by GRID_X and GRID_Y in onChangePreference, so the battery panel is 6 by 6 grid
	 * units.
	 */
	private static final int[] WIDTHS = { 9, 9, 9, 9, 9, 9, 6, 6, 6 };
	private static final int[] HEIGHTS = { 5, 7, 6, 3, 3, 3, 6, 5, 5 };

	// Indexed by the background colour setting: black, navy, dark green, dark red, grey.
	private static final int[] BACK_COLORS = { 0x000000, 0x000080, 0x006400, 0x8B0000, 0x808080 };
	// Indexed by BatteryManager's status, health and plug constants.
	private static final String[] STATUS = { "Unknown", "Unknown", "Charging", "Discharging", "Not charging", "Full" };
	/**
	 * Read only through word, which turns an out-of-range index into "Unknown".
	 */
	private static final String[] HEALTH = { "Unknown", "Unknown", "Good", "Overheat", "Dead", "Over voltage",
			"Failure", "Cold" };
	private static final String[] PLUGGED = { "Battery", "AC", "USB", "Unknown", "Wireless" };
	private static final String[] DIRECTIONS = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
	private static final String UNAVAILABLE = "unavailable";

	public SharedPreferences mPrefs;
	/**
	 * mLines[i] is null until panel i is first read. It is drawn again unchanged on every frame
	 * until its next reread.
	 */
	final DrawFrame[] mFrames = new DrawFrame[9];
	final String[][] mLines = new String[9][];
	Bitmap mBitmap;
	private Canvas mCanvas;
	private final SystemInfo mSystemInfo;
	private SettingInfo mSetting;
	/**
	 * The uptime in milliseconds at which panel i is next reread. 0 means on the next frame.
	 */
	private final long[] mNextRefresh = new long[9];
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int[] mTexture = new int[1];
	/**
	 * Home-screen offset from OffsetsChanged, used only to find the blank page.
	 */
	private float mXOffset;
	/**
	 * Top of the sweep line in bitmap pixels, kept within [0, height) by the modulo in draw.
	 */
	private float mSweepY;
	/**
	 * Finger position minus the grabbed panel's corner, so the corner keeps that distance while
	 * dragging.
	 */
	private float mGrabX, mGrabY;

	public DeviceInfoExRenderer(Resources res, SystemInfo systemInfo) {
		mSystemInfo = systemInfo;
		for (int i = 0; i < mFrames.length; i++) {
			mFrames[i] = new DrawFrame();
			mFrames[i].msPrefKeyX = KEYS[i] + "X";
			mFrames[i].msPrefKeyY = KEYS[i] + "Y";
		}
	}

	/** Keeps the settings and lays the panels out from their positions and show flags. */
	public void onChangePreference(Resources res, SettingInfo s) {
		mSetting = s;
		// Parallel arrays in panel index order, so one loop can pair them with WIDTHS and HEIGHTS.
		float[] x = { s.mfDeviceInfoX, s.mfDateTimeX, s.mfCPUUsageX, s.mfRAMUsageX, s.mfStorageUsageX,
				s.mfSDCardUsageX, s.mfBatteryX, s.mfTiltX, s.mfCompassX };
		float[] y = { s.mfDeviceInfoY, s.mfDateTimeY, s.mfCPUUsageY, s.mfRAMUsageY, s.mfStorageUsageY,
				s.mfSDCardUsageY, s.mfBatteryY, s.mfTiltY, s.mfCompassY };
		boolean[] show = { s.mbShowDeviceInfo, s.mbShowDateTime, s.mbShowCPUUsage, s.mbShowRAMUsage,
				s.mbShowStorageUsage, s.mbShowSDCardUsage, s.mbShowBattery, s.mbShowTilt, s.mbShowCompass };
		for (int i = 0; i < mFrames.length; i++) {
			mFrames[i].init(x[i], y[i], WIDTHS[i] * GRID_X, HEIGHTS[i] * GRID_Y, show[i]);
		}
		// Makes every panel reread on the next frame, so format changes such as °F or 12-hour time
		// show at once.
		Arrays.fill(mNextRefresh, 0);
	}

	/**
	 * Only the horizontal offset is kept; yOffset is ignored.
	 */
	public void OffsetsChanged(float xOffset, float yOffset) {
		mXOffset = xOffset;
	}

	/**
	 * When the wallpaper is shown, every panel is reread on its first frame. Hiding it changes
	 * nothing here.
	 */
	public void onVisibilityChanged(boolean visible) {
		if (visible) {
			Arrays.fill(mNextRefresh, 0);
		}
	}

	/**
	 * The texture, filters and client arrays set here stay bound, and each onDrawFrame reuses
	 * them.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		GLES10.glGenTextures(1, mTexture, 0);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTexture[0]);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);
		// A full-screen strip; the bitmap's top row is texture row 0.
		GLES10.glVertexPointer(2, GLES10.GL_FLOAT, 0, floats(-1, -1, 1, -1, -1, 1, 1, 1));
		// Vertex (-1, -1), the bottom-left corner, takes texture coordinate (0, 1), the bitmap's
		// bottom row, so the picture is not drawn upside down.
		GLES10.glTexCoordPointer(2, GLES10.GL_FLOAT, 0, floats(0, 1, 1, 1, 0, 0, 1, 0));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// A new bitmap the size of the surface replaces the old one. All panel and touch scaling
		// follows its size.
		GLES10.glViewport(0, 0, width, height);
		if (mBitmap != null) {
			mBitmap.recycle();
		}
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBitmap);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Returns early until onSurfaceChanged and onChangePreference have both run, or after
		// release.
		if (mBitmap == null || mSetting == null) {
			return;
		}
		draw(mCanvas);
		GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);
		GLES10.glBindTexture(GLES10.GL_TEXTURE_2D, mTexture[0]);
		// The whole bitmap is uploaded again every frame, redefining the texture at the bitmap's
		// size.
		GLUtils.texImage2D(GLES10.GL_TEXTURE_2D, 0, mBitmap, 0);
		GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * After this, onDrawFrame returns early until onSurfaceChanged creates a new bitmap.
	 */
	public void release() {
		GLES10.glDeleteTextures(1, mTexture, 0);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	/**
	 * In arrangement 2 without a fixed layout, DOWN picks the first visible panel under the finger,
	 * MOVE drags it, and UP snaps its corner to the grid and stores it.
	 */
	public void onTouchEvent(MotionEvent e, SharedPreferences prefs) {
		// Touches do nothing unless arrangement is 2 and the layout is not fixed.
		if (mBitmap == null || mSetting == null || mSetting.mnArrangement != 2 || mSetting.mbFixLayout) {
			return;
		}
		// Maps pixels to panel space and flips y. On a 1080-pixel width, x = 0 gives -HALF_W, 540
		// gives 0 and 1080 gives +HALF_W; the top row gives +HALF_H.
		float x = e.getX() * 2 * HALF_W / mBitmap.getWidth() - HALF_W;
		float y = HALF_H - e.getY() * 2 * HALF_H / mBitmap.getHeight();
		// On DOWN, the first visible panel hit in index order is selected and the loop stops. On
		// MOVE and UP, every selected panel follows the finger.
		for (DrawFrame f : mFrames) {
			if (e.getAction() == MotionEvent.ACTION_DOWN) {
				if (f.getVisible() && f.CheckArea(x, y)) {
					f.setSelect(true);
					mGrabX = x - f.fx;
					mGrabY = y - f.fy;
					return;
				}
			} else if (f.getSelect()) {
				f.fx = x - mGrabX;
				f.fy = y - mGrabY;
				if (e.getAction() == MotionEvent.ACTION_UP) {
					// Snaps to the nearest grid line, for example -5.41 grid units becomes -5.
					// Positions reached during MOVE are never stored; only UP saves.
					f.fx = Math.round(f.fx / GRID_X) * GRID_X;
					f.fy = Math.round(f.fy / GRID_Y) * GRID_Y;
					f.setSelect(false);
					f.save(prefs);
				}
			}
		}
	}

	private void draw(Canvas c) {
		SettingInfo s = mSetting;
		// The modulo keeps any setting inside the table. Each channel is scaled by k percent, so
		// navy's 128 blue at k = 50 becomes 64.
		int back = BACK_COLORS[s.mnBackColor % BACK_COLORS.length];
		int k = s.mnBackBright;
		c.drawColor(Color.rgb(Color.red(back) * k / 100, Color.green(back) * k / 100, Color.blue(back) * k / 100));
		// The sweeping line: mnSpeed steps of 1/256 of the height per frame.
		mSweepY = (mSweepY + s.mnSpeed * c.getHeight() / 256f) % c.getHeight();
		mPaint.setStyle(Paint.Style.FILL);
		// Text colour at alpha 0x40 (a quarter opacity), drawn as a band 4 pixels tall.
		mPaint.setColor(0x40000000 | s.mnColText);
		c.drawRect(0, mSweepY, c.getWidth(), mSweepY + 4, mPaint);
		// round(xOffset × (n − 1)) is the current page. With n = 3, xOffset 1 gives 2, the last
		// page, so only the background and line are drawn; xOffset 0.5 gives 1, so panels are
		// drawn.
		if (s.mbProvideBlankPage && s.mnPageNum >= 2 && Math.round(mXOffset * (s.mnPageNum - 1)) == s.mnPageNum - 1) {
			return;
		}
		long now = SystemClock.uptimeMillis();
		for (int i = 0; i < mFrames.length; i++) {
			if (!mFrames[i].getVisible()) {
				continue;
			}
			// Device info is reread every frame while SystemInfo.bQuickDraw is false or nothing
			// has been read yet. Because read sets the flag, the text is kept until the flag is
			// cleared. Other panels wait for their time.
			if (i == DEVICE_INFO ? !SystemInfo.bQuickDraw || mLines[i] == null : now >= mNextRefresh[i]) {
				mLines[i] = read(i);
				// Intervals are in seconds, so a CPU interval of 5 means the next read 5000 ms
				// later. Date/time, tilt and compass get 0 and are reread every frame.
				mNextRefresh[i] = now + 1000L * (i == CPU ? s.mnIntervalCPU : i == BATTERY ? s.mnIntervalBattery
						: i >= RAM && i <= SDCARD ? s.mnIntervalMemory : 0);
			}
			drawPanel(c, mFrames[i], mLines[i]);
		}
	}

	/**
	 * Builds panel i's text lines. The default branch is the compass.
	 */
	private String[] read(int i) {
		switch (i) {
		case DEVICE_INFO:
			SystemInfo.bQuickDraw = true;
			return mSystemInfo.getDeviceInfo();
		case DATE_TIME:
			Date date = new Date();
			// For 12-hour time with seconds this gives "hh:mm:ss a", for example "03:07:09 PM".
			// Locale.US fixes the AM/PM words and the digits.
			String time = (mSetting.mbDT12Hour ? "hh:mm" : "HH:mm") + (mSetting.mbDTShowSec ? ":ss" : "")
					+ (mSetting.mbDT12Hour ? " a" : "");
			return new String[] {
					new SimpleDateFormat(mSetting.mbReverseDate ? "dd/MM/yyyy" : "yyyy/MM/dd", Locale.US).format(date),
					new SimpleDateFormat(time, Locale.US).format(date) };
		case CPU:
			int cpu = mSystemInfo.getCpuUsage();
			return new String[] { "CPU", cpu < 0 ? UNAVAILABLE : cpu + " %" };
		case RAM:
			// Used memory is MemTotal minus MemAvailable. A missing MemAvailable entry (-1) shows
			// "unavailable" instead of a wrong difference.
			long total = mSystemInfo.getMemInfo("MemTotal"), available = mSystemInfo.getMemInfo("MemAvailable");
			return new String[] { "RAM " + (available < 0 ? UNAVAILABLE : size(total - available)) + " / " + size(total) };
		case STORAGE:
			return new String[] { "Storage free " + size(DeviceMemoryInfo.getInternalMemoryAvailableSize())
					+ " / " + size(DeviceMemoryInfo.getInternalMemorySize()) };
		case SDCARD:
			return new String[] { "SD card free " + size(DeviceMemoryInfo.getExternalMemoryAvailableSize())
					+ " / " + size(DeviceMemoryInfo.getExternalMemorySize()) };
		case BATTERY:
			// Integer percent, so level 40 of scale 50 gives 80. A reading of 305 gives 30.5 °C,
			// or 30.5 × 9 / 5 + 32 = 86.9 °F.
			float celsius = SystemInfo.temperature / 10f;
			return new String[] { "Battery " + SystemInfo.level * 100 / SystemInfo.scale + " %",
					word(STATUS, SystemInfo.status) + ", " + word(PLUGGED, SystemInfo.plugged),
					"Health " + word(HEALTH, SystemInfo.health), SystemInfo.voltage + " mV",
					mSetting.mnUnitOfTemp == 1 ? String.format(Locale.US, "%.1f °F", celsius * 9 / 5 + 32)
							: String.format(Locale.US, "%.1f °C", celsius) };
		case TILT:
			return new String[] { "Tilt", String.format(Locale.US, "x %.1f  y %.1f  z %.1f", SystemInfo.ax,
					SystemInfo.ay, SystemInfo.az) };
		default:
			int degree = SystemInfo.magnetic_degree;
			// Picks the nearest of eight directions: 90 gives 112 / 45 = 2 (E), 333 gives 355 / 45
			// = 7 (NW), and 340 gives 362 / 45 = 8, which % 8 makes 0 (N).
			return new String[] { "Compass", degree + "° " + DIRECTIONS[(degree + 22) / 45 % 8] };
		}
	}

	private void drawPanel(Canvas c, DrawFrame f, String[] lines) {
		// Pixels per panel unit. A panel with fx = -HALF_W starts at left = 0; top measures down
		// from the flipped y.
		float sx = c.getWidth() / (2 * HALF_W), sy = c.getHeight() / (2 * HALF_H);
		float left = (f.fx + HALF_W) * sx, top = (HALF_H - f.fy) * sy, w = f.fw * sx, h = f.fh * sy;
		mPaint.setColor(0xFF000000 | mSetting.mnColText);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2);
		c.drawRect(left, top, left + w, top + h, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		// One line height each, with half a line above and below, narrowed to fit the widest line.
		float size = h / (lines.length + 1);
		mPaint.setTextSize(size);
		float widest = 0;
		for (String line : lines) {
			widest = Math.max(widest, mPaint.measureText(line));
		}
		// Shrinks the text so the widest line fits in 90% of the panel width, leaving the 5%
		// margin on the left and the rest on the right.
		if (widest > w * 0.9f) {
			size *= w * 0.9f / widest;
			mPaint.setTextSize(size);
		}
		for (int j = 0; j < lines.length; j++) {
			// Baselines use the unshrunk line height, so narrowing the text does not move its
			// lines. Line j sits at j + 1.3 line heights below the top.
			c.drawText(lines[j], left + w * 0.05f, top + h / (lines.length + 1) * (j + 1.3f), mPaint);
		}
	}

	private static String size(long bytes) {
		// Divides by 2^30, so 2147483648 bytes shows "2.00 GB". Any negative value shows
		// "unavailable".
		return bytes < 0 ? UNAVAILABLE : String.format(Locale.US, "%.2f GB", bytes / 1073741824.0);
	}

	private static String word(String[] words, int i) {
		// Guards against negative or newer platform constants that the table does not hold.
		return i >= 0 && i < words.length ? words[i] : "Unknown";
	}

	private static FloatBuffer floats(float... values) {
		// GL reads client arrays outside the Java heap, which needs a direct buffer in native byte
		// order. Resetting the position lets GL start at the first value.
		FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values).position(0);
		return b;
	}
}
