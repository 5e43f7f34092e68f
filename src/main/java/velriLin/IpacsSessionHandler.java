/*
 * Runs one master-side IPACS session with a single remote node on its own thread. The constructor
 * takes the socket number, address and port from the first received packet, and the local channel
 * from byte 5 of its data. It builds a packet interface and hands it to a transmission control
 * layer. Packets arriving later are passed in through putData to that shared packet interface.
 * run() then drives a state machine that connects, pulls alarm events, may request a voice
 * session, and disconnects. stop() may be called from another thread, and the volatile flags make
 * its effect and the end of run() visible across threads.
 */
package velriLin;

import java.net.InetAddress;

/**
 * <p>
 * Title: IpacsSessionHandler
 * </p>
 * <p>
 * Description: This class implements a IPACS client session with a slave node
 * at a remote host adress. Use the putData() method to input data received from
 * the remote host.
 * </p>
 * 
 */

public class IpacsSessionHandler implements Runnable {

    private IpacsLogger logger;
    /**
     * True from construction until run() has returned from the state machine; volatile so another
     * thread polling getActive sees the change.
     */
    private volatile boolean active;
    private int socketNo;
    private InetAddress clientAdress;
    private int clientPort;
    /**
     * Shared queue between threads: putData writes received packets into it, and ipacsTcl reads
     * from it while waiting for responses.
     */
    private IpacsPacketInterface
            packetInterface;
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Loop condition of the state machine, cleared either by stop() from another thread or by the
     * DONE state.
     */
    private volatile boolean sessionRunning;
    /**
     * Identifies this handler in every log prefix and is also passed to the transmission control
     * layer.
     */
    private int pos;
    private final int PACKET_INTERFACE_TIMEBASE = 10;

    // Ipacs session constants and enums

    private static enum IPACS_STATE {
        /**
         * Normal order is INIT, CONNECTION, INIT_ALARM_REQ, EXEC_ALARM_REQ (repeated per event),
         * then INIT_VOICE or POST_PROCESSING, DISCONNECT and DONE; a failed connection goes from
         * CONNECTION straight to DONE without sending a disconnect.
         */
        INIT, CONNECTION, PING_TEST, INIT_ALARM_REQ, EXEC_ALARM_REQ, INIT_VOICE, POST_PROCESSING, DISCONNECT, DONE
    };

    /**
     * READ sends 0 in the request byte; READ_AND_ACK sends 1, acknowledging the event received by
     * the previous request.
     */
    private static enum ALM_DATA_REQ_MODE {
        READ, READ_AND_ACK
    };

    /**
     * The packet's data must hold at least six bytes, because byte 5 is read below; a shorter
     * array throws ArrayIndexOutOfBoundsException.
     */
    public IpacsSessionHandler(int pos, IpacsLogger logger,
            IpacsMessageBuffer txBuffer,
            IpacsDataPacket packet) {
        /*
         * Initialize class fields
         */
        this.pos = pos;
        this.logger = logger;
        active = true;
        // Set here, not in run(), so that a stop() before run() begins is kept.
        sessionRunning = true;
        socketNo = packet.getSocketNo();
        clientAdress = packet.getAddress();
        clientPort = packet.getPort();
        // Created before ipacsTcl because the transmission layer is constructed with this instance
        // and reads incoming packets from it.
        packetInterface = new IpacsPacketInterface(PACKET_INTERFACE_TIMEBASE);

        /*
         * Configure protocol layers
         */
        int localChannel = packet.getData()[5] & 0xff;

        // The string argument is the log prefix the layer uses, so its messages match this
        // handler's own log lines.
        ipacsTcl = new IpacsTransmissionControlLayer(logger,
                "IpacsSessionHandler[" + pos + "]: ", IpacsProtocolConstants.IPACS_PROTOCOL_VERH_VERSION,
                localChannel, pos, clientAdress, clientPort,
                txBuffer, socketNo, packetInterface);

    }

    @Override
    public void run() {
        logger.log(0, "IpacsSessionHandler[" + pos + "]: Starting session handler.");
        // Blocks until the state machine reaches DONE or stop() clears sessionRunning.
        processIpacsSession();
        logger.log(0, "IpacsSessionHandler[" + pos + "]: Session handler end of operation.");
        // Cleared only after the loop has returned, so getActive reports true for as long as the
        // session is still running.
        active = false;
    }

    public boolean getActive() {
        return active;
    }

    public void stop() {
        // The loop checks this flag only between states, so the state in progress finishes its
        // exchange before the loop exits.
        sessionRunning = false;
        // Also tells the transmission layer to stop its master session, in addition to clearing
        // the loop flag.
        ipacsTcl.stopMasterSession();
    }

    public void putData(IpacsDataPacket packet) {
        // Called by the receiving side for each packet from this client; the packet is queued in
        // the packet interface for ipacsTcl to consume.
        packetInterface.putData(packet);
    }

    public InetAddress getClientAdress() {
        return clientAdress;
    }

    public int getClientPort() {
        return clientPort;
    }

    /**
     * Handles one state per loop iteration; each state sets the next state and then breaks back to
     * the sessionRunning check.
     */
    private void processIpacsSession() {
        int pingCount = 0;
        IPACS_STATE ipacsState = IPACS_STATE.INIT;
        boolean voiceCallFlag = false;
        // Request payload buffer reused across states: EXEC_ALARM_REQ writes byte 0 and INIT_VOICE
        // writes bytes 0 to 5 before sending.
        byte[] data = new byte[IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE];
        int stat;
        byte[] buff;
        ALM_DATA_REQ_MODE readMode = ALM_DATA_REQ_MODE.READ;
        // Counts alarm requests in the current alarm session; reset in INIT_ALARM_REQ and checked
        // against MAX_ALARM_REQ_ATTEMPTS.
        int recAttempts = 0;
        int value;
        int responseStatus;
        int eventType;

        /****************************
         * 
         * Ipacs Master state machine
         * 
         ****************************/

        while (sessionRunning) {
            switch (ipacsState) {

                /*
                 * Initialize ipacs session
                 */
                case INIT :
                    ipacsState = IPACS_STATE.CONNECTION;
                    break;

                /*
                 * Connect to ipacs remote slave
                 */
                case CONNECTION :
                    // DONE is set first as the default, so every failure path below ends the
                    // session without a disconnect request.
                    ipacsState = IPACS_STATE.DONE;
                    stat = ipacsTcl.commTarget(
                            IpacsProtocolConstants.IPACS_REQ_CONNECTION,
                            2,
                            1,
                            0, 0,
                            IpacsProtocolConstants.IPACS_RESP_CONNECTION,
                            0,
                            0,
                            IpacsProtocolConstants.IPACS_DEFAULT_RESENDTIME, IpacsProtocolConstants.IPACS_DEFAULT_RESENDS,
                            2);
                    // A stat of 1 is treated as success; any other value takes the failure branch.
                    if (stat == 1) { // success

                        // check slave mode
                        buff = ipacsTcl.getMasterRxBuffer();
                        // Byte 13 of the response holds the remote node's mode bits; only the low
                        // two bits are tested.
                        value = ipacsTcl.btoi(buff[13]);
                        // The check needs bit 1 set and bit 0 clear. For example, 6 & 3 = 2
                        // connects, 3 sets bit 0 and hits the next branch, and 0 hits the last
                        // branch. The three branches cover all four low-bit values, and every
                        // rejected value leaves the state at DONE.
                        if ((value & 0x0003) == 2) {
                            logger.log(0,
                                    "IpacsSessionHandler[" + pos + "]: Connected to IPACS slave at adress: "
                                            + clientAdress + " port: " + clientPort);
                            ipacsState = IPACS_STATE.INIT_ALARM_REQ;
                            pingCount = 0;
                        } else if ((value & 0x0001) > 0) {
                            logger.log(0,
                                    "IpacsSessionHandler[" + pos + "]: Error: other node: "
                                            + clientAdress
                                            + " also wants to act as master, but local node has no slave capabilities. Terminating session. Data[13]: "
                                            + value);
                        } else if ((value & 0x0002) == 0) {
                            logger.log(0,
                                    "IpacsSessionHandler[" + pos + "]: Error: other node: "
                                            + clientAdress
                                            + " has no slave capabilities. Terminating session. Data[13]: " + value);
                        }

                    } else {
                        logger.log(0, "IpacsSessionHandler[" + pos + "]: Connection to target failed. Bailing out.");
                    }

                    break;

                /*
                 * Ping remote slave a fixed number of times
                 */
                case PING_TEST:
                    // Runs 32 ping exchanges, one per loop iteration, then moves to
                    // POST_PROCESSING; any failed ping goes to DISCONNECT instead.
                    if (pingCount < 32) {
                        logger.log(1, "IpacsSessionHandler[" + pos + "]: Executing ping test: " + pingCount);
                        pingCount++;
                        // Sends the first 128 bytes of the shared data buffer as the ping payload.
                        stat = ipacsTcl.commTargetBuff(IpacsProtocolConstants.IPACS_REQ_PING, 128, data, IpacsProtocolConstants.IPACS_RESP_ACK, 0, 0,
                                IpacsProtocolConstants.IPACS_DEFAULT_RESENDTIME, IpacsProtocolConstants.IPACS_DEFAULT_RESENDS, 0);
                        if (stat != 1) {
                            logger.log(0, "IpacsSessionHandler[" + pos + "]: Ping request failed. Bailing out.");
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }
                    } else {
                        ipacsState = IPACS_STATE.POST_PROCESSING;
                    }
                    break;

                /*
                 * Start pulling alarm events from slave
                 */
                case INIT_ALARM_REQ:
                    // Resets the per-session state. The first request uses READ because no event
                    // has been received yet that could be acknowledged.
                    readMode = ALM_DATA_REQ_MODE.READ;
                    voiceCallFlag = false;
                    recAttempts = 0;
                    logger.log(1, "IpacsSessionHandler[" + pos + "]: Requesting alarm event information from: "
                            + clientAdress);
                    ipacsState = IPACS_STATE.EXEC_ALARM_REQ;
                    break;

                /*
                 * Pull events until finished
                 */
                case EXEC_ALARM_REQ:

                    // Incremented before the check, so at most MAX_ALARM_REQ_ATTEMPTS requests are
                    // sent, including the final one that returns no more data.
                    recAttempts++;
                    if (recAttempts <= IpacsProtocolConstants.MAX_ALARM_REQ_ATTEMPTS) {
                        if (readMode == ALM_DATA_REQ_MODE.READ_AND_ACK) {
                            logger.log(1, "IpacsSessionHandler[" + pos
                                    + "]: Requesting next alarm event, ACK:ing last received alarm event.");
                            data[0] = 1;
                        } else if (readMode == ALM_DATA_REQ_MODE.READ) {
                            logger.log(1, "IpacsSessionHandler[" + pos + "]: Requesting next alarm event.");
                            data[0] = 0;
                        }
                        // Sends the one-byte payload written into data[0] above.
                        stat = ipacsTcl.commTargetBuff(
                                IpacsProtocolConstants.IPACS_REQ_ALARM_EVENT,
                                1, data,
                                IpacsProtocolConstants.IPACS_RESP_GEN_DATA,
                                IpacsProtocolConstants.IPACS_RESP_NOT_LOGGED_ON, 0,
                                IpacsProtocolConstants.IPACS_DEFAULT_RESENDTIME, IpacsProtocolConstants.IPACS_DEFAULT_RESENDS,
                                1);
                        if (stat == 1) { // success

                            buff = ipacsTcl.getMasterRxBuffer();

                            // Byte 13 is the response status, and bytes 14 and 15 form the event
                            // type high byte first.
                            responseStatus = ipacsTcl
                                    .btoi(buff[13]);
                            eventType = ipacsTcl
                                    .btoi(buff[14]);
                            // For example, bytes 0x01 and 0x02 give (1 << 8) | 2 = 0x0102, which
                            // is 258.
                            eventType = eventType << 8;
                            eventType |= ipacsTcl
                                    .btoi(buff[15]);

                            // Status 2 ends the alarm session. Any other status is handled as an
                            // event and leads to another request on the next iteration.
                            if (responseStatus == 2) {

                                /*
                                 * Done fetching data
                                 */
                                logger.log(1,
                                        "IpacsSessionHandler[" + pos + "]: Received No More Data from node: "
                                                + clientAdress
                                                + " Alarm request session completed.");
                                if (voiceCallFlag) {
                                    ipacsState = IPACS_STATE.INIT_VOICE;
                                } else {
                                    ipacsState = IPACS_STATE.POST_PROCESSING;
                                }
                            } else {
                                /*
                                 * Got an alarm (or alert) for processing
                                 */

                                if ((eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[IpacsProtocolConstants.ALARMINDEX_MEDICAL])
                                        || (eventType == IpacsProtocolConstants.ALARMTYPE_VALUES[IpacsProtocolConstants.ALARMINDEX_MEDICAL_BATFAIL])) {
                                    /*
                                     * If we receive message from remote node it
                                     * likely will want to set up voice
                                     * connection later
                                     */
                                    voiceCallFlag = true;
                                }

                                // Unpack records to string
                                String alarmInfo = IpacsProtocolRoutines
                                        .unpackRecordsToString(buff, 16);
                                
						// Event records start at offset 16. When unpackRecordsToString returns
						// null, only the event type description is logged.
						if (alarmInfo == null) {
							logger.log(0, "IpacsSessionHandler[" + pos
									+ "]: Received alarm type: "
									+ IpacsProtocolRoutines
											.getEventDescription(eventType)
									+ ", no other alarm event information from node: "
									+ clientAdress);
						} else {
							logger.log(0, "IpacsSessionHandler[" + pos
									+ "]: Received alarm type: "
									+ IpacsProtocolRoutines
											.getEventDescription(eventType)
									+ " " + alarmInfo + " from node: "
									+ clientAdress);
						}

                                // The next request acknowledges the event just logged, so the
                                // remote node can move on to its next event.
                                readMode = ALM_DATA_REQ_MODE.READ_AND_ACK;
                            }
                        } else {
                            logger.log(0, "IpacsSessionHandler[" + pos + "]: Alarm request failed. Bailing out.");
                            ipacsState = IPACS_STATE.DISCONNECT;
                        }
                    } else {
                        logger.log(0, "IpacsSessionHandler[" + pos
                                + "]: Exceeded number of allowed alarm requests. Bailing out.");
                        ipacsState = IPACS_STATE.DISCONNECT;
                    }

                    break;

                /*
                 * Initialize voice session
                 */
                case INIT_VOICE:
                    // DISCONNECT is set first, so the session disconnects whatever the outcome of
                    // the voice request.
                    ipacsState = IPACS_STATE.DISCONNECT;
                    // A fixed six-byte payload is sent unchanged as the voice session request
                    // data.
                    data[0] = 1;
                    data[1] = 2;
                    data[2] = 2;
                    data[3] = 3;
                    data[4] = 7;
                    data[5] = 10;
                    stat = ipacsTcl.commTargetBuff(
                            IpacsProtocolConstants.IPACS_REQ_VOICE_SESSION,
                            6, data,
                            IpacsProtocolConstants.IPACS_RESP_GEN_DATA,
                            0, 0,
                            IpacsProtocolConstants.IPACS_DEFAULT_RESENDTIME,
                            IpacsProtocolConstants.IPACS_DEFAULT_RESENDS,
                            1);
                    if (stat == 1) { // success

                        buff = ipacsTcl.getMasterRxBuffer();
                        // Byte 13 is the response status, and 0 means the voice session was
                        // accepted; any other value is logged as the error code.
                        value = ipacsTcl.btoi(buff[13]);

                        if (value == 0) { // response status = OK
                            logger.log(0,
                                    "IpacsSessionHandler[" + pos + "]: Initiated voice session for slave at adress: "
                                            + clientAdress);

                        } else {

                            logger.log(0, "IpacsSessionHandler[" + pos
                                    + "]: Voice session set up failed. Error code: " + value);

                        }
                    } else {
                        logger.log(0, "IpacsSessionHandler[" + pos + "]: Voice session set up failed. Bailing out.");

                    }
                    break;

                /*
                 * go here for any post-session processing
                 */
                case POST_PROCESSING:
                    // Moves straight on to DISCONNECT, doing no work of its own.
                    ipacsState = IPACS_STATE.DISCONNECT;
                    break;

                /*
                 * Disconnect from ipacs remote slave
                 */
                case DISCONNECT:
                    // The disconnect request has no payload. Whether it succeeds or fails, the
                    // state becomes DONE, so a failed disconnect is only logged.
                    stat = ipacsTcl.commTarget(
                            IpacsProtocolConstants.IPACS_REQ_DISCONNECTION, 0, 0, 0, 0,
                            IpacsProtocolConstants.IPACS_RESP_ACK, 0,
                            0,
                            IpacsProtocolConstants.IPACS_DEFAULT_RESENDTIME,
                            IpacsProtocolConstants.IPACS_DEFAULT_RESENDS,
                            0);

                    if (stat == 1) { // success
                        logger.log(0,
                                "IpacsSessionHandler[" + pos + "]: Disconnected from IPACS slave at adress: "
                                        + clientAdress);
                    } else {
                        logger.log(0, "IpacsSessionHandler[" + pos
                                + "]: Disconnection from target failed. Bailing out.");
                    }
                    ipacsState = IPACS_STATE.DONE;
                    break;

                /*
                 * Graceful termination
                 */
                case DONE:
                    // Ends the loop; run() then logs the end of operation and clears active.
                    sessionRunning = false;
                    break;

            }
        }

    }

}
