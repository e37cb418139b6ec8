// Stand-in for Unity's player activity, which only Unity's engine provides: a plain activity whose
// content is the game's SurfaceView under the id unitySurfaceView, as Unity's player lays it out.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class UnityPlayerActivity extends Activity {
    /** How many touches the game received (Unity's player would hand them to the game). */
    public int touchesReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setId(getResources().getIdentifier("unitySurfaceView", "id", getPackageName()));
        setContentView(surfaceView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchesReceived++;
        return true;
    }
}
