/*
 * Turns the cumulative hardware step counter into a per-day count kept in the same shared
 * preferences file that StepCounterService writes. start registers this object as a listener and,
 * on success, takes a baseline reading. Each later event subtracts that baseline and saves the
 * difference, or starts a new day when the stored reset time falls before local midnight.
 * getStepsToday only reads the saved value, so it lags until an event has arrived.
 */
package com.norrario.shop.RNhealth;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

public class StepCounter implements SensorEventListener {
  private static final String PREFS_NAME = "StepCounterPrefs";
  private static final String STEPS_KEY = "steps";
  private static final String FIRST_STEPS_KEY = "firstSteps";
  private static final String LAST_RESET_KEY = "lastReset";

  private SensorManager sensorManager;

  private Sensor stepCounterSensor;
  private SharedPreferences sharedPreferences;
  private Context context;

  public StepCounter(Context context) {
    this.context = context;
    sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

    stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (stepCounterSensor == null) {
      Log.w("onSensorChanged", "init 设备不支持步数传感器");
    }
    Log.w("onSensorChanged", "设备支持步数传感器");

    List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
    for (Sensor sensor : sensors) {
      Log.w("onSensorChanged", "Available sensor: " + sensor.getName());
    }

    // The file name and keys match StepCounterService, so both classes read and replace each
    // other's baseline and reset time.
    sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  public void start() {
    // The permission check that follows only logs its result; the listener is registered whether
    // or not permission was granted.
    if (stepCounterSensor != null) {
      // 在开始监听之前检查权限
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
        == PackageManager.PERMISSION_GRANTED) {
        Log.w("onSensorChanged", "权限已获取");
      } else {
        Log.w("onSensorChanged", "权限未获取");
      }

      // 注册传感器监听器
      boolean isRegistered = sensorManager.registerListener(this, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
      Log.w("onSensorChanged", "registerListener 成功: " + isRegistered);

      if (!isRegistered) {
        Log.e("onSensorChanged", "传感器监听注册失败，请检查设备或其他应用冲突。");
      } else {
        // The baseline is taken only after registration succeeds, so a failed start leaves the
        // stored counts untouched.
        initializeStepsIfNeeded();
      }
    } else {
      Log.w("onSensorChanged", "start 设备不支持步数传感器");
    }
  }


  /**
   * @desc 初始化步数
   */
  private void initializeStepsIfNeeded() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    // This is local midnight of the current day; a lastReset of 0 (never stored) is always before
    // it, so the first run always initializes.
    long todayStart = calendar.getTimeInMillis();

    long lastReset = sharedPreferences.getLong(LAST_RESET_KEY, 0);

    Log.w("onSensorChanged", "initializeStepsIfNeeded - lastReset: " + lastReset + ", todayStart: " + todayStart);

    // For instance, a reset stored at 21:00 yesterday is below today's midnight, so the baseline
    // is retaken; one stored at 08:00 today leaves everything as it is.
    if (lastReset < todayStart) {
      // 需要重置或初始化
      int currentSteps = getCurrentSteps();

      Log.w("onSensorChanged", "initializeStepsIfNeeded - 需要重置，当前步数: " + currentSteps);

      if (currentSteps < 0) {
        // No reading in time: only today's steps are cleared. lastReset stays before today, so the
        // first sensor event takes the baseline in onSensorChanged.
        sharedPreferences.edit().putInt(STEPS_KEY, 0).apply();
        return;
      }
      sharedPreferences.edit()
        .putInt(STEPS_KEY, 0)
        .putInt(FIRST_STEPS_KEY, currentSteps)
        .putLong(LAST_RESET_KEY, System.currentTimeMillis())
        .apply();
    } else {
      Log.w("onSensorChanged", "initializeStepsIfNeeded - 不需要重置");
    }
  }

  /**
   * 获取当前步数
   */
  private int getCurrentSteps() {
    try {
      if (stepCounterSensor != null) {
        // 使用 SensorEventListener 获取当前步数
        final int[] currentSteps = {-1};
        final Object lock = new Object();

        SensorEventListener tempListener = new SensorEventListener() {
          @Override
          public void onSensorChanged(SensorEvent event) {
            synchronized (lock) {
              // The step counter reports a float total since the last reboot, which is truncated
              // to int here.
              currentSteps[0] = (int) event.values[0];
              lock.notify();
            }
          }

          @Override
          public void onAccuracyChanged(Sensor sensor, int accuracy) {
          }
        };

        // Blocks the calling thread for up to 500 ms waiting for one reading. If none arrives in
        // time, the result stays -1. The saved baseline is returned only when an exception is
        // thrown.
        synchronized (lock) {
          // Registering while holding the lock means the callback cannot enter its synchronized
          // block and notify before wait starts, and wait releases the lock so that it can.
          sensorManager.registerListener(tempListener, stepCounterSensor, SensorManager.SENSOR_DELAY_FASTEST);
          // 等待最多500毫秒获取当前步数
          lock.wait(500);
          sensorManager.unregisterListener(tempListener);
        }

        Log.w("onSensorChanged", "getCurrentSteps - 从传感器获取到步数: " + currentSteps[0]);
        return currentSteps[0];
      }
    } catch (Exception e) {
      Log.e("onSensorChanged", "获取当前步数失败", e);
    }
    // 如果获取失败，返回上次保存的步数
    int savedSteps = sharedPreferences.getInt(FIRST_STEPS_KEY, 0);
    Log.w("onSensorChanged", "getCurrentSteps - 使用上次保存的步数: " + savedSteps);
    return savedSteps;
  }

  /**
   * 结束步数监听
   */
  public void stop() {
    Log.w("onSensorChanged", "开始注销registerListener");
    // Removes this listener from every sensor it was registered for; the baseline and counts stay
    // in prefs.
    sensorManager.unregisterListener(this);
  }


  @Override
  public void onSensorChanged(SensorEvent event) {
    Log.w("onSensorChanged", "监听到传感器变化:");

    int currentSteps = (int) event.values[0];
    int firstSteps = sharedPreferences.getInt(FIRST_STEPS_KEY, 0);
    long lastReset = sharedPreferences.getLong(LAST_RESET_KEY, 0);

    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    long todayStart = calendar.getTimeInMillis();

    Log.w("onSensorChanged", "lastReset:" + lastReset);
    Log.w("onSensorChanged", "todayStart:" + todayStart);

    // The first event after local midnight only stores its reading as the new baseline with 0
    // steps; counting resumes from the next event.
    if (lastReset < todayStart) {
      Log.w("onSensorChanged", "开始重置:" + currentSteps);
      // 新的一天，重置步数
      sharedPreferences.edit()
        .putInt(STEPS_KEY, 0)
        .putInt(FIRST_STEPS_KEY, currentSteps)
        .putLong(LAST_RESET_KEY, System.currentTimeMillis())
        .apply();
    } else {
      Log.w("onSensorChanged", "currentSteps:" + currentSteps);

      // 更新今日步数
      int stepsToday;
      // The cumulative counter restarts on reboot, so a reading below the baseline is taken whole
      // as today's count and the baseline is rebased to 0.
      if (currentSteps >= firstSteps) {
        stepsToday = currentSteps - firstSteps;
      } else {
        // 计数小于起始值时，直接使用当前计数
        stepsToday = currentSteps;
        firstSteps = 0;
      }
      // Writing the baseline back changes it only in the rebase case; otherwise the value just
      // read is stored again.
      sharedPreferences.edit()
        .putInt(STEPS_KEY, stepsToday)
        .putInt(FIRST_STEPS_KEY, firstSteps)
        .apply();
    }
  }

  public int getStepsToday() {
    // Defaults to 0 when no event has been saved yet.
    int steps = sharedPreferences.getInt(STEPS_KEY, 0);
    Log.w("onSensorChanged", "getStepsToday:" + steps);
    return steps;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Do nothing
  }
}
