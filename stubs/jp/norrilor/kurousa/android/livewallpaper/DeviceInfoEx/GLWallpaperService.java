package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Stand-in for the GLWallpaperService library, which no registry serves. EGL does not run under
 * Robolectric, so there is no GL surface or GL thread: the engine hands its renderer the surface
 * events and, while visible in continuous mode, calls onDrawFrame about 30 times a second on
 * the main looper. It passes no GL10 object, and has only the members the service calls.
 */
public abstract class GLWallpaperService extends WallpaperService {
	public class GLEngine extends Engine {
		private final Handler mHandler = new Handler(Looper.getMainLooper());
		private GLSurfaceView.Renderer mRenderer;
		private int mRenderMode;
		private boolean mVisible;
		private final Runnable mDraw = new Runnable() {
			public void run() {
				mRenderer.onDrawFrame(null);
				schedule();
			}
		};

		public void setRenderer(GLSurfaceView.Renderer renderer) {
			mRenderer = renderer;
		}

		public void setRenderMode(int renderMode) {
			mRenderMode = renderMode;
			schedule();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			mRenderer.onSurfaceCreated(null, null);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			mRenderer.onSurfaceChanged(null, width, height);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			schedule();
		}

		@Override
		public void onDestroy() {
			mVisible = false;
			schedule();
		}

		private void schedule() {
			mHandler.removeCallbacks(mDraw);
			if (mVisible && mRenderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
				mHandler.postDelayed(mDraw, 33);
			}
		}
	}
}
