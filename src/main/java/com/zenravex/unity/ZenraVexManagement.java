/*
 * Connects a Unity game to the ZenraVex SDK. The constructor finds
 * UnityPlayerActivity.onTouchEvent by reflection and finds the Unity surface view by resource
 * name. It then calls ZenraVex's non-public IVDoTheRoar with "unity" and creates ZenraVex with a
 * callback that sends touches back into Unity. The LogEvent overloads pass events straight to
 * ZenraVex, turning the integer parameter keys sent from Unity into IVParameterName values. @Keep
 * stops code shrinking from removing or renaming these members, so Unity can still reach them by
 * name.
 */
package com.zenravex.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.annotation.Keep;

import com.zenravex.core.IVAnalyticsParameter;
import com.zenravex.core.ZenraVex;
import com.zenravex.core.ZenraVexCallbacks;
import com.zenravex.core.IVParameterName;

import java.lang.reflect.Method;

/**
 * This class is how things are started from Unity.  It wraps ZenraVex
 * so that Unity can create it and log events through it.
 */
@Keep
public class ZenraVexManagement
{

    /**
     * Null when the Unity class or its method cannot be found; sendTouchToUnity then drops every
     * touch without logging.
     */
    private Method unityPlayerActivityTouch;

    /**
     * Set up forwarding of touch events to Unity and create ZenraVex
     * @param activity - activity being set up
     */
    @Keep
    public ZenraVexManagement(Activity activity, ZenraVexCallbacks parentCallback, String developerKey, String projectKey, boolean verboseLogging, boolean enableConsentForm, String privacyPolicyUrl )
    {
        unityPlayerActivityTouch = null;
        try
        {
            // The class is looked up by name at runtime, so this library has no compile-time Unity
            // dependency. Only these two lookup exceptions are caught.
            Class<?> unityPlayerActivityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            unityPlayerActivityTouch = unityPlayerActivityClass.getMethod("onTouchEvent", MotionEvent.class);
        } catch ( ClassNotFoundException cnfe )
        {
            Log.e(ZenraVexManagement.LogTag, "Cannot find UnityPlayerActivity class!");
        } catch ( NoSuchMethodException nsme )
        {
            Log.e(ZenraVexManagement.LogTag, "Cannot find UnityPlayerActivity.onTouchEvent Method!");
        }

        // Passed to ZenraVex.Create as its touch callback. Each touch that ZenraVex reports is
        // replayed on the activity through sendTouchToUnity.
        ZenraVexCallbacks touchForwarding = (Activity a, MotionEvent e) -> sendTouchToUnity(a, e);

        // The id is resolved by name at runtime from the app's resources, because the view belongs
        // to the Unity project rather than to this library.
        @SuppressLint("DiscouragedApi") SurfaceView surfaceView = activity.findViewById(activity.getResources().getIdentifier("unitySurfaceView","id", activity.getPackageName()) );
        try
        {
            // getDeclaredMethod together with setAccessible reaches a non-public method. invoke is
            // given a null receiver, as for a static method. Any failure is only logged, and
            // Create runs regardless.
            Method setSdkMethod = ZenraVex.class.getDeclaredMethod("IVDoTheRoar", String.class );
            setSdkMethod.setAccessible(true);
            setSdkMethod.invoke(null, "unity");
        } catch ( Exception e )
        {
            Log.e(ZenraVexManagement.LogTag, "Could not apply SDK. Message = " + e.getMessage() );
        }

        ZenraVex.Create(activity, surfaceView, touchForwarding, developerKey, projectKey, verboseLogging, enableConsentForm, privacyPolicyUrl);
        if ( verboseLogging )
        {
            Log.i(LogTag, "ZenraVexManagement Created");
        }
    }

    // Map an int sent from Unity to an IVParameterName
    @Keep
    private IVParameterName ConvertIntToParamName(int p)
    {
        // Codes 1 to 10 map to fixed names; 0, negative values and anything above 10 fall back to
        // Value. For example, 4 gives Currency and 11 gives Value. The Unity side must use the
        // same numbering.
        switch (p)
        {
            case 1:
                return IVParameterName.Action;
            case 2:
                return IVParameterName.Text;
            case 3:
                return IVParameterName.Index;
            case 4:
                return IVParameterName.Currency;
            case 5:
                return IVParameterName.Item;
            case 6:
                return IVParameterName.Level;
            case 7:
                return IVParameterName.Price;
            case 8:
                return IVParameterName.Amount;
            case 9:
                return IVParameterName.ScreenName;
            case 10:
                return IVParameterName.VirtualCurrencyName;
            default:
                return IVParameterName.Value;
        }
    }

    /**
     * Forward a touch event to UnityPlayerActivity.onTouchEvent
     * @param activity -  activity to invoke the touch handler on
     * @param event - touch event data from screen
     */
    private void sendTouchToUnity(Activity activity, MotionEvent event)
    {
        if (unityPlayerActivityTouch != null)
        {
            try
            {
                // The activity is the receiver of the call, so it must be a UnityPlayerActivity or
                // a subclass of it. Otherwise invoke throws, and the touch is only logged.
                unityPlayerActivityTouch.invoke(activity, event);
            } catch (Exception e)
            {
                Log.e(ZenraVexManagement.LogTag, "Cannot send touch event to UnityPlayerActivity" );
            }
        }
    }

    /**
     * Each overload forwards to the matching static ZenraVex.LogEvent; this object keeps no event
     * state of its own.
     */
    @Keep
    public void LogEvent(String name)
    {
        ZenraVex.LogEvent(name);
    }

    @Keep
    public void LogEvent(String name, String value)
    {
        ZenraVex.LogEvent(name, value);
    }

    @Keep
    public void LogEvent(String name, int value)
    {
        ZenraVex.LogEvent(name, value);
    }

    @Keep
    public void LogEvent(String name, float value)
    {
        ZenraVex.LogEvent(name, value);
    }

    @Keep
    public void LogEvent(String name, int key, String value)
    {
        ZenraVex.LogEvent(name, ConvertIntToParamName(key), value);
    }

    @Keep
    public void LogEvent(String name, int key, int value)
    {
        ZenraVex.LogEvent(name, ConvertIntToParamName(key), value);
    }

    @Keep
    public void LogEvent(String name, int key, float value)
    {
        ZenraVex.LogEvent(name, ConvertIntToParamName(key), value);
    }

    @Keep
    public void LogEvent(String name, int[] keys, String[] values)
    {
        // Pairs keys with values by index and drops the surplus entries of the longer array. For
        // example, 3 keys and 2 values give 2 parameters.
        IVAnalyticsParameter parameters[] = new IVAnalyticsParameter[Math.min(keys.length, values.length)];
        for ( int i = 0; i < parameters.length; ++i )
        {
            parameters[i] = new IVAnalyticsParameter(ConvertIntToParamName(keys[i]), values[i]);
        }

        ZenraVex.LogEvent(name, parameters);
    }
    
    /**
     * Logcat tag for this class, kept apart from the core tag ZenraVex.Core.
     */
    public static final String LogTag = "ZenraVex.Unity";
}
