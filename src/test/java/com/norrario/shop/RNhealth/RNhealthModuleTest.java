/*
 * Tests RNhealthModule under Robolectric against a fake step counter sensor and the
 * StepCounterPrefs preferences, whose keys firstSteps, steps and lastReset the tests seed to steer
 * the module. Most tests call the module directly on the test thread; one mirrors React Native's
 * module thread. All of them collect callback arguments into successes and errors. Helpers store
 * consent, build a module already counting from a seeded baseline, send readings, and read today's
 * steps through a promise. Together the tests fix the call order of initialize before
 * startStepCounting, and the rules for baselines, reboots, new days and stopping.
 */
package com.norrario.shop.RNhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.norrario.shop.utils.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNhealthModuleTest {
  private Application app;
  private ReactApplicationContext reactContext;
  private ShadowSensorManager sensors;
  private Sensor stepSensor;
  private SharedPreferences stepPrefs;
  private final List<Object> successes = new ArrayList<>();
  private final List<Object> errors = new ArrayList<>();
  /**
   * Both callbacks keep only the first argument, the message or value the module passes.
   */
  private final Callback success = args -> successes.add(args[0]);
  private final Callback error = args -> errors.add(args[0]);

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    reactContext = new ReactApplicationContext(app);
    sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    sensors.addSensor(stepSensor);
    // The same preferences file that StepCounterServiceTest seeds; the tests write it to set up
    // baselines and read it to check them.
    stepPrefs = app.getSharedPreferences("StepCounterPrefs", Context.MODE_PRIVATE);
  }

  private RNhealthModule module() {
    // Takes the first entry, so this also relies on the package returning its module at index 0.
    return (RNhealthModule) new RNhealthPackage().createNativeModules(reactContext).get(0);
  }

  private void agree() {
    app.getSharedPreferences(SPUtil.FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean("agree", true).commit();
  }

  /** A module counting from a baseline already taken today, so start() needs no sensor reading. */
  private RNhealthModule counting(int firstSteps) {
    agree();
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    // lastReset = now keeps the day from rolling over, so the seeded baseline is used: with
    // firstSteps 12000, a reading of 12480 counts as 480.
    stepPrefs.edit().putInt("firstSteps", firstSteps).putLong("lastReset", System.currentTimeMillis()).commit();
    RNhealthModule module = module();
    module.initialize(success, error);
    module.startStepCounting(success, error);
    return module;
  }

  private void read(int steps) {
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, new float[]{steps}).build());
  }

  private Object stepsToday(RNhealthModule module) {
    List<Object> resolved = new ArrayList<>();
    // The module must settle the promise before returning, or get(0) throws; a rejection is
    // recorded as the string "rejected".
    module.getStepsToday(new PromiseImpl(args -> resolved.add(args[0]), args -> resolved.add("rejected")));
    return resolved.get(0);
  }

  @Test
  public void packageRegistersTheModuleAsRNhealth() {
    RNhealthPackage reactPackage = new RNhealthPackage();
    assertEquals("RNhealth", reactPackage.createNativeModules(reactContext).get(0).getName());
    assertTrue(reactPackage.createViewManagers(reactContext).isEmpty());
  }

  @Test
  public void initializeNeedsPrivacyConsent() {
    RNhealthModule module = module();
    module.initialize(success, error);
    // Without agree, the module reports this message through error and calls no success.
    assertEquals(List.of("Privacy policy not agreed."), errors);
    assertTrue(successes.isEmpty());

    agree();
    module.initialize(success, error);
    assertEquals(List.of("Initialization successful"), successes);
    // errors still holds only the earlier entry, so the consented call added none.
    assertEquals(1, errors.size());
  }

  @Test
  public void startStepCountingBeforeInitializeGoesToErrorAndStopDoesNothing() {
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    RNhealthModule module = module();
    module.startStepCounting(success, error);
    // Calling stop when nothing was started must neither throw nor leave a listener behind.
    module.stopStepCounting();
    assertEquals(1, errors.size());
    assertTrue(successes.isEmpty());
    assertTrue(sensors.getListeners().isEmpty());
  }

  @Test
  public void startStepCountingAsksPermissionTakesTodaysBaselineAndStartsTheService() throws Exception {
    agree();
    // Seeds a stale day with lastReset 1000 ms after the epoch, so the module must take a new
    // baseline instead of using firstSteps 100.
    stepPrefs.edit().putInt("steps", 4321).putInt("firstSteps", 100).putLong("lastReset", 1000L).commit();
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Gives the module a current activity, where the shadow records the permission request checked
    // below.
    reactContext.onHostResume(activity);
    RNhealthModule module = module();
    module.initialize(success, error);

    // As on React Native's module thread; the sensor reports once the listeners are registered.
    Thread start = new Thread(() -> module.startStepCounting(success, error));
    start.start();
    // The loop also ends if the start thread finishes early, so a failure cannot hang the test.
    while (sensors.getListeners().size() < 2 && start.isAlive()) {
      Thread.sleep(5);
    }
    read(12000);
    start.join();

    // startStepCounting succeeds with 0: the 12000 reading became today's baseline, so no steps
    // are counted yet.
    assertEquals(List.of("Initialization successful", 0), successes);
    assertTrue(errors.isEmpty());
    String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    assertEquals(Manifest.permission.ACTIVITY_RECOGNITION, asked[0]);
    assertEquals(12000, stepPrefs.getInt("firstSteps", -1));
    // Besides counting in-process, the module is expected to start StepCounterService.
    assertEquals(StepCounterService.class.getName(),
      shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test
  public void withoutAReadingAtStartTheFirstEventTakesTodaysBaseline() {
    agree();
    shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
    // Permission is already granted here, so no activity is needed. The stale lastReset means the
    // first event replaces firstSteps 100.
    stepPrefs.edit().putInt("steps", 4321).putInt("firstSteps", 100).putLong("lastReset", 1000L).commit();
    RNhealthModule module = module();
    module.initialize(success, error);
    module.startStepCounting(success, error);
    assertEquals(List.of("Initialization successful", 0), successes);

    read(12000);
    // The first event, 12000, becomes the baseline and gives 0; then 12480 gives 480.
    assertEquals(0, stepsToday(module));
    read(12480);
    assertEquals(480, stepsToday(module));
  }

  @Test
  public void countingTakesTheDifferenceResetsOnANewDayAndCountsAfterReboot() {
    RNhealthModule module = counting(12000);
    assertEquals(List.of("Initialization successful", 0), successes);
    read(12480);
    assertEquals(480, stepsToday(module));

    // A reading below the baseline (300 < 12000) is counted whole, as a counter restarted by a
    // reboot. After it the baseline acts as 0, so 12100 gives 12100, not 100.
    read(300);
    assertEquals(300, stepsToday(module));
    read(12100);
    assertEquals(12100, stepsToday(module));

    // A lastReset one day back makes the next reading start a new day: 13000 becomes firstSteps
    // and counts 0, then 13050 gives 50.
    stepPrefs.edit().putLong("lastReset", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
    read(13000);
    assertEquals(0, stepsToday(module));
    assertEquals(13000, stepPrefs.getInt("firstSteps", -1));
    read(13050);
    assertEquals(50, stepsToday(module));
  }

  @Test
  public void stopStepCountingIgnoresLaterReadings() {
    RNhealthModule module = counting(12000);
    read(12100);
    module.stopStepCounting();
    // This reading is ignored after stop, so the count stays at 12100 − 12000 = 100.
    read(12900);
    assertEquals(100, stepsToday(module));
    assertTrue(sensors.getListeners().isEmpty());
  }
}
