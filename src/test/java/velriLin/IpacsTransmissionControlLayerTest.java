/*
 * Drives a master and a slave IpacsTransmissionControlLayer against each other over one loopback
 * socket. The master gets the tx buffer and rx slot, so its frames can be taken from tx without
 * being sent. The slave sends its replies through the socket to the socket's own port, where
 * received() picks them up. copy and altered give private 200-byte frames; altered changes one
 * byte and refits the CRC, so each candidate breaks only the intended rule. The tests cover every
 * encryption mode, rejected frames, repeated and out-of-sequence frames, length limits and
 * checkValidIpacsFrame.
 */
package velriLin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import velriLin.IpacsProtocolConstants.NODE_MODE;

/** A master layer and a slave layer; the slave's own socket stands for the master's address too. */
public class IpacsTransmissionControlLayerTest {
  private final IpacsLogger logger = new IpacsLogger("unused");
  private final InetAddress loopback = InetAddress.getLoopbackAddress();
  private final IpacsMessageBuffer tx = new IpacsMessageBuffer(logger, "tx", 200);
  private final IpacsPacketInterface rx = new IpacsPacketInterface(10);
  private DatagramSocket socket;
  private IpacsTransmissionControlLayer master;
  private IpacsTransmissionControlLayer slave;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks any free port. The 500 ms timeout keeps the waits that expect no reply short.
    socket = new DatagramSocket(0, loopback);
    socket.setSoTimeout(500);
    // Both layers address the socket's own port, so every reply comes back to it.
    master = new IpacsTransmissionControlLayer(logger, "M", 1, 3, 77, loopback, socket.getLocalPort(), tx, 0, rx);
    slave = new IpacsTransmissionControlLayer(logger, "S", 1, 3, loopback, socket.getLocalPort(), socket);
  }

  @After
  public void tearDown() {
    socket.close();
  }

  /**
   * The master's next request, taken from its transmit buffer without waiting for a reply. A slave
   * takes a connection request (11) first.
   */
  private DatagramPacket request(int cmd) {
    // With the short wait of 10 passed here, commTarget returns 0 without a reply, and the frame
    // it built is left in tx. The 9 lands in data byte 13, as the first test checks.
    assertEquals(0, master.commTarget(cmd, 1, 9, 0, 0, 254, 0, 0, 10, 0, 0));
    return copy(tx.getData().getDatagramPacket());
  }

  private DatagramPacket received() throws Exception {
    DatagramPacket packet = new DatagramPacket(new byte[200], 200);
    socket.receive(packet);
    return packet;
  }

  private static DatagramPacket copy(DatagramPacket p) {
    // The copy gets its own array, so changing or decrypting it leaves the original and tx's array
    // alone.
    return new DatagramPacket(Arrays.copyOf(p.getData(), 200), p.getLength(), p.getAddress(), p.getPort());
  }

  /** A copy with one byte changed and, unless the change is to the CRC, a CRC that fits. */
  private DatagramPacket altered(DatagramPacket p, int index, int value) {
    DatagramPacket q = copy(p);
    byte[] b = q.getData();
    int len = q.getLength();
    b[index] = (byte) value;
    // The CRC sits big-endian in the last two bytes and covers the len-2 bytes before it. It is
    // recomputed unless the change hits the CRC itself.
    if (index < len - 2) {
      char crc = master.crc16CalcBuff(b, len - 2);
      b[len - 2] = (byte) (crc >> 8);
      b[len - 1] = (byte) crc;
    }
    return q;
  }

  @Test
  public void framesPassThePeersCheckInTheClearAndEachEncryptionMode() throws Exception {
    // Mode 0 sends the connection request (11) that a fresh slave needs first. Later modes send 20
    // on the connection already made.
    for (int mode = 0; mode <= 5; mode++) {
      master.setEncryptionMode(mode);
      slave.setEncryptionMode(mode);
      DatagramPacket request = request(mode == 0 ? 11 : 20);
      // Bit 0x80 of byte 1 is set exactly when a mode above 0 is in force.
      assertEquals(mode > 0, (request.getData()[1] & 0x80) != 0);
      assertTrue(slave.checkReceivedFrame(request, NODE_MODE.IPACS_SLAVE));
      // Byte 13 reads 9 after the check in every mode, so the check leaves the decrypted data in
      // the packet.
      assertEquals(9, request.getData()[13]);
      assertTrue(slave.prepAndSendReplyToMaster(socket, 254, 1, 42, 0, 0));
      DatagramPacket reply = received();
      assertTrue(master.checkReceivedFrame(reply, NODE_MODE.IPACS_MASTER));
      assertEquals(42, reply.getData()[13]);
    }
  }

  @Test
  public void framesThatBreakARuleAreRejected() throws Exception {
    DatagramPacket request = request(11);
    byte[] b = request.getData();
    int len = request.getLength();
    // Each candidate breaks one rule: 14 bytes is too short, byte 0 set to 2 is a newer version,
    // the CRC is off by one, byte 5 says channel 4 instead of 3, and the source address or port is
    // wrong. Byte 3 set to 0x80 marks a response where a request is expected.
    DatagramPacket[] slaveRejects = {
      new DatagramPacket(b, 14, loopback, request.getPort()),
      altered(request, 0, 2), // newer version
      altered(request, len - 1, b[len - 1] + 1), // CRC
      altered(request, 5, 4), // channel
      new DatagramPacket(b, len, InetAddress.getByName("127.0.0.2"), request.getPort()),
      new DatagramPacket(b, len, loopback, request.getPort() + 1),
      altered(request, 3, 0x80), // a response where a request is expected
    };
    for (DatagramPacket p : slaveRejects) {
      // Several candidates share the request's array b, so each is checked on a copy and the
      // request stays intact for the final check.
      assertFalse(slave.checkReceivedFrame(copy(p), NODE_MODE.IPACS_SLAVE));
    }
    // After all the rejections the untouched request still passes.
    assertTrue(slave.checkReceivedFrame(request, NODE_MODE.IPACS_SLAVE));
    slave.prepAndSendReplyToMaster(socket, 254);
    DatagramPacket reply = received();
    byte[] r = reply.getData();
    DatagramPacket[] masterRejects = {
      altered(reply, 3, 0), // a request where a response is expected
      altered(reply, 8, r[8] + 1), // session id
      altered(reply, 10, r[10] + 1), // Fseq
    };
    for (DatagramPacket p : masterRejects) {
      assertFalse(master.checkReceivedFrame(p, NODE_MODE.IPACS_MASTER));
    }
    assertTrue(master.checkReceivedFrame(reply, NODE_MODE.IPACS_MASTER));
  }

  @Test
  public void slaveResendsItsReplyToARepeatedFrameAndSkipsOneOutOfSequence() throws Exception {
    DatagramPacket request = request(11);
    // Copied before the check, so the repeat is the frame exactly as first received.
    DatagramPacket repeated = copy(request);
    assertTrue(slave.checkReceivedFrame(request, NODE_MODE.IPACS_SLAVE));
    slave.prepAndSendReplyToMaster(socket, 254);
    byte[] reply = Arrays.copyOf(received().getData(), 15);
    // The repeat is refused, yet the slave sends its earlier reply again; its first 15 bytes must
    // match.
    assertFalse(slave.checkReceivedFrame(repeated, NODE_MODE.IPACS_SLAVE));
    assertArrayEquals(reply, Arrays.copyOf(received().getData(), 15));
    DatagramPacket next = request(20);
    // Fseq is bytes 9 and 10 big-endian. For an Fseq of 2, adding 300 gives 302, stored as 0x01
    // and 0x2E.
    int fseq = ((next.getData()[9] & 0xff) << 8 | (next.getData()[10] & 0xff)) + 300;
    // The two nested altered calls each refit the CRC, so only the sequence is wrong.
    assertFalse(slave.checkReceivedFrame(altered(altered(next, 9, fseq >> 8), 10, fseq), NODE_MODE.IPACS_SLAVE));
    try {
      received();
      throw new AssertionError("a frame out of sequence was answered");
    } catch (SocketTimeoutException expected) {
      // Skipping the out-of-sequence frame leaves the slave still accepting the in-sequence one.
      assertTrue(slave.checkReceivedFrame(next, NODE_MODE.IPACS_SLAVE));
    }
  }

  @Test
  public void commTargetRefusesTooLongDataAndTooShortReplies() throws Exception {
    // 161 bytes of data are refused with 4 by both commTarget and commTargetBuff.
    assertEquals(4, master.commTarget(20, 161, 0, 0, 0, 254, 0, 0, 10, 0, 0));
    assertEquals(4, master.commTargetBuff(20, 161, new byte[200], 254, 0, 0, 10, 0, 0));
    // Runs asynchronously. It takes the master's request from tx, lets the slave reply, and puts
    // that reply into rx while commTarget waits.
    CompletableFuture<Void> slaveSide = CompletableFuture.runAsync(() -> {
      try {
        IpacsDataPacket request;
        while ((request = tx.getData()) == null) {
          // getData() gives null once it has waited
        }
        slave.checkReceivedFrame(request.getDatagramPacket(), NODE_MODE.IPACS_SLAVE);
        slave.prepAndSendReplyToMaster(socket, 254);
        rx.putData(new IpacsDataPacket(received(), 0));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // With these arguments the slave's plain reply makes commTarget return 5.
    assertEquals(5, master.commTarget(11, 0, 0, 0, 0, 254, 0, 0, 2000, 0, 1));
    // get rethrows any failure from the slave side, so the test cannot pass when that side failed.
    slaveSide.get();
  }

  @Test
  public void checkValidIpacsFrameChecksLengthVersionAndCrc() {
    DatagramPacket frame = request(11);
    int len = frame.getLength();
    assertTrue(master.checkValidIpacsFrame(new IpacsDataPacket(copy(frame), 0)));
    // A 14-byte frame is too short to be valid.
    assertFalse(master.checkValidIpacsFrame(new IpacsDataPacket(new DatagramPacket(frame.getData(), 14, loopback, 1), 0)));
    assertFalse(master.checkValidIpacsFrame(new IpacsDataPacket(altered(frame, 0, 2), 0)));
    // Changing the CRC's high byte leaves the CRC unrefitted, so the frame fails the CRC check.
    assertFalse(master.checkValidIpacsFrame(new IpacsDataPacket(altered(frame, len - 2, frame.getData()[len - 2] + 1), 0)));
  }
}
