/*
 * Runs IpacsClient against a local IpacsAlarmCentre and checks what the centre logs.
 * runAgainstCentre logs the centre to a fresh file and counts DONE statuses from the client's
 * callback. It waits for one per client, then returns the log for the tests to match.
 */
package brimeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alarmcentre.IpacsAlarmCentre;
import brimeNex.brimeNex.IpacsClient;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import velriLin.IpacsLogger;
import velriLin.IpacsProtocolConstants;

public class IpacsClientTest {

  /** Runs clients against the stand-in centre until each session is DONE; returns the centre's log. */
  static String runAgainstCentre(IpacsClientParameters params) throws Exception {
    // The nanoTime suffix gives every run its own log file, so one run never reads another's
    // lines.
    File file = new File("target/centre-" + System.nanoTime() + ".log");
    IpacsLogger logger = new IpacsLogger(file.getPath());
    logger.setLogToFileMode(true);
    AtomicInteger done = new AtomicInteger();
    params.serverAdress = "127.0.0.1";
    // Only DONE adds 1, so other statuses the client reports do not count towards completion.
    IpacsClient client = new IpacsClient(status -> done.addAndGet(status.equals("DONE") ? 1 : 0));
    // try-with-resources closes the centre before the finally block stops the client.
    try (IpacsAlarmCentre centre = new IpacsAlarmCentre(logger)) {
      client.start(0, false, params);
      // Polls every 100 ms for at most 300 rounds, about 30 s.
      for (int i = 0; i < 300 && done.get() < params.clientCount; i++) {
        Thread.sleep(100);
      }
    } finally {
      client.stop();
    }
    assertEquals(params.clientCount, done.get());
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test
  public void threeClientsSendRandomAlarmsToTheCentre() throws Exception {
    IpacsClientParameters params = new IpacsClientParameters();
    params.clientCount = 3;
    params.clientDelay = 200;
    params.randomizeAlarmType = true;
    params.alarmCode = "05855";
    String log = runAgainstCentre(params);
    List<String> known = Arrays.asList(IpacsProtocolConstants.ALARMTYPE_STRINGS);
    // Group 1 is the alarm type description, and the pattern allows one or two spaces before the
    // alarm code. Each match must be a known type, and exactly three must appear.
    Matcher alarm = Pattern.compile("Received alarm type: (.*?)  ?Alarm code: 05855").matcher(log);
    int alarms = 0;
    while (alarm.find()) {
      assertTrue(alarm.group(1), known.contains(alarm.group(1)));
      alarms++;
    }
    assertEquals(log, 3, alarms);
    Set<String> ports = new HashSet<>();
    // Three different source ports show that each client sent from its own socket.
    Matcher connected = Pattern.compile("Connected to IPACS slave at adress: \\S+ port: (\\d+)").matcher(log);
    while (connected.find()) {
      ports.add(connected.group(1));
    }
    assertEquals(3, ports.size());
  }

  @Test
  public void nonMedicalAlarmIsDisconnectedWithoutAVoiceSession() throws Exception {
    IpacsClientParameters params = new IpacsClientParameters();
    params.clientCount = 1;
    params.alarmType = 0x20;
    params.alarmCode = "05855";
    String log = runAgainstCentre(params);
    // Alarm type 0x20 is logged as "20,Assault". The session must end with a disconnect, and no
    // voice session may be started.
    assertTrue(log, log.contains("Received alarm type: 20,Assault") && log.contains("Disconnected from IPACS slave"));
    assertFalse(log.contains("voice session"));
  }
}
