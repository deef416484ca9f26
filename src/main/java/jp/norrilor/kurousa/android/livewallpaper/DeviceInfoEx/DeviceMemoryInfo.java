/*
 * Reports total and free bytes of the internal data partition and of external storage. Each figure
 * is block size times block count from StatFs, and -1 means it could not be read. External figures
 * are read only when external storage is mounted, and a set of fallback paths is tried in order.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class DeviceMemoryInfo {
	/**
	 * Mounted means the state string equals MEDIA_MOUNTED; read-only and unmounted states count as
	 * unusable.
	 */
	public static boolean canUseExternalMemory(){
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns null when external storage is not mounted.
	 */
	public static File getExternalMemoryMountedPath(){
		File ret = null;
		if(canUseExternalMemory()){
			ret = Environment.getExternalStorageDirectory();			
		}
		return ret;		
	}
	
	public static long getInternalMemoryAvailableSize(){
		long ret = -1;
		
		File internalMemPath = Environment.getDataDirectory();
		if(internalMemPath != null){
			try{
				StatFs statfs = new StatFs(internalMemPath.getPath());
				long blockSize = statfs.getBlockSize();
				long availableBlockCount = statfs.getAvailableBlocks();
				
				// Block size is held in a long before multiplying, so large partitions do not
				// overflow int: 4096 × 1,000,000 blocks gives 4,096,000,000 bytes, above the int
				// maximum.
				ret = blockSize * availableBlockCount;				
			}catch(IllegalArgumentException e){				
			}
		}
		return ret;
	}
	
	/**
	 * Same as the method above but counts all blocks, giving the partition's total size rather
	 * than its free space.
	 */
	public static long getInternalMemorySize(){
        long ret = -1;
		
		File internalMemPath = Environment.getDataDirectory();
		if(internalMemPath != null){
			try{
				StatFs statfs = new StatFs(internalMemPath.getPath());
				long blockSize = statfs.getBlockSize();
				long blockCount = statfs.getBlockCount();
				
				ret = blockSize * blockCount;
			}catch(IllegalArgumentException e){				
			}
		}
		return ret;
	}
	
	/**
	 * Starts from the external storage directory, or from its external_sd subfolder on devices
	 * whose device or manufacturer name contains a certain vendor string.
	 */
	public static long getExternalMemoryAvailableSize(){
		long ret = -1;
		
		if(canUseExternalMemory()){
			File externalMemPath = getExternalMemoryMountedPath();
			if(externalMemPath != null){
				StatFs statfs = null;
				try{
					String exMemPath = externalMemPath.getPath();
                    if (Build.DEVICE.toLowerCase().contains("samsung") ||
                        Build.MANUFACTURER.toLowerCase().contains("samsung")){
                        exMemPath += "/external_sd/";
                    }
                    statfs = new StatFs(exMemPath);
                    long blockSize = statfs.getBlockSize();
                    long availableBlockCount = statfs.getAvailableBlocks();
				
                    ret = blockSize * availableBlockCount;				
				}catch(IllegalArgumentException e){
					try{
						statfs = new StatFs("/extSdCard");
						long blockSize = statfs.getBlockSize();
						long availableBlockCount = statfs.getAvailableBlocks();

						ret = blockSize * availableBlockCount;							
					}catch(IllegalArgumentException exp){
						try{
							statfs = new StatFs("/sdcard/external_sd");
							long blockSize = statfs.getBlockSize();
							long availableBlockCount = statfs.getAvailableBlocks();

							ret = blockSize * availableBlockCount;					
						}catch(IllegalArgumentException ex){						
						}						
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Follows the same path order and fallbacks as getExternalMemoryAvailableSize, but counts all
	 * blocks instead of free ones.
	 */
	public static long getExternalMemorySize(){
		long ret = -1;
		
		if(canUseExternalMemory()){
			File externalMemPath = getExternalMemoryMountedPath();
			if(externalMemPath != null){
				StatFs statfs = null;
				try{
					String exMemPath = externalMemPath.getPath();
                    if (Build.DEVICE.toLowerCase().contains("samsung") ||
                        Build.MANUFACTURER.toLowerCase().contains("samsung")){
                        exMemPath += "/external_sd/";
                    }

                    statfs = new StatFs(exMemPath);
					long blockSize = statfs.getBlockSize();
					long blockCount = statfs.getBlockCount();
				
					ret = blockSize * blockCount;				
				}catch(IllegalArgumentException e){
					try{
						statfs = new StatFs("/extSdCard");
						long blockSize = statfs.getBlockSize();
						long blockCount = statfs.getBlockCount();

						ret = blockSize * blockCount;							
					}catch(IllegalArgumentException exp){
						try{
							statfs = new StatFs("/sdcard/external_sd");
							long blockSize = statfs.getBlockSize();
							long blockCount = statfs.getBlockCount();

							ret = blockSize * blockCount;					
						}catch(IllegalArgumentException ex){						
						}						
					}
				}
			}
		}
		return ret;		
	}	
	
	//DeviceMemoryInfo
}
