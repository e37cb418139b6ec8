/*
 * Turns the battery-changed and power-save-mode broadcasts it receives into calls on its one
 * Listener.
 */
package com.zenravex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

/**
 * Passes battery level (in percent) and power save mode changes on to its listener.
 */
class PowerStateReceiver extends BroadcastReceiver {
	interface Listener {
		void onBatteryLevelChanged(float level);

		void onLowPowerModeChanged(boolean enabled);
	}

	private final Listener listener;

	PowerStateReceiver(Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// A level of 57 on a scale of 100 gives 57.0. If both extras are missing, -1 * 100f /
			// -1 gives 100.
			listener.onBatteryLevelChanged(level * 100f / scale);
		} else if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(intent.getAction())) {
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// The current mode is read from PowerManager, not from the intent.
			listener.onLowPowerModeChanged(powerManager.isPowerSaveMode());
		}
	}
}
