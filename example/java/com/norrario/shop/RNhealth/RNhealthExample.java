/*
 * Drives RNhealthModule end to end on a simulated device: it registers a fake step counter sensor,
 * takes the module from RNhealthPackage, and sends every module call through one single-thread
 * executor so the calls run in order and off the test thread. Consent is stored between two
 * initialize calls, and permission is granted before startStepCounting. The first sensor reading
 * is fed while that start call may still be running. Each later reading is followed by a
 * getStepsToday query, and a final reading after stopStepCounting shows what the stopped module
 * reports.
 */
package com.norrario.shop.RNhealth;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.norrario.shop.utils.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Example, not a test: plays React Native's part for RNhealth under Robolectric, calling the
 * module as the app's JavaScript would and printing what each callback and promise receives.
 * Step readings come from -Dsteps (README's example command).
 */
@RunWith(RobolectricTestRunner.class)
public class RNhealthExample {
  /**
   * Stands in for React Native's native modules thread: it has one worker, so submitted calls run
   * one at a time in the order they were submitted.
   */
  private final ExecutorService nativeModulesThread = Executors.newSingleThreadExecutor();

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The shadow lets the example register a fake step sensor and push readings to whatever
    // listeners the module registers.
    ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    sensors.addSensor(stepSensor);

    ReactApplicationContext reactContext = new ReactApplicationContext(app);
    RNhealthModule rnhealth = null;
    // Picks the module by name rather than by position; if no module matches, rnhealth stays null
    // and the first call fails when get() rethrows.
    for (NativeModule module : new RNhealthPackage().createNativeModules(reactContext)) {
      if (RNhealthModule.NAME.equals(module.getName())) {
        rnhealth = (RNhealthModule) module;
      }
    }
    // An effectively final copy, so the lambdas below can capture it.
    RNhealthModule module = rnhealth;

    // This first initialize runs before any consent is stored, so its output shows the no-consent
    // path.
    call(() -> module.initialize(print("initialize success"), print("initialize error")));
    // commit() writes synchronously, so the second initialize already sees agree = true.
    app.getSharedPreferences(SPUtil.FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
    System.out.println("(consent recorded: agree = true)");
    call(() -> module.initialize(print("initialize success"), print("initialize error")));

    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    System.out.println("(user grants activity recognition)");
    // Each comma-separated value, trimmed, becomes one reading; a value that is not a number stops
    // the run with NumberFormatException before any reading is sent.
    float[] readings = parse(System.getProperty("steps", "12000,12480,12950"));
    // Not waited on here, because the start call can stay busy until a reading arrives, and this
    // thread has to send that reading.
    Future<?> start = nativeModulesThread.submit(
      () -> module.startStepCounting(print("startStepCounting success"), print("startStepCounting error")));
    // The phone reports the current count once the counter and its one-shot reader listen.
    while (sensors.getListeners().size() < 2 && !start.isDone()) {
      Thread.sleep(5);
    }
    feed(sensors, stepSensor, readings[0]);
    // Waits for startStepCounting to finish, so the first getStepsToday sees the state it left.
    start.get();
    stepsToday(module);
    for (int i = 1; i < readings.length; i++) {
      feed(sensors, stepSensor, readings[i]);
      stepsToday(module);
    }

    call(module::stopStepCounting);
    System.out.println("stopStepCounting");
    // A reading 100 above the last one, sent after stop, so the next query shows whether the
    // stopped module still moves the total.
    feed(sensors, stepSensor, readings[readings.length - 1] + 100);
    stepsToday(module);
    // Without shutdown, the executor's non-daemon worker thread would outlive the example.
    nativeModulesThread.shutdown();
  }

  private void call(Runnable method) throws Exception {
    // get() blocks until the call finishes and rethrows any failure wrapped in ExecutionException,
    // which keeps the printed steps in order.
    nativeModulesThread.submit(method).get();
  }

  private void stepsToday(RNhealthModule module) throws Exception {
    // PromiseImpl routes a resolved value to the first callback and a rejection to the second,
    // each printed with its label.
    call(() -> module.getStepsToday(new PromiseImpl(print("getStepsToday resolved"), print("getStepsToday rejected"))));
  }

  private static void feed(ShadowSensorManager sensors, Sensor stepSensor, float reading) {
    System.out.println("step sensor reads " + (int) reading);
    // Builds one event whose only value is the reading and delivers it to every listener
    // registered for the sensor.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, new float[]{reading}).build());
  }

  private static Callback print(String what) {
    // Arrays.toString prints every argument the module passes to the callback.
    return args -> System.out.println(what + ": " + Arrays.toString(args));
  }

  private static float[] parse(String steps) {
    String[] parts = steps.split(",");
    float[] readings = new float[parts.length];
    for (int i = 0; i < parts.length; i++) {
      readings[i] = Float.parseFloat(parts[i].trim());
    }
    return readings;
  }
}
