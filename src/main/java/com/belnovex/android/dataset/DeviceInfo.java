package com.belnovex.android.dataset;

/**
 * Keys of the device information that the push server answers.
 */
public class DeviceInfo {
	/** "A" while advertising pushes are active for the device. */
	public static final String AD_ACTIVITY = "adActivity";
	/** The identity set for the device, or "" when none is set. */
	public static final String IDENTITY = "identity";
}
