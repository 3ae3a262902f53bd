/*
 * Measures time on the RTMPClient clock: mark stores the current RTMPGetTime value, and elapsed
 * returns how far the clock has moved since that mark.
 */
package com.braravel.comm;

import com.braravel.RTMPClient;

public class ClockTimer {

	int startTime = 0;
	long baseTime = 0 ;
	
	public void mark(){		
		startTime = RTMPClient.RTMPGetTime();
	}
	
	public int elapsed(){
		return RTMPClient.RTMPGetTime() - startTime;
	}
	
	public void setBaseTime(long time){
		baseTime = time;
	}
	
	public ClockTimer(long base){
		setBaseTime(base);
	}
	
}
