/*
 * Connects a React Native JavaScript layer to the step counter. A StepCounter is built only once
 * the stored "agree" flag is true, either in the constructor or later through initialize.
 * startStepCounting asks for the activity-recognition permission, starts listening and launches
 * StepCounterService as a foreground service. The start callback and getStepsToday both report the
 * count StepCounter last saved in shared preferences.
 */
package com.norrario.shop.RNhealth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norrario.shop.utils.SPUtil;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

@ReactModule(name = RNhealthModule.NAME)
public class RNhealthModule extends ReactContextBaseJavaModule {
  public static final String NAME = "RNhealth";

  private static ReactApplicationContext reactContext;

  private StepCounter stepCounter;

  /**
   * Requests only on API 29 and up, where activity recognition is a runtime permission; the
   * request is asynchronous, so the caller carries on before the user answers.
   */
  public void checkPermissions(ReactApplicationContext context) {
    // Permission request logic
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION)
        != PackageManager.PERMISSION_GRANTED) {
        // 触发权限请求
        ActivityCompat.requestPermissions(
          getCurrentActivity(),
          new String[]{
            Manifest.permission.ACTIVITY_RECOGNITION
          },
          1);
      }
    }
  }

  public RNhealthModule(ReactApplicationContext context) {
    super(context);
    RNhealthModule.reactContext = context;


    // 只有在用户已经同意隐私政策的情况下才初始化
    if (SPUtil.getBoolean(context, "agree", false)) {
      stepCounter = new StepCounter(context);
    }
  }

  @ReactMethod
  public void initialize(Callback success, Callback error) {
    if (!SPUtil.getBoolean(reactContext, "agree", false)) {
      error.invoke("Privacy policy not agreed.");
      return;
    }

    try {
      // Calling initialize again keeps the existing counter rather than registering a second
      // listener.
      if (stepCounter == null) {
        stepCounter = new StepCounter(reactContext);
      }
      success.invoke("Initialization successful");
    } catch (Exception e) {
      error.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void startStepCounting(Callback success, Callback error) {
    // If neither the constructor nor initialize created the counter, the start call below throws
    // and its message goes to the error callback.
    checkPermissions(reactContext);
    try {
      stepCounter.start();
      ContextCompat.startForegroundService(reactContext, new Intent(reactContext, StepCounterService.class));
      // Reports the stored count at once, before any new sensor event has been processed.
      success.invoke(stepCounter.getStepsToday());
    } catch (Exception e) {
      error.invoke(e.getMessage());
    }
  }

  @ReactMethod
  public void stopStepCounting() {
    // Only the sensor listener is removed; the foreground service started earlier keeps running.
    if (stepCounter != null) {
      stepCounter.stop();
    }
  }

  @ReactMethod
  public void getStepsToday(Promise promise) {
    try {
      promise.resolve(stepCounter.getStepsToday());
    } catch (Exception e) {
      promise.reject("ERROR", e.getMessage());
    }
  }

  @Override
  public String getName() {
    return NAME;
  }
}
