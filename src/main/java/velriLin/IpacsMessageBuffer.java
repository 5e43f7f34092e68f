package velriLin;

/*
 * Bounded FIFO message buffer for data packets.
 */
public class IpacsMessageBuffer {

  private IpacsDataPacket[] array;
  private int head;
  private int tail;
  private IpacsLogger logger;
  private String name;
  private int maxQueueSize;

  /**
   * Ring buffer where one slot stays empty so that head == tail means empty, so a buffer of size
   * 200 holds 199 packets.
   */
  public IpacsMessageBuffer(final IpacsLogger logger, final String name, final int size) {

    head = 0; // points to last read position
    tail = 0; // points to last element
    this.logger = logger;
    this.name = name;
    maxQueueSize = size;
    array = new IpacsDataPacket[maxQueueSize];
  }

  public synchronized boolean putData(final IpacsDataPacket pak) { // returns TRUE if success
    boolean stat = false;
    int tmp = (tail + 1) % maxQueueSize;
    if (tmp != head) { // queue is not full
      array[tmp] = pak;
      logger.log(5, "IpacsMessageBuffer[" + name + "]: Added data to pos:" + tmp + " Socket no: " + pak.getSocketNo());
      tail = tmp;
      stat = true;
    } else {
      logger.log(0, "IpacsMessageBuffer[" + name + "]: Buffer is full!");
    }

    // Waiting readers are woken even when the packet was dropped because the buffer was full.
    notifyAll();
    return stat;
  }

  public synchronized IpacsDataPacket getData() {
    IpacsDataPacket pak = null;
    if (head != tail) { // queue is not empty
      int ptr = (head + 1) % maxQueueSize;
      logger.log(5, "IpacsMessageBuffer[" + name + "]: Reading data from pos:" + ptr + " Socket no: "
          + array[ptr].getSocketNo());
      pak = array[ptr];
      array[ptr] = null;
      head = ptr;
    } else { // wait for data
      try {
        wait(2000); // timeout to prevent infinite block
      } catch (final InterruptedException ie) {
      }
    }

    return pak;
  }
}
