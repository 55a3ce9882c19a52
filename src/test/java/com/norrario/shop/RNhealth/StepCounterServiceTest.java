/*
 * Tests StepCounterService under Robolectric: its foreground notification, the midnight alarm, the
 * reset it runs on a RESET_STEPS intent, its response to a time zone change, and cleanup on
 * destroy. Every test starts from StepCounterPrefs seeded with steps 800, firstSteps 11000 and a
 * lastReset far in the past, so a reset shows up as steps 0 with a recent lastReset. The expected
 * alarm time is recomputed by nextMidnight in the current default zone. tearDown destroys any
 * running service and restores the saved zone, because one test changes it.
 */
package com.norrario.shop.RNhealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.norrario.shop.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class StepCounterServiceTest {
  /**
   * Captured before any test changes the default, so tearDown can restore it for later tests.
   */
  private final TimeZone zone = TimeZone.getDefault();
  private Application app;
  private ShadowSensorManager sensors;
  private ShadowAlarmManager alarms;
  private SharedPreferences stepPrefs;
  private ServiceController<StepCounterService> service;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    stepPrefs = app.getSharedPreferences("StepCounterPrefs", Context.MODE_PRIVATE);
    // A lastReset of 5 ms after the epoch is older than any reset a test triggers, so
    // assertResetNow can spot a fresh one.
    stepPrefs.edit().putInt("steps", 800).putInt("firstSteps", 11000).putLong("lastReset", 5L).commit();
  }

  @After
  public void tearDown() {
    if (service != null) {
      service.destroy();
    }
    TimeZone.setDefault(zone);
  }

  private Sensor addStepSensor() {
    Sensor stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
    sensors.addSensor(stepSensor);
    return stepSensor;
  }

  /**
   * The start of tomorrow in the default zone: today's time fields are cleared and one day is
   * added, and Calendar.add rolls over month and year ends.
   */
  private static long nextMidnight() {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    calendar.add(Calendar.DATE, 1);
    return calendar.getTimeInMillis();
  }

  private void assertResetNow(long before) {
    assertEquals(0, stepPrefs.getInt("steps", -1));
    // before is taken ahead of the reset, so any lastReset the reset writes is at least before.
    assertTrue(stepPrefs.getLong("lastReset", 0) >= before);
  }

  @Test
  public void onCreatePostsTheNotificationAndSetsTheMidnightAlarm() {
    service = Robolectric.buildService(StepCounterService.class).create();

    Notification notification = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
    // getNextScheduledAlarm takes the alarm off the shadow's queue, while peekNextScheduledAlarm
    // leaves it there; the other tests use this to clear the first alarm.
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
    assertEquals(nextMidnight(), alarm.triggerAtTime);
    // The service also stores the alarm time under next_reset_time.
    assertEquals(nextMidnight(), stepPrefs.getLong("next_reset_time", 0));
  }

  @Test
  public void theFiredAlarmMakesOneReadingTheNewBaselineAndSetsTheNextAlarm() {
    Sensor stepSensor = addStepSensor();
    service = Robolectric.buildService(StepCounterService.class).create();
    long before = System.currentTimeMillis();

    // Firing delivers the alarm's intent, and once the main looper idles the receiver should have
    // started the service.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm());
    shadowOf(Looper.getMainLooper()).idle();
    Intent reset = shadowOf(app).getNextStartedService();
    assertEquals(StepCounterService.class.getName(), reset.getComponent().getClassName());
    // Robolectric does not run a started service on its own, so the test hands the captured intent
    // to the existing service.
    service.withIntent(reset).startCommand(0, 1);
    // The one reading taken during the reset becomes the new baseline, firstSteps 12000, and the
    // service stops listening after it.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, new float[]{12000}).build());

    assertResetNow(before);
    assertEquals(12000, stepPrefs.getInt("firstSteps", -1));
    assertFalse(sensors.hasListener(service.get()));
    assertEquals(nextMidnight(), alarms.getNextScheduledAlarm().triggerAtTime);

    // A fresh StepCounter reads the stored baseline, so 12300 counts as 12300 − 12000 = 300.
    StepCounter counter = new StepCounter(app);
    counter.start();
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepSensor, new float[]{12300}).build());
    assertEquals(300, counter.getStepsToday());
  }

  @Test
  public void withoutAReadingTheResetIsDirect() {
    long before = System.currentTimeMillis();
    service = Robolectric.buildService(StepCounterService.class).create();
    alarms.getNextScheduledAlarm();
    // No step sensor exists yet, so no reading can come: steps is zeroed at once and firstSteps
    // keeps 11000.
    service.withIntent(new Intent("RESET_STEPS")).startCommand(0, 1);
    assertResetNow(before);
    assertEquals(11000, stepPrefs.getInt("firstSteps", -1));
    assertEquals(nextMidnight(), alarms.getNextScheduledAlarm().triggerAtTime);
    service.destroy();

    addStepSensor();
    // Now a sensor exists but listener registration fails, and the reset is still expected to zero
    // steps.
    sensors.setForceListenersToFail(true);
    // Puts steps back to 800, so the zero checked below must come from this second reset.
    stepPrefs.edit().putInt("steps", 800).commit();
    service = Robolectric.buildService(StepCounterService.class).create();
    service.withIntent(new Intent("RESET_STEPS")).startCommand(0, 1);
    assertEquals(0, stepPrefs.getInt("steps", -1));
  }

  @Test
  public void aTimeZoneChangeMovesTheAlarmToTheNewMidnight() {
    service = Robolectric.buildService(StepCounterService.class).create();
    alarms.getNextScheduledAlarm();
    // Switches to a zone whose raw offset differs from the current one, so local midnight moves.
    TimeZone.setDefault(TimeZone.getTimeZone(zone.getRawOffset() == 0 ? "Asia/Shanghai" : "UTC"));

    // The broadcast reaches the service's receiver once the looper idles, and the alarm is
    // expected to move to midnight in the new zone.
    app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(nextMidnight(), alarms.getNextScheduledAlarm().triggerAtTime);
  }

  @Test
  public void onDestroyUnregistersListenerAndReceiverAndKeepsTheAlarm() {
    addStepSensor();
    service = Robolectric.buildService(StepCounterService.class).create();
    service.withIntent(new Intent("RESET_STEPS")).startCommand(0, 1);
    StepCounterService running = service.get();
    assertTrue(sensors.hasListener(running));

    service.destroy();
    // Cleared so that tearDown does not destroy the service a second time.
    service = null;
    assertFalse(sensors.hasListener(running));
    // The service leaves no receiver registered for time changes.
    assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_TIME_CHANGED)));
    // The midnight alarm stays scheduled after destroy.
    assertNotNull(alarms.peekNextScheduledAlarm());
  }
}
