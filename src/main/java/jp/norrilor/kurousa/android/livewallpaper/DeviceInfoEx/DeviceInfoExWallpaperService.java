/*
 * Runs a live wallpaper whose engine collects device readings and hands them, with the user's
 * settings, to a DeviceInfoExRenderer for drawing. Readings go into SystemInfo: battery extras
 * from a broadcast receiver, accelerometer and magnetic-field values that are turned into a
 * compass heading, and the connectivity and Wi-Fi managers. Settings are read into SettingInfo.
 * The constructor builds the renderer and loads every setting at once, and any preference, surface
 * or size change reloads all of them. Showing the wallpaper registers the listeners and hiding it
 * unregisters them, while touches and home-screen offsets go to the renderer.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.List;

public class DeviceInfoExWallpaperService extends GLWallpaperService {
	
    /**
     * Name of the private preference file that each engine opens for its settings.
     */
    public final static String SHARED_PREFS_NAME = "jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx.DeviceInfoExWallpaperSettings";

    private final Handler handler = new Handler();
    @Override
    public WallpaperService.Engine onCreateEngine() {
    	return new DeviceInfoExEffectEngine();
    }

    /**
     * Listens for preference changes itself, so that any edited setting rebuilds mSettingInfo and
     * pushes it to the renderer.
     */
    class DeviceInfoExEffectEngine extends GLEngine implements SharedPreferences.OnSharedPreferenceChangeListener {
    	private DeviceInfoExRenderer renderer;
        private boolean visible;
        /**
         * True while mBroadcastReceiver is registered; it is checked before each register and
         * unregister so that neither call happens twice.
         */
        private boolean bRegistReceiver = false;
        public SystemInfo mSystemInfo = null;
        public SettingInfo mSettingInfo = null;
        /**
         * Non-null only while mSensorListener is registered: it is set when the wallpaper is shown
         * and cleared when it is hidden or destroyed.
         */
        public SensorManager mSensorManager = null;        
        private final Runnable drawer = new Runnable() {
		    public void run() {
		        if (visible) {
		            handler.postDelayed(this, 100);
		        } else {
		            handler.removeCallbacks(this);
		        	handler.postDelayed(this, 1000);	            
		        }
		    }
        };
        /**
         * Copies each battery extra into the static SystemInfo fields. A missing extra falls back
         * to 0, except scale, which falls back to 100.
         */
        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                		SystemInfo.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                		SystemInfo.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                		SystemInfo.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
                		SystemInfo.scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                		SystemInfo.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                		SystemInfo.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                		SystemInfo.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0); //10分の1度で取得される
                }
            }
        };
        /**
         * Shared by the accelerometer and the magnetometer, with the sensor type deciding where
         * the reading is stored. Every reading from either sensor then tries to refresh the
         * compass heading.
         */
        SensorEventListener mSensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {

				switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// Only a three-value reading is kept; any other length leaves the previous
					// values in place.
					if (event.values.length == 3) {
						SystemInfo.ax = event.values[0];
						SystemInfo.ay = event.values[1];
						SystemInfo.az = event.values[2];
						// The reading is copied because the framework may reuse the event's values
						// array for later events.
						SystemInfo.tilt_value = event.values.clone();
					}
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					SystemInfo.mag_value = event.values.clone();
					break;
				}
				
				// The heading needs both readings, so until each sensor has reported once,
				// magnetic_degree keeps its earlier value.
				if(SystemInfo.tilt_value != null && SystemInfo.mag_value != null){
				    float[] inR = new float[16];
					float[] inI = new float[16];
					float[] outR = new float[16];
					float[] attitudes = new float[3];
					SensorManager.getRotationMatrix(inR, inI, SystemInfo.tilt_value, SystemInfo.mag_value);
					// Remapping with AXIS_X and AXIS_Y leaves the axes unchanged, so the heading
					// is taken for the device in its natural orientation.
					SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
					// attitudes[0] is the azimuth in radians, from -π to π, which is passed on to
					// toOrientationDegrees.
					SensorManager.getOrientation(outR, attitudes);
					SystemInfo.magnetic_degree = toOrientationDegrees(attitudes[0]);
				}
				
			}
			// Accuracy changes are ignored, so readings are used whatever their accuracy.
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}
            // Turns an azimuth into whole degrees from 0 to 359. For example, -π/2 gives -90 + 360
            // = 270; a tiny negative angle whose sum rounds to 360 gives 0.
            private int toOrientationDegrees(float rad){
                if(rad>=0){
                    return (int) Math.floor(Math.toDegrees(rad));
                }else {
                    return (int) Math.floor(Math.toDegrees(rad)+360) % 360;
                }
            }			
        };
		/**
		 * Preference store that onSharedPreferenceChanged reads from; it must be set before that
		 * method first runs.
		 */
		SharedPreferences prefs;

		public DeviceInfoExEffectEngine() {
    		super();

            mSystemInfo  = new SystemInfo();           
            mSettingInfo = new SettingInfo();

    		// These flags belong to this engine, so another engine's show or hide leaves them be.
    		// Clearing them here lets the first visible call register both sensors.
    		mSystemInfo.tilt_enable     = 0;
            mSystemInfo.magnetic_enable = 0;
            // The renderer is given this engine's SystemInfo, so it can draw the values that the
            // listeners and receiver store.
            renderer = new DeviceInfoExRenderer(getResources(), mSystemInfo);
            setRenderer(renderer);
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            // prefs must be assigned before the call below, because onSharedPreferenceChanged
            // reads the field and ignores its argument.
            prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);        
            prefs.registerOnSharedPreferenceChangeListener(this);
            renderer.mPrefs = prefs;
            // Loads every setting once at start, so the renderer has a full SettingInfo before the
            // first frame.
            onSharedPreferenceChanged( prefs, null );
    	}


		@Override
        public void onCreate(SurfaceHolder surfaceHolder) {		
    		super.onCreate(surfaceHolder);
            // Without this, the framework would not deliver touches to onTouchEvent.
            setTouchEventsEnabled(true);	
        }

		@Override
        public void onDestroy() {
            super.onDestroy();
            // The listener, receiver and sensors are each released here. Each flag or reference is
            // then cleared, so a later hide or destroy does not unregister them a second time.
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            renderer.release();
            if(bRegistReceiver){
                unregisterReceiver(mBroadcastReceiver);
            	bRegistReceiver = false;
            }
            if(mSensorManager!=null){
                mSensorManager.unregisterListener(mSensorListener);
            	mSensorManager = null;
            }
        }


        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {		
    		super.onSurfaceCreated(holder);

        }
	
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
        	super.onSurfaceChanged(holder, format, width, height);
            // A new surface size reloads all settings and sends them to the renderer again.
            onSharedPreferenceChanged( prefs, null );        	
	  }
    
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Marks the engine hidden so that onTouchEvent ignores touches until it is shown
            // again.
            visible = false;
        }

        @Override
        public void onDesiredSizeChanged(int desiredWidth, int desiredHeight) {
            // Reloads all settings, as a surface change does.
            onSharedPreferenceChanged( prefs, null );
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                                     float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            if (mSettingInfo != null) {
                // Page count comes from the offset step: a step of 0.25 gives floor(4) + 1 = 5
                // pages. A step of 0 or less means no pages, so one page.
                mSettingInfo.mnPageNum = xOffsetStep > 0 ? (int)Math.floor(1.0 / xOffsetStep) + 1 : 1;
            }
            // The renderer gets the raw offsets; the page count above is kept in mSettingInfo for
            // it to read.
            renderer.OffsetsChanged(xOffset, yOffset);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            // The renderer is told first, then this engine changes its listeners, and super runs
            // last.
            renderer.onVisibilityChanged(visible);
            if (visible) {
                // The manager is looked up again on each show because the hide branch clears it.
                mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
                List<Sensor> snsrList;
                // Registers the first accelerometer only if none is registered yet. A device
                // without one leaves the flag at 0, so the lookup is tried again on the next show.
                if(mSystemInfo.tilt_enable == 0){
                	snsrList = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
                    if(snsrList!= null && snsrList.size()> 0){
                        mSystemInfo.tilt_enable = 1;
                        Sensor s = snsrList.get(0);
                    	mSensorManager.registerListener(mSensorListener, s, SensorManager.SENSOR_DELAY_UI);
                    }                	
                }
                if(mSystemInfo.magnetic_enable == 0){
                	snsrList = mSensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
                    if(snsrList!= null && snsrList.size()> 0){
                        mSystemInfo.magnetic_enable = 1;
                        Sensor s = snsrList.get(0);
                    	mSensorManager.registerListener(mSensorListener, s, SensorManager.SENSOR_DELAY_UI);
                    }                	
                }
            	// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
            	// current battery state at once rather than waiting for the next change.
            	if(bRegistReceiver == false){
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
                	registerReceiver(mBroadcastReceiver,filter);
                	bRegistReceiver = true;
            	}
            	
            	// Both managers are kept in static SystemInfo fields and are fetched only when
            	// empty.
            	if(SystemInfo.mConnectman == null){
            		SystemInfo.mConnectman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            	}
            	if(SystemInfo.mWifiMan == null){
            		SystemInfo.mWifiMan = (WifiManager)getSystemService(WIFI_SERVICE);
            	}
            }
            else {
                // Hiding releases the receiver and both sensors so nothing keeps reporting while
                // the wallpaper is off screen.
                if(bRegistReceiver == true){
                    unregisterReceiver(mBroadcastReceiver);
                    bRegistReceiver = false;	
                }
                if(mSensorManager!=null){
                    mSensorManager.unregisterListener(mSensorListener);
                	mSensorManager = null;
                }
            	// The managers are cleared so the next show fetches them again.
            	SystemInfo.mConnectman = null;
            	SystemInfo.mWifiMan    = null;
	            // Resetting both flags lets the next show register both sensors again.
	            mSystemInfo.tilt_enable = 0;
	            mSystemInfo.magnetic_enable = 0;
            }
            super.onVisibilityChanged(visible);            
        }
     	
        @Override
        public void onTouchEvent(MotionEvent e) {
            // Touches are dropped while hidden. Only down, move and up actions reach the renderer,
            // which also gets prefs along with each event.
            if (visible) {
            	super.onTouchEvent(e);
            	if(e.getAction() == MotionEvent.ACTION_DOWN ||
            	   e.getAction() == MotionEvent.ACTION_MOVE ||
            	   e.getAction() == MotionEvent.ACTION_UP){
            		renderer.onTouchEvent(e, prefs);
            	}
            }
        }

        @Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {

            // Both parameters are ignored: every setting is reread from the prefs field on each
            // call. List values are stored as strings and parsed, so a stored value that is not a
            // whole number makes parseInt throw NumberFormatException.
            mSettingInfo.mnBackColor = Integer.parseInt(prefs.getString(getResources().getString(R.string.preference_key), "0"));
            mSettingInfo.mnBackBright = prefs.getInt("duration", 50);
            mSettingInfo.mnSpeed = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_key2), "1" ) );
            mSettingInfo.mnColText = prefs.getInt("colorbar_key", 0xFFFFFF);
            mSettingInfo.mbProvideBlankPage = prefs.getBoolean(getResources().getString(R.string.preference_key3), false);

            mSettingInfo.mnArrangement = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_key21), "1" ) );
            mSettingInfo.mbFixLayout = prefs.getBoolean(getResources().getString(R.string.preference_key22), false);

            mSettingInfo.mbDT12Hour = prefs.getBoolean("DateTime_12Hour_key", false);
            mSettingInfo.mbDTShowSec = prefs.getBoolean("DateTime_ShowSec_key", true);
            mSettingInfo.mbReverseDate = prefs.getBoolean("DateTime_Reverse_key", false);
            
            mSettingInfo.mnUnitOfTemp = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_key25), "0" ) );

            mSettingInfo.mnIntervalCPU = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_CPUInterval), "1" ) );
            mSettingInfo.mnIntervalBattery = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_BatteryInterval), "1" ) );
            mSettingInfo.mnIntervalMemory = Integer.parseInt( prefs.getString( getResources().getString(R.string.preference_MemoryInterval), "1" ) );

            mSettingInfo.mbShowDeviceInfo   = prefs.getBoolean(getResources().getString(R.string.preference_key4), true);
            mSettingInfo.mbShowDateTime     = prefs.getBoolean(getResources().getString(R.string.preference_key5), true);
            mSettingInfo.mbShowCPUUsage     = prefs.getBoolean(getResources().getString(R.string.preference_key6), true);
            mSettingInfo.mbShowRAMUsage     = prefs.getBoolean(getResources().getString(R.string.preference_key7), true);
            mSettingInfo.mbShowStorageUsage = prefs.getBoolean(getResources().getString(R.string.preference_key8), true);
            mSettingInfo.mbShowSDCardUsage  = prefs.getBoolean(getResources().getString(R.string.preference_key9), true);
            mSettingInfo.mbShowBattery      = prefs.getBoolean(getResources().getString(R.string.preference_key10), true);
            mSettingInfo.mbShowTilt         = prefs.getBoolean(getResources().getString(R.string.preference_key11), true);
            mSettingInfo.mbShowCompass      = prefs.getBoolean(getResources().getString(R.string.preference_key12), true);
            
            // Hiding the device-info frame also clears the static bQuickDraw flag.
            if(mSettingInfo.mbShowDeviceInfo == false){
            	SystemInfo.bQuickDraw = false;
            }

            // Frame positions are whole multiples of these units. For example, the device-info
            // frame defaults to x = -0.011875 × 8 = -0.095 and y = 0.009117647 × 17 ≈ 0.155.
            float fGridUnitX = 0.011875f;
            float fGridUnitY = 0.009117647f;            

            // arrangement 2: frame positions are user-placed and stored in preferences
            if(mSettingInfo.mnArrangement == 2){
                // The defaults match the fixed layout below, so a frame whose position was never
                // saved appears where the fixed layout puts it.
                mSettingInfo.mfDeviceInfoX 	  = prefs.getFloat("DeviceInfoFrameX",   -fGridUnitX*8);
                mSettingInfo.mfDeviceInfoY    = prefs.getFloat("DeviceInfoFrameY",    fGridUnitY*17);
                mSettingInfo.mfDateTimeX      = prefs.getFloat("DateTimeFrameX",     -fGridUnitX*8);
                mSettingInfo.mfDateTimeY      = prefs.getFloat("DateTimeFrameY",      fGridUnitY*11);

                mSettingInfo.mfCPUUsageX      = prefs.getFloat("CPUUsageFrameX",     -fGridUnitX*8);
                mSettingInfo.mfCPUUsageY      = prefs.getFloat("CPUUsageFrameY",      fGridUnitY*3);
                mSettingInfo.mfRAMUsageX      = prefs.getFloat("RAMUsageFrameX",     -fGridUnitX*8);
                mSettingInfo.mfRAMUsageY      = prefs.getFloat("RAMUsageFrameY",     -fGridUnitY*4);
                mSettingInfo.mfStorageUsageX  = prefs.getFloat("StorageUsageFrameX", -fGridUnitX*8);
                mSettingInfo.mfStorageUsageY  = prefs.getFloat("StorageUsageFrameY", -fGridUnitY*8);
                mSettingInfo.mfSDCardUsageX   = prefs.getFloat("SDCardUsageFrameX",  -fGridUnitX*8);
                mSettingInfo.mfSDCardUsageY   = prefs.getFloat("SDCardUsageFrameY",  -fGridUnitY*12);

                mSettingInfo.mfBatteryX       = prefs.getFloat("BatteryFrameX",      fGridUnitX*2);
                mSettingInfo.mfBatteryY       = prefs.getFloat("BatteryFrameY",      fGridUnitY*3);

                mSettingInfo.mfTiltX          = prefs.getFloat("TiltFrameX",         fGridUnitX*2);
                mSettingInfo.mfTiltY          = prefs.getFloat("TiltFrameY",        -fGridUnitY*4);
                mSettingInfo.mfCompassX       = prefs.getFloat("CompassFrameX",      fGridUnitX*2);
                mSettingInfo.mfCompassY       = prefs.getFloat("CompassFrameY",     -fGridUnitY*10);
            }else{
                mSettingInfo.mfDeviceInfoX 	  = -fGridUnitX*8;
                mSettingInfo.mfDeviceInfoY    =  fGridUnitY*17;
                mSettingInfo.mfDateTimeX      = -fGridUnitX*8;
                mSettingInfo.mfDateTimeY      =  fGridUnitY*11;

                mSettingInfo.mfCPUUsageX      = -fGridUnitX*8;
                mSettingInfo.mfCPUUsageY      =  fGridUnitY*3;
                mSettingInfo.mfRAMUsageX      = -fGridUnitX*8;
                mSettingInfo.mfRAMUsageY      = -fGridUnitY*4;
                mSettingInfo.mfStorageUsageX  = -fGridUnitX*8;
                mSettingInfo.mfStorageUsageY  = -fGridUnitY*8;
                mSettingInfo.mfSDCardUsageX   = -fGridUnitX*8;
                mSettingInfo.mfSDCardUsageY   = -fGridUnitY*12;

                mSettingInfo.mfBatteryX       = fGridUnitX*2;
                mSettingInfo.mfBatteryY       = fGridUnitY*3;

                mSettingInfo.mfTiltX          = fGridUnitX*2;
                mSettingInfo.mfTiltY          =-fGridUnitY*4;
                mSettingInfo.mfCompassX       = fGridUnitX*2;
                mSettingInfo.mfCompassY       =-fGridUnitY*10;
            }
            
            // The renderer gets the whole refreshed SettingInfo on every call, whichever key
            // changed.
            renderer.onChangePreference(getResources(), mSettingInfo);
			
		}

	//EffectEngine
    }

	//WallpaperService
}
