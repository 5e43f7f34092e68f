/*
 * Round-trips records through packRecordString and packRecordInt into unpackRecordsToString, and
 * checks how alarm types are described and indexed.
 */
package velriLin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class IpacsProtocolRoutinesTest {

  @Test
  public void recordsOfEachTypeSurviveAPackAndUnpack() {
    byte[] buff = new byte[64];
    // packRecordString returns the offset after its record, while packRecordInt returns the length
    // it wrote, hence the assignment here and += below.
    int at = IpacsProtocolRoutines.packRecordString(1, "05855", buff, 0, false);
    int[][] records = {{2, 2, 300}, {3, 3, 0x123456}, {4, 2, 10}, {5, 2, 25}, {6, 4, 1122867}, {7, 1, 80},
      {8, 3, 66051}};
    for (int[] r : records) {
      at += IpacsProtocolRoutines.packRecordInt(r[0], r[1], r[2], buff, at);
    }
    // The expected offset is the sum of the eight packed record lengths, 37 bytes.
    assertEquals(7 + 4 + 5 + 4 + 4 + 5 + 3 + 5, at);
    assertEquals(" Alarm code: 05855  Event time: 300  Personal ID: 1193046  Adjusted time: 10  Action: 25 "
        + " Vivago wrist watch ID: 1122867  RSSI: 80  Vivago activity data (3): 1 2 3  ",
        IpacsProtocolRoutines.unpackRecordsToString(buff, 0));
    // The bytes after the last record are still zero, and unpacking from there gives null.
    assertNull(IpacsProtocolRoutines.unpackRecordsToString(buff, at));
    // A record of an unknown type is passed over whole, so the one after it is still read.
    byte[] unknown = new byte[16];
    at = IpacsProtocolRoutines.packRecordInt(9, 3, 0x020701, unknown, 0);
    IpacsProtocolRoutines.packRecordInt(7, 1, 80, unknown, at);
    assertEquals("  RSSI: 80 ", IpacsProtocolRoutines.unpackRecordsToString(unknown, 0));
  }

  @Test
  public void alarmTypesAreDescribedAndFound() {
    assertEquals("10,Medical", IpacsProtocolRoutines.getEventDescription(0x10));
    // An unknown type is described with its decimal value, here 255, and has no index.
    assertEquals("Undefined Alarm Type: 255", IpacsProtocolRoutines.getEventDescription(0xff));
    assertEquals(13, IpacsProtocolRoutines.getEventIndex(0x37));
    assertEquals(-1, IpacsProtocolRoutines.getEventIndex(0xff));
  }
}
