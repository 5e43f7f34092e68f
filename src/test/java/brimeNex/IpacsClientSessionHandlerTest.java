package brimeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsPacketInterface;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsTransmissionControlLayer;

public class IpacsClientSessionHandlerTest {
  private final IpacsLogger logger = new IpacsLogger("unused");
  private final InetAddress loopback = InetAddress.getLoopbackAddress();
  /**
   * Written on the session's thread through the callback and read by the test thread, hence
   * volatile.
   */
  private volatile String status;

  private IpacsClientSessionHandler startSession() {
    IpacsClientParameters params = new IpacsClientParameters();
    params.serverAdress = "127.0.0.1";
    params.alarmType = 0x10;
    params.alarmCode = "05855";
    IpacsClientSessionHandler session = new IpacsClientSessionHandler(logger, 0, params, s -> status = s);
    new Thread(session).start();
    return session;
  }

  private static DatagramPacket receive(DatagramSocket socket) throws Exception {
    // Anything past 200 bytes in a longer datagram is dropped by DatagramSocket.receive.
    DatagramPacket packet = new DatagramPacket(new byte[200], 200);
    socket.receive(packet);
    return packet;
  }

  /** Runs as master over the project's own layer, on the first IPACS port, once invited. */
  @Test
  public void sessionAnswersTheMastersRequests() throws Exception {
    IpacsClientSessionHandler session = startSession();
    try (DatagramSocket socket = new DatagramSocket(IpacsProtocolConstants.IPACS_PORTS[0], loopback)) {
      DatagramPacket invite = receive(socket);
      IpacsMessageBuffer tx = new IpacsMessageBuffer(logger, "tx", 200);
      IpacsPacketInterface rx = new IpacsPacketInterface(10);
      // Byte 5 of the invite is the byte the layer tests treat as the channel. Together with the
      // invite's source address and port, this lets the master answer the session on the socket
      // and channel it chose.
      IpacsTransmissionControlLayer master = new IpacsTransmissionControlLayer(logger, "M", 1,
          invite.getData()[5], 7, invite.getAddress(), invite.getPort(), tx, 0, rx);
      // tx.getData gives null after waiting with nothing queued, hence the null check. Send errors
      // are swallowed because the socket closes when the try block ends.
      new Thread(() -> {
        while (!socket.isClosed()) {
          IpacsDataPacket out = tx.getData();
          try {
            if (out != null) {
              socket.send(out.getDatagramPacket());
            }
          } catch (Exception closed) {
            // the test is over
          }
        }
      }).start();
      // Every datagram goes into the rx slot as socket 0. receive throws once the socket is
      // closed, which ends this thread.
      new Thread(() -> {
        try {
          while (true) {
            rx.putData(new IpacsDataPacket(receive(socket), 0));
          }
        } catch (Exception closed) {
          // the socket is closed at the end of the test
        }
      }).start();
      // The exchanges run in this fixed order, opening with the connection request (11), and each
      // must return 1.
      assertEquals(1, master.commTarget(11, 2, 1, 0, 0, 11, 0, 0, 2000, 0, 2));
      assertEquals(1, master.commTarget(20, 0, 0, 0, 0, 254, 0, 0, 2000, 0, 0));
      assertEquals(1, master.commTarget(99, 0, 0, 0, 0, 242, 0, 0, 2000, 0, 0));
      assertEquals(1, master.commTarget(20, 0, 0, 0, 0, 254, 0, 0, 2000, 0, 0));
      assertEquals(1, master.commTarget(30, 1, 5, 0, 0, 243, 0, 0, 2000, 0, 1));
      // The master's rx buffer holds the whole frame, so byte 13 is the first data byte of the
      // reply.
      assertEquals(2, master.getMasterRxBuffer()[13]);
      assertEquals(1, master.commTarget(30, 1, 0, 0, 0, 243, 0, 0, 2000, 0, 1));
      byte[] reply = master.getMasterRxBuffer();
      // Byte 15 carries the alarm type 0x10 set in startSession, and the records start at byte 16.
      assertEquals(0x10, reply[15]);
      // The record list ends with a zero length byte inside the data, before the CRC.
      assertEquals(0, reply[13 + master.getMasterRxDataSize() - 1]);
      assertEquals(" Alarm code: 05855 ", IpacsProtocolRoutines.unpackRecordsToString(reply, 16));
      assertEquals(1, master.commTarget(30, 1, 1, 0, 0, 243, 0, 0, 2000, 0, 1));
      assertEquals(2, master.getMasterRxBuffer()[13]);
      assertEquals(1, master.commTarget(30, 0, 0, 0, 0, 246, 0, 0, 2000, 0, 0));
    } finally {
      // Stopped in finally so the session thread does not outlive a failed assertion.
      session.stop();
    }
  }

  @Test
  public void sessionInvitesNineTimesOverTheThreePortsThenEnds() throws Exception {
    List<DatagramSocket> sockets = new ArrayList<>();
    List<Integer> invitedPorts = new ArrayList<>();
    int clientPort = 0;
    try {
      // A 20 ms timeout lets one pass poll each port without blocking on the silent ones.
      for (int port : IpacsProtocolConstants.IPACS_PORTS) {
        DatagramSocket socket = new DatagramSocket(port, loopback);
        socket.setSoTimeout(20);
        sockets.add(socket);
      }
      IpacsClientSessionHandler session = startSession();
      // The loop is bounded both by the session going inactive and by 1000 passes. With three
      // ports at 20 ms each, that is about 60 s at most.
      for (int i = 0; i < 1000 && session.getActive(); i++) {
        for (DatagramSocket socket : sockets) {
          try {
            DatagramPacket invite = receive(socket);
            // A datagram whose byte 12 is not 10 is recorded as -1, so any such frame makes the
            // final list comparison fail.
            invitedPorts.add(invite.getData()[12] == 10 ? socket.getLocalPort() : -1);
            // The session's source port is kept to prove afterwards that it was released.
            clientPort = invite.getPort();
          } catch (SocketTimeoutException nothing) {
            // next socket
          }
        }
      }
      assertFalse(session.getActive());
      // The ended session has closed its socket, so its port is free again.
      new DatagramSocket(clientPort).close();
    } finally {
      sockets.forEach(DatagramSocket::close);
    }
    // Three invites per port in IPACS_PORTS order; with three ports that is nine entries.
    List<Integer> expected = new ArrayList<>();
    for (int port : IpacsProtocolConstants.IPACS_PORTS) {
      expected.addAll(List.of(port, port, port));
    }
    assertEquals(expected, invitedPorts);
    // Read only after the session went inactive; DONE must be the last status it reported.
    assertEquals("DONE", status);
  }
}
