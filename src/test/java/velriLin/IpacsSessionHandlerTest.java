/*
 * Acts as a slave on a loopback socket against IpacsAlarmCentre, which runs the master side. The
 * test sends an unsolicited message and accepts the centre's connect frame. It then replies with
 * the values shown, which the centre logs as having no slave capabilities. The socket timeout then
 * proves the master sends nothing more, and the log must show the end of operation without a
 * disconnect.
 */
package velriLin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import alarmcentre.IpacsAlarmCentre;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import org.junit.Test;
import velriLin.IpacsProtocolConstants.NODE_MODE;

public class IpacsSessionHandlerTest {

  @Test
  public void slaveWithoutSlaveCapabilityEndsTheSessionWithoutADisconnect() throws Exception {
    // Deleted first so the log holds only this run.
    File file = new File("target/centre-nocapability.log");
    file.delete();
    IpacsLogger logger = new IpacsLogger(file.getPath());
    logger.setLogToFileMode(true);
    InetAddress loopback = InetAddress.getLoopbackAddress();
    try (IpacsAlarmCentre centre = new IpacsAlarmCentre(logger);
        DatagramSocket socket = new DatagramSocket(0, loopback)) {
      // The final receive relies on this 2 s timeout to show that no further frame comes.
      socket.setSoTimeout(2000);
      // The slave targets the centre's port, IPACS_PORTS[0].
      IpacsTransmissionControlLayer slave = new IpacsTransmissionControlLayer(logger, "S", 1, 0, loopback,
          IpacsProtocolConstants.IPACS_PORTS[0], socket);
      // The centre starts a new session handler for the first datagram from an unknown socket
      // address.
      slave.prepAndSendUnsolicitedMessage(10, 1, 1, 0, 0, NODE_MODE.IPACS_SLAVE);
      DatagramPacket connect = new DatagramPacket(new byte[200], 200);
      socket.receive(connect);
      assertTrue(slave.checkReceivedFrame(connect, NODE_MODE.IPACS_SLAVE));
      slave.prepAndSendReplyToMaster(socket, 11, 3, 0, 0, 0);
      try {
        socket.receive(new DatagramPacket(new byte[200], 200));
        throw new AssertionError("the master went on after a slave without slave capability");
      } catch (SocketTimeoutException expected) {
        // The log is read only after the 2 s wait, giving the handler time to write it.
        String log = new String(Files.readAllBytes(file.toPath()));
        assertTrue(log, log.contains("has no slave capabilities") && log.contains("end of operation"));
        assertFalse(log.contains("Disconnected"));
      }
    }
  }
}
