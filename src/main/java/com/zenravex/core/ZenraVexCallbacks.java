package com.zenravex.core;

import android.app.Activity;
import android.view.MotionEvent;

/**
 * Interface that should be implemented if you wish ZenraVex to provide extra touch interaction data.
 */

public interface ZenraVexCallbacks {
	/**
	 * Receives each touch event together with the host Unity or Flutter main activity.
	 */
	void OnTouchEvent(Activity unityOrFlutterMainActivity, MotionEvent motionEvent);
}
