/*
 * Holds default recording settings; Create puts a fresh instance in ZenraVex.defaults.
 */
package com.zenravex.core;

class IVDefaults {
	public int bitRate = 512 * 1000;
	public int frameRate = 15;
	public int maxRecordingLength = 300;
	public int chunkTime = 120;
	public int recordingStopMode = IVUtility.StopRecordingModeOnSurfaceDestroyed;
}
