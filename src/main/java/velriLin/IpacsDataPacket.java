package velriLin;

import java.net.DatagramPacket;
import java.net.InetAddress;

/*
 * A received or outgoing datagram, together with the number of the socket it came in on or goes
 * out on.
 */
public class IpacsDataPacket {

  private DatagramPacket packet;
  private int socketNo;

  public IpacsDataPacket(final DatagramPacket packet, final int socketNo) {
    this.packet = packet;
    this.socketNo = socketNo;
  }

  public DatagramPacket getDatagramPacket() {
    return packet;
  }

  public int getSocketNo() {
    return socketNo;
  }

  public InetAddress getAddress() {
    return packet.getAddress();
  }

  public int getPort() {
    return packet.getPort();
  }

  public byte[] getData() {
    return packet.getData();
  }

  public int getLength() {
    return packet.getLength();
  }
}
