/*
 * Audio capture settings: sample rate, channel count, and bitRate defaulting to 64000.
 */
package com.braravel.comm;

public class AudioParam {

	public int samplingRate;
	public int channelCount;
	public int bitRate = 64000;

	public AudioParam(int samplingRate, int channelCount) {
		this.samplingRate = samplingRate;
		this.channelCount = channelCount;
	}

}
