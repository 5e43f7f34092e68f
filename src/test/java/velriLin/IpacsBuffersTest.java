/*
 * Tests IpacsMessageBuffer as a first-in first-out queue, and IpacsPacketInterface as a slot that
 * keeps only the newest packet.
 */
package velriLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import org.junit.Test;

public class IpacsBuffersTest {

  @Test
  public void messageBufferIsAFifoFullAtOneBelowItsSize() {
    // A size of 3 takes only two packets: the third put returns false until a get frees room.
    IpacsMessageBuffer buffer = new IpacsMessageBuffer(new IpacsLogger("unused"), "test", 3);
    IpacsDataPacket[] packets = new IpacsDataPacket[3];
    for (int i = 0; i < 3; i++) {
      packets[i] = new IpacsDataPacket(new DatagramPacket(new byte[1], 1), i);
    }
    assertTrue(buffer.putData(packets[0]));
    assertTrue(buffer.putData(packets[1]));
    assertFalse(buffer.putData(packets[2]));
    assertSame(packets[0], buffer.getData());
    assertTrue(buffer.putData(packets[2]));
    assertSame(packets[1], buffer.getData());
    assertSame(packets[2], buffer.getData());
  }

  @Test
  public void packetInterfaceKeepsTheNewestAndTimesOut() {
    // 10 is the wait, in milliseconds, that an empty get takes, as the timing check below bears
    // out.
    IpacsPacketInterface slot = new IpacsPacketInterface(10);
    IpacsDataPacket older = new IpacsDataPacket(new DatagramPacket(new byte[1], 1), 0);
    IpacsDataPacket newer = new IpacsDataPacket(new DatagramPacket(new byte[1], 1), 1);
    slot.putData(older);
    // The second put replaces the first instead of queueing behind it.
    slot.putData(newer);
    assertSame(newer, slot.getData());
    long start = System.nanoTime();
    assertNull(slot.getData());
    // Allows 9 ms rather than 10 for timer coarseness; the empty get still returns null.
    assertTrue(System.nanoTime() - start >= 9_000_000);
  }
}
