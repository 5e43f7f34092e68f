package com.example.alarmactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alarmcentre.IpacsAlarmCentre;
import brimeNex.brimeNex.IpacsClient;
import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import velriLin.IpacsLogger;

@RunWith(RobolectricTestRunner.class)
public class AlarmactivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
  private ActivityController<Alarmactivity> controller;
  private Alarmactivity activity;
  private Button alarmButton;
  private ProgressBar bar;
  private IpacsAlarmCentre centre;

  @Before
  public void setUp() {
    // commit writes synchronously, so the value is in place when setup creates the activity.
    PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_address", "127.0.0.1").commit();
    // setup drives the activity through create, start and resume.
    controller = Robolectric.buildActivity(Alarmactivity.class).setup();
    activity = controller.get();
    alarmButton = activity.findViewById(R.id.alarmbutton);
    bar = activity.findViewById(R.id.progressBar1);
  }

  @After
  public void tearDown() {
    if (activity.client != null) {
      activity.client.stop();
    }
    if (centre != null) {
      centre.close();
    }
  }

  @Test
  public void startsWithItsViewsAndADiscovery() {
    assertNotNull(activity.findViewById(R.id.cancelbutton));
    assertTrue(alarmButton.isEnabled());
    assertEquals(View.GONE, bar.getVisibility());
    // The activity starts a Bluetooth discovery as soon as it is shown.
    assertTrue(adapter.isDiscovering());
  }

  @Test
  public void alarmButtonSendsTheAlarmToTheCentre() throws Exception {
    File log = new File("target/centre-app.log");
    // Deleted first so the file holds only this run's log.
    log.delete();
    IpacsLogger logger = new IpacsLogger(log.getPath());
    logger.setLogToFileMode(true);
    centre = new IpacsAlarmCentre(logger);
    alarmButton.performClick();
    // The click disables the button and shows the bar at once, before the session has ended.
    assertFalse(alarmButton.isEnabled());
    assertEquals(View.VISIBLE, bar.getVisibility());
    waitForButton();
    String text = new String(Files.readAllBytes(log.toPath()));
    // (?s) lets the dots span lines. The pattern also fixes the order: the medical alarm is
    // received, then a voice session is initiated, then the slave is disconnected.
    assertTrue(text, text.matches("(?s).*Received alarm type: 10,Medical +Alarm code: 05855 .*"
        + "Initiated voice session.*Disconnected from IPACS slave.*"));
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void doneThatArrivesInTheBackgroundShowsOnReturn() throws Exception {
    centre = new IpacsAlarmCentre(new IpacsLogger("unused"));
    alarmButton.performClick();
    // Paused before the session ends, so DONE arrives while the activity is in the background.
    controller.pause();
    // Reads the client's private started field and waits up to about 30 s for it to become false.
    for (int i = 0; i < 300 && (boolean) ReflectionHelpers.getField(activity.client, "started"); i++) {
      Thread.sleep(100);
    }
    // Runs the main-thread work queued while paused, before the resume.
    shadowOf(Looper.getMainLooper()).idle();
    controller.resume();
    assertTrue(alarmButton.isEnabled());
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void cancelButtonStopsTheClientThatASecondPressLeftAlone() throws Exception {
    // No centre runs in this test. The 300 ms sleep lets the client get under way before the
    // second press.
    alarmButton.performClick();
    Thread.sleep(300);
    IpacsClient running = activity.client;
    alarmButton.performClick();
    // The second press leaves the running client in place rather than starting another.
    assertSame(running, activity.client);
    activity.findViewById(R.id.cancelbutton).performClick();
    // The click does not wait for the client's sessions to end; CANCEL comes after it.
    assertFalse(alarmButton.isEnabled());
    waitForButton();
    assertEquals(View.GONE, bar.getVisibility());
  }

  @Test
  public void bluetoothDeviceSendsTheAlarmAndRescans() throws Exception {
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // A device with a non-matching address changes nothing: the button stays enabled and discovery
    // goes on.
    found("11:22:33:44:55:66");
    assertTrue(alarmButton.isEnabled());
    assertTrue(adapter.isDiscovering());
    // This address sets off the alarm: the button is disabled, the bar is shown and discovery is
    // cancelled.
    found("00:a0:96:2a:49:17");
    assertFalse(alarmButton.isEnabled());
    assertEquals(View.VISIBLE, bar.getVisibility());
    assertFalse(adapter.isDiscovering());
    // After each discovery-finished broadcast a wakeup alarm is set, first 45000 ms ahead and then
    // 5000 ms ahead. Firing its PendingIntent and idling the looper must start discovery again.
    for (long ahead : new long[] {45000, 5000}) {
      broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
      ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
      assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
      assertEquals(SystemClock.elapsedRealtime() + ahead, next.getTriggerAtMs());
      next.operation.send();
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(adapter.isDiscovering());
    }
  }

  @Test
  public void bootStartsTheActivity() {
    broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(Alarmactivity.class.getName(), started.getComponent().getClassName());
    // Starting an activity from a broadcast receiver's context needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void destroyUnregistersTheReceivers() {
    // After destroy the rescan broadcast no longer starts discovery, so the receiver was
    // unregistered.
    controller.pause().stop().destroy();
    assertFalse(adapter.isDiscovering());
    broadcast(new Intent("start.new.bluetoothscan"));
    assertFalse(adapter.isDiscovering());
  }

  private void found(String address) {
    // Android itself takes only upper-case addresses, so a lower-case one is set behind its back.
    BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:00:00:00:00:00");
    ReflectionHelpers.setField(device, "mAddress", address);
    broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
  }

  private void broadcast(Intent intent) {
    app.sendBroadcast(intent);
    // Idling after each broadcast makes the receivers run before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void waitForButton() throws InterruptedException {
    // Idles on each 100 ms round so UI updates posted from the client's threads are applied. Gives
    // up after about 30 s.
    for (int i = 0; i < 300 && !alarmButton.isEnabled(); i++) {
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(alarmButton.isEnabled());
  }
}
