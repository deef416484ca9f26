package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

/**
 * The user's settings as the engine reads them, handed whole to the renderer. Positions are the
 * top-left corners of the panels in panel space; mnPageNum comes from the home screen's offset step.
 */
public class SettingInfo {
	public int mnBackColor;
	public int mnBackBright;
	public int mnSpeed;
	public int mnColText;
	public boolean mbProvideBlankPage;
	public int mnArrangement;
	public boolean mbFixLayout;
	public boolean mbDT12Hour;
	public boolean mbDTShowSec;
	public boolean mbReverseDate;
	public int mnUnitOfTemp;
	public int mnIntervalCPU;
	public int mnIntervalBattery;
	public int mnIntervalMemory;

	public boolean mbShowDeviceInfo, mbShowDateTime, mbShowCPUUsage, mbShowRAMUsage, mbShowStorageUsage,
			mbShowSDCardUsage, mbShowBattery, mbShowTilt, mbShowCompass;

	public float mfDeviceInfoX, mfDeviceInfoY, mfDateTimeX, mfDateTimeY, mfCPUUsageX, mfCPUUsageY,
			mfRAMUsageX, mfRAMUsageY, mfStorageUsageX, mfStorageUsageY, mfSDCardUsageX, mfSDCardUsageY,
			mfBatteryX, mfBatteryY, mfTiltX, mfTiltY, mfCompassX, mfCompassY;

	public int mnPageNum;
}
