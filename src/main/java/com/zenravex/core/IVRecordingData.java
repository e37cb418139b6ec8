/*
 * Records device state while a recording runs: thermal pressure, low-power mode, memory, battery,
 * orientation, app focus and touches, each kept as a list of small maps stamped with the recording
 * clock. The constructor subscribes to platform listeners that feed the synchronized Handle
 * methods. ResetData clears every list, seeds each one with a current reading, and starts a memory
 * poll every 5 seconds. SetRecordingTime then moves the clock that stamps later entries.
 * CompileDataForUpload hands the lists back and stops the poll.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class IVRecordingData {
   private final Activity rootActivity;
   /**
    * Each entry holds a "time" key plus one value key. CompileDataForUpload puts these same list
    * objects into its result, so a later ResetData also empties a map that was already compiled.
    */
   private final ArrayList<HashMap<String, Object>> thermalStateChanges = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> lowPowerModeChanges = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> memoryUsageData = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> batteryLevelData = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> orientationData = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> focusData = new ArrayList<>();
   private final ArrayList<HashMap<String, Object>> touchData = new ArrayList<>();
   /**
    * A single thread runs the memory poll, so two HandleMemoryData calls from the poll never
    * overlap each other.
    */
   private final ScheduledExecutorService memoryScheduler = Executors.newSingleThreadScheduledExecutor();
   /**
    * This is the clock for every "time" and touch "t" value, truncated to long when stored. The
    * 1000 orientation window and the 100 touch spacing below are in the same units.
    */
   private float currentRecordingTime;
   /**
    * Wall-clock milliseconds from Date.getTime, taken in ResetData and sent as "timestamp".
    */
   private long timestamp;
   /**
    * Used only to scale touch x when the view is taller than wide. It stays 0 until set, and 0
    * collapses every such x to 0.5.
    */
   private float recordedAspectRatio;

   /**
    * This is the live memory poll. It is replaced in ResetData and cancelled by
    * CompileDataForUpload or by destruction of the activity.
    */
   private ScheduledFuture<?> memoryHandle;
   /**
    * The listener is kept in a field so the same instance can be removed when the activity is
    * destroyed.
    */
   private PowerManager.OnThermalStatusChangedListener thermalListener;

   /**
    * Listeners registered here keep appending to the lists between resets; ResetData clears the
    * lists but registers nothing. Their handlers lock this object, as IVRecorder does around its
    * own calls, and they are released when the activity is destroyed.
    */
   public IVRecordingData(Activity rootActivity) {
      this.rootActivity = rootActivity;

      // subscribe to thermal state changes when we start
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         // Thermal status listeners exist only from API 29, so older devices get no live thermal
         // updates, only the reading taken in ResetData.
         PowerManager pm = (PowerManager) rootActivity.getSystemService(Context.POWER_SERVICE);

         pm.addThermalStatusListener(
            thermalListener = new PowerManager.OnThermalStatusChangedListener() {
               @Override
               public void onThermalStatusChanged(int status) {
                  OnThermalStateChanged(status);
               }
            }
         );
      }

      // subscribe to power changes when we start
      PowerStateReceiver.Listener listener = new PowerStateReceiver.Listener() {
         @Override
         public void onBatteryLevelChanged(float level) {
            // The listener's level is divided by 100 to match the fraction stored by
            // ReadBatteryChanges, for example 57 becomes 0.57.
            HandleBatteryChanged(level / 100f);
         }

         @Override
         public void onLowPowerModeChanged(boolean enabled) {
            HandleLowPowerModeChanged(enabled);
         }
      };

      PowerStateReceiver powerStateReceiver = new PowerStateReceiver(listener);

      IntentFilter filts = new IntentFilter();
      filts.addAction(Intent.ACTION_BATTERY_CHANGED);
      filts.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);

      // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering can deliver the current
      // battery state at once.
      rootActivity.registerReceiver(powerStateReceiver, filts);

      // orientation change listener, called when we start
      OrientationEventListener listenOrientation = new OrientationEventListener(rootActivity) {
         @Override
         public void onOrientationChanged(int degrees) {
            HandleOrientationChanges(degrees);
         }
      };

      // kick off orientation listening
      if (listenOrientation.canDetectOrientation()) {
         listenOrientation.enable();
      }

      // the receiver and listeners would keep the activity alive, so they go with it
      rootActivity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
         @Override
         public void onActivityDestroyed(Activity activity) {
            // Lifecycle callbacks are application-wide, so destruction of any other activity has
            // to be ignored.
            if (activity != rootActivity) {
               return;
            }

            // The callback unregisters itself first, so this teardown runs once.
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            activity.unregisterReceiver(powerStateReceiver);
            listenOrientation.disable();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
               ((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).removeThermalStatusListener(thermalListener);
            }
            // The handle is null if ResetData never ran.
            if (memoryHandle != null) {
               memoryHandle.cancel(true);
            }
         }

         @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
         @Override public void onActivityStarted(Activity activity) { }
         @Override public void onActivityResumed(Activity activity) { }
         @Override public void onActivityPaused(Activity activity) { }
         @Override public void onActivityStopped(Activity activity) { }
         @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
      });
   }

   /**
    * This is a linear search by id string and returns null when nothing matches. Finished touches
    * have their id renamed, so only a pointer still down can match.
    */
   private HashMap<String, Object> GetTouchData(String id) {
      for (int i = 0; i < touchData.size(); i++) {
         HashMap<String, Object> data = touchData.get(i);
         if (id.equals(data.get("id"))) {
            return data;
         }
      }

      return null;
   }

   /**
    * Consecutive equal levels are dropped, so the list holds only changes. The -1 that marks an
    * unknown level is stored once and then deduplicated like any other value.
    */
   private synchronized void HandleBatteryChanged(float level) {
      if (!batteryLevelData.isEmpty()) {
         HashMap<String, Object> last = batteryLevelData.get(batteryLevelData.size() - 1);

         if (level == (float) last.get("level")) { // no change, nothing to do
            return;
         }
      }

      HashMap<String, Object> dct = new HashMap<>();
      dct.put("time", (long) currentRecordingTime);
      dct.put("level", level);

      batteryLevelData.add(dct);
   }

   /**
    * Nothing is deduplicated here. The reading taken at reset and a receiver callback can both add
    * the same state.
    */
   private synchronized void HandleLowPowerModeChanged(boolean lowPowerModeEnabled) {
      HashMap<String, Object> dct = new HashMap<>();
      dct.put("time", (long) currentRecordingTime);
      dct.put("state", lowPowerModeEnabled);

      lowPowerModeChanges.add(dct);
   }

   private synchronized void HandleMemoryData(Debug.MemoryInfo info) {
      // PSS is reported in kilobytes; dividing by 1024 and truncating gives whole megabytes, for
      // example 150000 becomes 146.
      int mem = (int) (info.getTotalPss() / 1024f);

      // Only a change from the last stored megabyte count adds an entry, so the 5-second poll
      // stays quiet while usage is steady.
      if (!memoryUsageData.isEmpty()) {
         HashMap<String, Object> last = memoryUsageData.get(memoryUsageData.size() - 1);
         Object o = last.get("usage");
         if (o != null && (int) o == mem) { // no change, nothing to do
            return;
         }
      }

      HashMap<String, Object> dct = new HashMap<>();
      dct.put("time", (long) currentRecordingTime);
      dct.put("usage", mem);

      memoryUsageData.add(dct);
   }

   /**
    * Maps degrees to four 90-degree sectors centred on 0, 90, 180 and 270: 315..44 Portrait,
    * 45..134 LandscapeRight, 135..224 PortraitUpsideDown, 225..314 LandscapeLeft. The unknown
    * orientation of a device lying flat adds nothing.
    */
   private synchronized void HandleOrientationChanges(int orientation) {
      String s;

      if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
         return;
      }

      if (orientation >= 315 || orientation < 45) {
         s = "Portrait";
      }
      else {
         if (orientation < 135) {
            s = "LandscapeRight";
         }
         else if (orientation < 225) {
            s = "PortraitUpsideDown";
         }
         else {
            s = "LandscapeLeft";
         }
      }

      if (!orientationData.isEmpty()) {
         HashMap<String, Object> last = orientationData.get(orientationData.size() - 1);
         // s is always one of the four literals above, and stored values come from the same
         // literals, so comparing references matches equal names.
         if (last.get("orientation") == s) { // no change, nothing to do
            return;
         }

         Object o = last.get("time");
         // A missing time counts as now, which gives a gap of 0 and falls inside the 1000 window.
         long t = o == null ? (long) currentRecordingTime : (long) o;

         // Example: with entries Portrait at 0 and LandscapeRight at 5000, Portrait at 5400 is
         // dropped because it returns to the second-last state. PortraitUpsideDown at 5400 instead
         // rewrites the last entry to PortraitUpsideDown at 5400.
         if ((long) currentRecordingTime - t < 1000) { // changes less than 1000 apart, new change wins
            // if the change brings us back to a state that we had prior to the last change - ignore the change in
            // the interest of reducing jitter
            if (orientationData.size() > 1) {
               HashMap<String, Object> secondLast = orientationData.get(orientationData.size() - 2);
               if (secondLast.get("orientation") == s) {
                  return;
               }
            }

            // replace the last entry's keys
            last.remove("orientation");
            last.remove("time");

            // and add updated keys
            last.put("orientation", s);
            last.put("time", (long) currentRecordingTime);

            return;
         }
      }

      // A new entry is added when the list is empty or the last change is at least 1000 old.
      HashMap<String, Object> dct = new HashMap<>();
      dct.put("time", (long) currentRecordingTime);
      dct.put("orientation", s);

      orientationData.add(dct);
   }

   private synchronized void OnThermalStateChanged(int status) {
      String pressureString;

      // Platform statuses map to four names, and SEVERE and every higher status collapse to
      // Critical. Any other value, including the -1 used by ReadThermalState, falls to default and
      // records nothing.
      switch (status) {
         case PowerManager.THERMAL_STATUS_NONE:
            pressureString = "Nominal";
            break;

         case PowerManager.THERMAL_STATUS_LIGHT:
            pressureString = "Fair";
            break;

         case PowerManager.THERMAL_STATUS_MODERATE:
            pressureString = "Serious";
            break;

         case PowerManager.THERMAL_STATUS_SEVERE:
         case PowerManager.THERMAL_STATUS_CRITICAL:
         case PowerManager.THERMAL_STATUS_EMERGENCY:
         case PowerManager.THERMAL_STATUS_SHUTDOWN:
            pressureString = "Critical";
            break;

         default:
            return;
      }

      HashMap<String, Object> dct = new HashMap<>(2);

      dct.put("time", (long) currentRecordingTime);
      dct.put("state", pressureString);

      thermalStateChanges.add(dct);
   }

   /**
    * This method is not synchronized itself, but both handlers it calls lock this object.
    */
   private void ReadBatteryChanges() {
      IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
      // A null receiver only returns the current sticky battery intent; nothing is registered.
      Intent battery = rootActivity.registerReceiver(null, ifilter);

      if (battery == null) {
         // -1 marks a battery level that could not be read.
         HandleBatteryChanged(-1.0f);
      }
      else {
         int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
         int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

         // The level is turned into a fraction of the scale. For example, level 57 with scale 100
         // gives 5700 / 100 / 100 = 0.57.
         HandleBatteryChanged(level * 100 / (float) scale / 100f);
      }

      // get current lpm state
      PowerManager powerManager = (PowerManager) rootActivity.getSystemService(Context.POWER_SERVICE);
      // The current power-save state is always recorded at reset, whatever the receiver reports
      // later.
      HandleLowPowerModeChanged(powerManager.isPowerSaveMode());
   }

   private void ReadThermalState() {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         // from API 29, we can get the thermal status via the PowerManager
         PowerManager pm = (PowerManager) rootActivity.getSystemService(Context.POWER_SERVICE);
         // On API 29 and later the platform status is used directly, and the fallbacks below are
         // skipped.
         OnThermalStateChanged(pm.getCurrentThermalStatus());

         return;
      }

      // we follow a multi-tiered approach of fetching the thermal state, we read from several thermal zone
      // files before coming to the final fallback of an android sensor
      String[] files = {
         "/sys/class/thermal/thermal_zone0/temp",
         "/sys/class/hwmon/hwmon0/temp1_input"
      };

      // The first file that exists and parses wins. Its value is divided by 1000, so 45000 becomes
      // 45, which maps to LIGHT and is stored as Fair.
      for (String file : files) {
         try {
            File tzone = new File(file);

            if (tzone.exists()) {
               BufferedReader reader = new BufferedReader(new FileReader(tzone));
               String line = reader.readLine();

               reader.close();
               if (line != null) {
                  float temp = Float.parseFloat(line) / 1000;
                  if (!Float.isNaN(temp)) {
                     // The thresholds are at most 40 for Nominal, at most 55 for Fair, at most 70
                     // for Serious, and above 70 for Critical. The sensor branch below uses the
                     // same thresholds.
                     if (temp <= 40) {
                        OnThermalStateChanged(PowerManager.THERMAL_STATUS_NONE);
                     }
                     else if (temp <= 55) {
                        OnThermalStateChanged(PowerManager.THERMAL_STATUS_LIGHT);
                     }
                     else if (temp <= 70) {
                        OnThermalStateChanged(PowerManager.THERMAL_STATUS_MODERATE);
                     }
                     else {
                        OnThermalStateChanged(PowerManager.THERMAL_STATUS_SEVERE);
                     }

                     return;
                  }
               }
            }
         } catch (Exception ignored) { } // unreadable file, try the next one
      }

      // we have nothing, try and use a sensor otherwise
      SensorManager sensorManager = (SensorManager) rootActivity.getSystemService(Context.SENSOR_SERVICE);
      if (sensorManager != null) {
         Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
         if (sensor != null) {
            // This is a one-shot reading. The entry arrives later, stamped with whatever the
            // recording time is when the first event comes in.
            sensorManager.registerListener(
               new SensorEventListener() {
                  @Override
                  public void onSensorChanged(SensorEvent event) {
                     // Unregistering on the first event keeps later sensor readings from adding
                     // more thermal entries.
                     sensorManager.unregisterListener(this); // unregister immediately

                     float temp = event.values[0];

                     if (!Float.isNaN(temp)) {
                        if (temp <= 40) {
                           OnThermalStateChanged(PowerManager.THERMAL_STATUS_NONE);
                        }
                        else if (temp <= 55) {
                           OnThermalStateChanged(PowerManager.THERMAL_STATUS_LIGHT);
                        }
                        else if (temp <= 70) {
                           OnThermalStateChanged(PowerManager.THERMAL_STATUS_MODERATE);
                        }
                        else {
                           OnThermalStateChanged(PowerManager.THERMAL_STATUS_SEVERE);
                        }
                     }
                     else {
                        // -1 hits the default branch of OnThermalStateChanged, so a NaN reading
                        // records nothing.
                        OnThermalStateChanged(-1);
                     }
                  }

                  @Override
                  public void onAccuracyChanged(Sensor sensor, int accuracy) { }
               },
               sensor,
               SensorManager.SENSOR_DELAY_NORMAL
            );

            // Returning here leaves thermalStateChanges empty until the sensor reports, if it ever
            // does.
            return;
         }
      }

      // nothing! Shucks
      OnThermalStateChanged(-1);
   }

   // compile data for upload
   public HashMap<String, Object> CompileDataForUpload() {
      HashMap<String, Object> ret = new HashMap<>();
      // The timestamp comes from the most recent ResetData.
      ret.put("timestamp", timestamp);
      ret.put("touches", touchData);
      ret.put("thermalState", thermalStateChanges);
      ret.put("memoryUsage", memoryUsageData);
      ret.put("lowPowerMode", lowPowerModeChanges);
      ret.put("battery", batteryLevelData);
      ret.put("orientation", orientationData);
      ret.put("focus", focusData);

      // cancel the memory scheduler
      if (memoryHandle != null && !memoryHandle.isCancelled()) {
         memoryHandle.cancel(true);
      }

      return ret;
   }

   /**
    * This method is not synchronized and does no deduplication, so each call adds one entry whose
    * reason mirrors the state.
    */
   public void HandleAppFocusChanged(boolean isFocused) {
      HashMap<String, Object> dct = new HashMap<>();
      dct.put("time", (long) currentRecordingTime);
      dct.put("state", isFocused);
      dct.put("reason", isFocused ? "GainedFocus" : "LostFocus");

      focusData.add(dct);
   }

   /**
    * Touches are grouped per pointer id. Each group has a start time, an optional end time and
    * samples whose t is relative to start.
    */
   public void HandleOnTouchEvent(IVTouchEvent event, int maskedActionType) {
      long time = (long) currentRecordingTime;
      boolean sampleAdded = false;

      String id = String.valueOf(event.pointerId);
      HashMap<String, Object> foundTouchData = GetTouchData(id);

      // The first event for a pointer opens a group and forces a sample, whether it is a down or a
      // move.
      if (foundTouchData == null) {
         foundTouchData = new HashMap<>();

         touchData.add(foundTouchData);
         foundTouchData.put("id", id);
         foundTouchData.put("start", time);

         sampleAdded = true; // updated for both Down and Move
      }

      // up event
      if (maskedActionType == MotionEvent.ACTION_POINTER_UP || maskedActionType == MotionEvent.ACTION_UP) {
         foundTouchData.put("end", time);

         // set a unique id
         foundTouchData.remove("id");
         // The id gets the end time appended, for example pointer 0 ending at 1234 becomes
         // "01234". A later touch on pointer 0 then no longer matches and opens a new group.
         foundTouchData.put("id", id + time);

         sampleAdded = true;
      }

      // The samples list is created on first use, and that also forces a sample.
      Object o = foundTouchData.get("samples");
      ArrayList<HashMap<String, Object>> samples = o == null ? new ArrayList<>() : (ArrayList<HashMap<String, Object>>) o;

      if (o == null) {
         foundTouchData.put("samples", samples);

         sampleAdded = true;
      }

      long startTime = (long) foundTouchData.get("start");
      long newTime = time - startTime;

      if (!sampleAdded) {
         // Moves are thrown out unless the last sample is at least 100 old. For example, after a
         // sample at 0, a move at 60 is dropped and one at 130 is kept.
         long lastTime = (long) samples.get(samples.size() - 1).get("t");
         if (newTime - lastTime >= 100) { // last sample was 100ms ago, create new sample
            sampleAdded = true;
         }
      }

      // create new sample
      if (sampleAdded) {
         View contentView = rootActivity.getWindow().getDecorView();

         // Coordinates are divided by the decor view size, for example x 540 in a view 1080 wide
         // gives 0.5.
         float x = event.xPos / contentView.getWidth();
         float y = event.yPos / contentView.getHeight();

         // x and y are clamped to 0..1, so touches outside the view land on its edge.
         if (x < 0) {
            x = 0;
         }
         else if (x > 1) {
            x = 1;
         }

         if (y < 0) {
            y = 0;
         }
         else if (y > 1) {
            y = 1;
         }

         // Example: with aspect ratio 0.5, x 0.8 becomes (0.3 * 0.5) + 0.5 = 0.65.
         if (contentView.getWidth() < contentView.getHeight()) {
            // view is taller than wide, scale x around the centre by the recorded aspect ratio
            x = (x - 0.5f) * recordedAspectRatio + 0.5f;
         }

         HashMap<String, Object> sample = new HashMap<>();
         sample.put("t", newTime);
         sample.put("x", x);
         sample.put("y", y);

         samples.add(sample);
      }
   }

   public void ResetData() {
      // The clock is zeroed before the seeding below, so every seeded entry is stamped 0.
      currentRecordingTime = 0;
      timestamp = new Date().getTime();

      touchData.clear();
      thermalStateChanges.clear();
      memoryUsageData.clear();
      lowPowerModeChanges.clear();
      batteryLevelData.clear();
      orientationData.clear();
      focusData.clear();

      // The thermal reading can arrive later through the sensor fallback.
      ReadThermalState();
      ReadBatteryChanges();

      // set initial state for memory
      Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
      Debug.getMemoryInfo(memInfo);
      HandleMemoryData(memInfo);

      // subscribe for memory updates
      if (memoryHandle != null && !memoryHandle.isCancelled()) {
         memoryHandle.cancel(true);
      }

      // Fixed delay means each poll starts 5 seconds after the previous one ends. The first poll
      // starts 5 seconds after the immediate reading above.
      memoryHandle = memoryScheduler.scheduleWithFixedDelay(
         () -> {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            Debug.getMemoryInfo(info);

            HandleMemoryData(info);
         },
         5,
         5,
         TimeUnit.SECONDS
      );

      // start device orientation logging
      int rotation = rootActivity.getWindowManager().getDefaultDisplay().getRotation();
      // Display rotation is fed in as the centre of its sector. The display turns against the
      // device, so 0 gives Portrait, 90 LandscapeLeft, 180 PortraitUpsideDown, and 270 or any
      // other value LandscapeRight.
      switch (rotation) {
         case Surface.ROTATION_0:
            // With the list just cleared, this seeds the first orientation entry.
            HandleOrientationChanges(0);
            break;

         case Surface.ROTATION_90:
            HandleOrientationChanges(270);
            break;

         case Surface.ROTATION_180:
            HandleOrientationChanges(180);
            break;

         default:
            HandleOrientationChanges(90);
            break;
      }
   }

   public void SetRecordingAspectRatio(float recordedAspectRatio) {
      // The value is read when each touch sample is made, so set it before touches arrive.
      this.recordedAspectRatio = recordedAspectRatio;
   }

   public void SetRecordingTime(float time) {
      // The recording clock moves only through this call. Entries made between calls share the
      // same time, which also affects the orientation window and the touch spacing.
      currentRecordingTime = time;
   }
}
