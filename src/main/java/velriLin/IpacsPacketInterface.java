/*
 * Hands over one packet at a time. putData overwrites any unread packet and wakes waiters, while
 * getData waits up to timebase ms when the slot is empty, then takes and clears it and returns
 * null on timeout.
 */
package velriLin;

public class IpacsPacketInterface {

  private IpacsDataPacket packet;
  private int timebase;

  public IpacsPacketInterface(final int toutMs) {
    timebase = toutMs;

  }

  public int getTimebase() {
    return timebase;
  }

  public synchronized void putData(final IpacsDataPacket temp) {
    packet = temp;

    notifyAll();
  }

  public synchronized IpacsDataPacket getData() {
    IpacsDataPacket retPacket;
    if (packet == null) { // wait for data
      try {
        wait(timebase); // timeout to prevent infinite block
      } catch (final InterruptedException ie) {
      }
    }

    retPacket = packet;
    packet = null;
    return retPacket;
  }

}
