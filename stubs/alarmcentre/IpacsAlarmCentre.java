/*
 * Stand-in for the IPACS alarm receiving centre, the outside server that IpacsClient invites and
 * that can't be had here. It binds a UDP socket on 127.0.0.1 at IPACS_PORTS[0] and joins it to
 * the project's own master session (velriLin.IpacsSessionHandler), which does the protocol work.
 * Start it with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=alarmcentre.IpacsAlarmCentre -Dexec.args=DEBUGLEVEL
 */
package alarmcentre;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velriLin.IpacsDataPacket;
import velriLin.IpacsLogger;
import velriLin.IpacsMessageBuffer;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsSessionHandler;

public class IpacsAlarmCentre implements AutoCloseable {

  private final DatagramSocket[] sockets = new DatagramSocket[1];
  private final IpacsLogger logger;
  private final IpacsMessageBuffer txBuffer;
  private final Map<String, IpacsSessionHandler> handlers = new ConcurrentHashMap<>();
  private volatile boolean running = true;
  private int sessionCount = 0;

  public IpacsAlarmCentre(final IpacsLogger logger) throws IOException {
    this.logger = logger;
    txBuffer = new IpacsMessageBuffer(logger, "AlarmCentre", IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE);
    sockets[0] = new DatagramSocket(IpacsProtocolConstants.IPACS_PORTS[0], InetAddress.getLoopbackAddress());
    new Thread(this::receive).start();
    new Thread(this::transmit).start();
  }

  private void receive() {
    while (running) {
      DatagramPacket packet = new DatagramPacket(new byte[IpacsProtocolConstants.IPACS_RX_BUFFER_SIZE],
          IpacsProtocolConstants.IPACS_RX_BUFFER_SIZE);
      try {
        sockets[0].receive(packet);
      } catch (IOException e) {
        continue; // the socket was closed
      }
      IpacsDataPacket dataPacket = new IpacsDataPacket(packet, 0);
      String from = packet.getSocketAddress().toString();
      IpacsSessionHandler handler = handlers.get(from);
      if (handler != null && handler.getActive()) {
        handler.putData(dataPacket);
      } else {
        handler = new IpacsSessionHandler(sessionCount++, logger, txBuffer, dataPacket);
        handlers.put(from, handler);
        new Thread(handler).start();
      }
    }
  }

  private void transmit() {
    while (running) {
      IpacsDataPacket packet = txBuffer.getData();
      try {
        if (packet != null) {
          sockets[packet.getSocketNo()].send(packet.getDatagramPacket());
        }
      } catch (IOException e) {
        logger.log(0, "IpacsAlarmCentre: Failed to transmit: " + e.getMessage());
      }
    }
  }

  @Override
  public void close() {
    running = false;
    sockets[0].close();
    handlers.values().forEach(IpacsSessionHandler::stop);
  }

  public static void main(final String[] args) throws IOException {
    IpacsLogger logger = new IpacsLogger("ipacs_centre_log.txt");
    logger.setDebugLevel(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    new IpacsAlarmCentre(logger);
  }
}
