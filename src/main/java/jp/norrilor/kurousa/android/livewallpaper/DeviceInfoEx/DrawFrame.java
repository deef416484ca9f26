/*
 * Holds one on-screen frame's position, size, visibility and selection state, and saves its
 * position to preferences under its own two keys.
 */
package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.content.SharedPreferences;

public class DrawFrame {
	boolean mbShow;
	boolean mbSelect;
	float fx;
	float fy;
	float fw;
	float fh;
	String msPrefKeyX;
	String msPrefKeyY;
	
	public void init(float posX, float posY, float sizeX, float sizeY, boolean bShow){
		fx = posX;
		fy = posY;
		fw = sizeX;
		fh = sizeY;
		mbShow = bShow;
	}
	
	public boolean getVisible(){
		return mbShow;
	}
	
	/**
	 * The frame hangs down from (fx, fy), with y growing upward. With fx = 0, fy = 0.1, fw = 0.2
	 * and fh = 0.05, the point (0.1, 0.07) is inside and (0.1, 0.12) is not.
	 */
	public boolean CheckArea(float x, float y){
		if((fx <= x && x <= fx+fw) && 
		   (fy >= y && y >= fy-fh)){
			return true;
		}else{
			return false;
		}
	}
	
	public void setSelect(boolean sel){
		mbSelect = sel;
	}
	
	public boolean getSelect(){
		return mbSelect;
	}
	
	/**
	 * Clamps to a single digit, 0 to 9: 12 becomes 9 and -3 becomes 0.
	 */
	public int safeOneNum( int n ){
		int r = n;
		if( r >= 10 ){
			r = 9;
		}else if( r < 0 ){
			r = 0;
		}
		
		return r;
	}
	
	/**
	 * Writes only the position, not the size, under msPrefKeyX and msPrefKeyY, and commits
	 * synchronously.
	 */
	public void save( SharedPreferences pref ){
		SharedPreferences.Editor e = pref.edit();
	    e.putFloat(msPrefKeyX, fx);
	    e.putFloat(msPrefKeyY, fy);
	    e.commit();			
	}
	
	//DrawFrame
}
