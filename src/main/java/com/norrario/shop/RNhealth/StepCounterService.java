/*
 * Runs as a foreground service that rebaselines the shared step data at each local midnight.
 * onCreate posts the notification, looks up the step counter and schedules a one-shot wake-up
 * alarm whose broadcast goes to StepResetReceiver; a time, date or timezone change re-runs that
 * scheduling. When onStartCommand receives a reset action, it listens for one sensor reading.
 * onSensorChanged stores that reading as the new baseline with 0 steps, then unregisters and
 * schedules the next midnight; without a sensor, the count is cleared directly. Keys and file name
 * match StepCounter, so both classes work on the same stored values.
 */
package com.norrario.shop.RNhealth;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.norrario.shop.R;

import java.util.Calendar;

public class StepCounterService extends Service implements SensorEventListener {
  private static final String TAG = "StepCounterService";
  private static final String PREFS_NAME = "StepCounterPrefs";
  private static final String STEPS_KEY = "steps";
  private static final String FIRST_STEPS_KEY = "firstSteps";
  private static final String LAST_RESET_KEY = "lastReset";
  /**
   * Static, so it outlives a single instance within the process; onCreate sets it and onDestroy
   * clears it.
   */
  private static boolean isServiceRunning = false;

  private SensorManager sensorManager;
  private Sensor stepCounterSensor;
  private SharedPreferences sharedPreferences;
  private AlarmManager alarmManager;
  /**
   * Kept so that a reschedule from this instance can cancel the alarm it set before.
   */
  private PendingIntent resetPendingIntent;
  
  // 时间变化广播接收器，在onCreate中注册
  private BroadcastReceiver timeChangedReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "onCreate called");

    // 防止多个服务实例同时运行
    if (isServiceRunning) {
      Log.w(TAG, "Service is already running, stopping duplicate instance");
      stopSelf();
      return;
    }
    isServiceRunning = true;

    alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

    // 设置服务为前台服务，确保在后台持续运行
    Notification notification = getNotification();
    // A service started with startForegroundService must call startForeground soon afterwards, or
    // the system stops it; id 1 identifies this ongoing notification.
    startForeground(1, notification);

    // 初始化传感器
    sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    stepCounterSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
    if (stepCounterSensor == null) {
      Log.e(TAG, "设备不支持步数传感器");
    }

    // Set before scheduleMidnightReset so the next trigger time can be saved; while it is null,
    // that save is skipped.
    sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    
    // 服务启动时设置定时器
    scheduleMidnightReset(0, 0);
    
    // 注册时间变化广播接收器，以便在时间更改时重新设置定时器
    registerTimeChangedReceiver();
  }
  
  /**
   * 设置立即触发的测试定时器（仅用于开发测试）
   */
  private void scheduleImmediate() {
    Log.i(TAG, "设置即时闹钟用于测试");
    
    // 创建触发立即执行的Intent
    Intent intent = new Intent(this, StepResetReceiver.class);
    intent.setAction("com.norrario.shop.STEP_COUNTER_RESET_TEST");
    
    // 创建PendingIntent
    PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 9999, intent, 
      PendingIntent.FLAG_CANCEL_CURRENT | 
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    
    // 设置15秒后触发的定时器
    long time = System.currentTimeMillis() + 15 * 1000; // 15秒后触发
    
    try {
      if (alarmManager != null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          if (alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
          } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
          }
        } else {
          alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        
        Log.i(TAG, "已设置测试闹钟，将在15秒后触发");
      }
    } catch (Exception e) {
      Log.e(TAG, "设置测试闹钟失败: " + e.getMessage(), e);
    }
  }
  
  /**
   * 注册时间变化广播接收器
   */
  private void registerTimeChangedReceiver() {
    Log.i(TAG, "动态注册时间变化广播接收器");
    
    // 创建广播接收器
    timeChangedReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i(TAG, "收到时间变化广播: " + action);
        
        // 无论什么时间变化，都重新设置定时器
        if (Intent.ACTION_TIME_CHANGED.equals(action) || 
            Intent.ACTION_TIMEZONE_CHANGED.equals(action) ||
            Intent.ACTION_DATE_CHANGED.equals(action)) {
          
          // 重新设置定时器（使用默认的0:00）
          scheduleMidnightReset(0, 0);
        }
      }
    };
    
    // 注册广播接收器以接收时间变化通知
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
    intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
    
    // Unregistered in onDestroy, so the receiver lives only as long as this service.
    registerReceiver(timeChangedReceiver, intentFilter);
  }

  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel serviceChannel = new NotificationChannel(
        "StepCounterServiceChannel",
        "Step Counter Service Channel",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      NotificationManager manager = getSystemService(NotificationManager.class);
      if (manager != null) {
        manager.createNotificationChannel(serviceChannel);
      }
    }
  }

  private Notification getNotification() {
    // On API 26 and up, the channel is created before building, since the builder names it by id
    // and the channel's importance decides how the notice is shown.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // 创建通知渠道（如果尚未创建）
      NotificationChannel channel = new NotificationChannel(
        "StepCounterServiceChannel",
        "Step Counter Service Channel",
        NotificationManager.IMPORTANCE_MIN // 使用最低优先级
      );
      channel.setDescription("计步器服务通知频道");
      channel.enableLights(false);
      channel.enableVibration(false);
      channel.setShowBadge(false);

      NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
      if (manager != null) {
        manager.createNotificationChannel(channel);
      }

      // 构建通知对象
      return new Notification.Builder(this, "StepCounterServiceChannel")
        .setContentTitle("运动步数统计中")
        .setContentText("")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setOnlyAlertOnce(true) // 设置只提醒一次
        .build();
    } else {
      // Before API 26 there are no channels, so the minimum level is set on the notification
      // itself; secret visibility keeps it off the lock screen in both branches.
      return new Notification.Builder(this)
        .setContentTitle("运动步数统计中")
        .setContentText("")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setPriority(Notification.PRIORITY_MIN)
        .setVisibility(Notification.VISIBILITY_SECRET)
        .setOnlyAlertOnce(true) // 设置只提醒一次
        .build();
    }
  }

  /**
   * 设置每天指定时间的定时重置
   * @param defaultHour 默认小时（如0）
   * @param defaultMinute 默认分钟（如0）
   */
  private void scheduleMidnightReset(int defaultHour, int defaultMinute) {
    Log.i(TAG, "开始设置步数重置定时器，时间: " + defaultHour + ":" + defaultMinute);
    
    // 设置每天定时重置，使用固定的设置
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, defaultHour);
    calendar.set(Calendar.MINUTE, defaultMinute);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    
    // 如果当前时间已经过了设定时间，设置为明天
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
      Log.i(TAG, "已经过了设定时间，设置为明天");
      calendar.add(Calendar.DATE, 1);
    }

    // 最终确定的触发时间
    long triggerTime = calendar.getTimeInMillis();
    Log.i(TAG, "定时重置设置为: " + calendar.getTime());

    // 创建Intent和PendingIntent
    Intent intent = new Intent(this, StepResetReceiver.class);
    // 使用固定的Action，避免重复创建
    intent.setAction("com.norrario.shop.STEP_COUNTER_RESET_1001");

    // 取消之前的定时器（如果有）
    if (resetPendingIntent != null) {
      try {
        alarmManager.cancel(resetPendingIntent);
        Log.i(TAG, "已取消之前的定时器");
      } catch (Exception e) {
        Log.e(TAG, "取消定时器失败: " + e.getMessage());
      }
    }

    // 创建新的PendingIntent
    resetPendingIntent = PendingIntent.getBroadcast(
      this,
      1001, // 使用固定ID而不是随机ID
      intent,
      PendingIntent.FLAG_CANCEL_CURRENT | 
        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)
    );

    try {
      // 在Android 12(API 31)及以上，需要检查是否有精确闹钟权限
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // From API 31, exact alarms need the app to hold that permission; without it, the inexact
        // set lets the system deliver near midnight rather than exactly at it.
        if (alarmManager.canScheduleExactAlarms()) {
          // 使用精确闹钟
          alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, resetPendingIntent);
          Log.i(TAG, "使用精确闹钟，定时重置设置为: " + calendar.getTime());
        } else {
          // 使用非精确闹钟（系统会尽量在这个时间触发）
          alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, resetPendingIntent);
          Log.i(TAG, "使用非精确闹钟，定时重置设置为: " + calendar.getTime());
        }
      } else {
        // Android 12以下直接使用精确闹钟
        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, resetPendingIntent);
        Log.i(TAG, "使用精确闹钟，定时重置设置为: " + calendar.getTime());
      }
      
      // 无论使用哪种闹钟，都保存下次重置时间
      if (sharedPreferences != null) {
        // The stored value is the computed midnight, not the moment delivery actually happens.
        sharedPreferences.edit().putLong("next_reset_time", triggerTime).apply();
        Log.i(TAG, "已将下次重置时间保存到SharedPreferences: " + calendar.getTime());
      }
    } catch (SecurityException e) {
      // setExact throws this when exact alarms are not permitted, for instance if the permission
      // is revoked after the check; the plain set below needs no such permission, and
      // next_reset_time is not written on this path.
      Log.e(TAG, "设置闹钟错误: " + e.getMessage());
      // 如果设置精确闹钟失败，尝试设置非精确闹钟
      try {
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, resetPendingIntent);
        Log.i(TAG, "使用非精确闹钟（回退方案），定时重置设置为: " + calendar.getTime());
      } catch (Exception ex) {
        Log.e(TAG, "设置非精确闹钟也失败: " + ex.getMessage());
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "onStartCommand called with action: " + (intent != null ? intent.getAction() : "null"));
    if (intent != null) {
      String action = intent.getAction();
      // 处理任何步数重置相关的Action
      if ("RESET_STEPS".equals(action) || 
          (action != null && action.startsWith("com.norrario.shop.STEP_COUNTER_RESET_"))) {
        Log.i(TAG, "收到重置步数请求");
        // 重置步数
        if (stepCounterSensor != null) {
          // SENSOR_DELAY_UI is enough because only one reading is needed; onSensorChanged
          // unregisters after the first event.
          boolean isRegistered = sensorManager.registerListener(
            this,
            stepCounterSensor,
            SensorManager.SENSOR_DELAY_UI
          );
          
          Log.w(TAG, "SensorListener registered: " + isRegistered);
          
          // 如果注册失败，直接重置步数
          if (!isRegistered) {
            Log.w(TAG, "注册传感器失败，尝试直接重置步数");
            resetStepsDirectly();
          }
        } else {
          Log.w(TAG, "stepCounterSensor is null，尝试直接重置步数");
          resetStepsDirectly();
        }
      }
    }
    // 设置返回值为START_STICKY，确保服务意外终止后会自动重启
    return START_STICKY;
  }
  
  /**
   * 直接重置步数，不依赖传感器
   */
  private void resetStepsDirectly() {
    Log.i(TAG, "直接重置步数");
    // Clears today's count and stamps the reset time but leaves the old baseline, so StepCounter's
    // next event, now on the same day, is measured from that baseline.
    if (sharedPreferences != null) {
      sharedPreferences.edit()
        .putInt(STEPS_KEY, 0)
        .putLong(LAST_RESET_KEY, System.currentTimeMillis())
        .apply();
      Log.i(TAG, "直接重置步数成功: steps = 0");
      scheduleMidnightReset(0, 0);
    } else {
      Log.e(TAG, "SharedPreferences is null");
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null keeps the service start-only; clients cannot bind to it.
    return null;
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // Every event is treated as the reset reading, since this listener is registered only for a
    // reset; it writes the same three keys as StepCounter's day change.
    Log.i(TAG, "开始重置步数");
    // 获取当前步数
    int currentSteps = (int) event.values[0];
    Log.i(TAG, "当前步数：" + currentSteps);
    // 重置步数
    if (sharedPreferences != null) {
      sharedPreferences.edit()
        .putInt(STEPS_KEY, 0)
        .putInt(FIRST_STEPS_KEY, currentSteps)
        .putLong(LAST_RESET_KEY, System.currentTimeMillis())
        .apply();
      Log.i(TAG, "Steps reset: steps = 0, firstSteps = " + currentSteps);
    } else {
      Log.e(TAG, "SharedPreferences is null");
    }

    // 注销传感器监听器
    sensorManager.unregisterListener(this);
    
    // 设置下一次定时重置
    scheduleMidnightReset(0, 0);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    // Do nothing
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "onDestroy called");
    // 清理传感器监听器
    if (sensorManager != null) {
      // Removes this listener in case the service stops while a reset reading is still pending.
      sensorManager.unregisterListener(this);
    }
    
    // 注销时间变化广播接收器
    if (timeChangedReceiver != null) {
      try {
        unregisterReceiver(timeChangedReceiver);
        Log.i(TAG, "已注销时间变化广播接收器");
      } catch (Exception e) {
        Log.e(TAG, "注销时间变化广播接收器失败: " + e.getMessage());
      }
    }
    
    // 这里不取消闹钟
    isServiceRunning = false;
  }
}
