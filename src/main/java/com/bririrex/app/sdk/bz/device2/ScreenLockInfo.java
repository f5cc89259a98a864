/*
 * Screen on and lock flags. isLocked is true when the screen is off or a lock is in progress.
 */
package com.bririrex.app.sdk.bz.device2;

public class ScreenLockInfo {

	public boolean screenOn = true;
	public boolean screenLocking = false;
	
	public ScreenLockInfo(){
		
	}
	
	public ScreenLockInfo(boolean screenOn, boolean screenLocking){
		this.screenOn = screenOn;
		this.screenLocking = screenLocking;
	}
	
	public boolean isLocked(){
		return (!screenOn) || screenLocking;
	}
	
	@Override
	public String toString() {
		return "VScreenLockInfo [isScrrenOn=" + screenOn
				+ ", isScreenLocking=" + screenLocking + "]";
	}
	
}
