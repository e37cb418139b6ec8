package com.zenravex.core;

/**
 * Stand-in for the device's Vulkan GPU query, which needs a Vulkan device that this machine does
 * not have. It reports none, so ZenraVex falls back to its other GPU sources.
 */
class NativeGpuInfo {
	static String getVulkanGpuVendor() {
		return null;
	}
}
