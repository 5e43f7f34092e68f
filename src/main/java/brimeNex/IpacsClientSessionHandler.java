/*
 * Runs one client session of a UDP request/response protocol and reports its progress to a
 * listener. run() drives processIpacsFrames-style work through a state machine: INIT resolves the
 * server and opens the socket, INVITING sends invites across three ports until a connection
 * request arrives, and CONNECTION answers requests until an idle timeout or a disconnect. On each
 * pass the loop first handles the frame fetched at the end of the previous pass, then advances its
 * counters, then blocks in receiveFrame for up to SOCKET_TIMEOUT ms, so the receive timeout is the
 * clock for every counter. stop() and getActive() let another thread end the loop and see when the
 * socket has been closed.
 */
package brimeNex;

import velriLin.IpacsLogger;
import velriLin.IpacsProtocolConstants;
import velriLin.IpacsProtocolRoutines;
import velriLin.IpacsTransmissionControlLayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Meant to run on its own thread; one instance handles one session and is finished once run()
 * returns.
 */
public class IpacsClientSessionHandler implements Runnable{
    /**
     * Created in INIT once the socket exists; every send and frame check in the other states goes
     * through it.
     */
    private IpacsTransmissionControlLayer ipacsTcl;
    /**
     * Written by receiveFrame and read by processIpacsFrames on the next pass; it wraps the shared
     * inBuff, so it must be handled before the next receive overwrites it.
     */
    private DatagramPacket rxPacket;
    private InetAddress serverAddress;
    /**
     * Volatile because stop() clears it from another thread; the DONE state also clears it to end
     * the loop.
     */
    private volatile boolean sessionRunning = true;
    private DatagramSocket socket;
    /**
     * Receive timeout in milliseconds; it sets the length of one loop pass when nothing arrives,
     * so a counter of 50 is about 5 seconds.
     */
    private final int SOCKET_TIMEOUT = 100;
    /**
     * Number of alarm events still to be reported; starting at 1 means only the first valid alarm
     * request gets an event and later ones get the one-byte reply.
     */
    private int alarmEventCtr = 1;
    private boolean alarmEventSentWaitForAck = false;
    /**
     * Stays true until run() has closed the socket, so a poller can tell when the thread is
     * finished.
     */
    private volatile boolean active = true;
    private IpacsLogger logger;
    private int sessionNo;
    private IpacsClientParameters params;
    /**
     * Receive buffer reused for every datagram, so each frame's bytes only last until the next
     * receive.
     */
    private byte[] inBuff;
    /**
     * Told the current state name on every loop pass, not only when the state changes.
     */
    private AlarmStatusListner mListener;

    /**
     * Normal order is INIT, INVITING, CONNECTION, DONE; any state can jump straight to DONE on
     * failure.
     */
    private enum IPACS_CLIENT_STATE{
        INIT, INVITING,
        CONNECTION, DONE
    }

    /**
     * Outcome of handling one received frame; the state machine uses it to change state or reset
     * the session timer.
     */
    private enum IPACS_RESULT {
        OK, CONFIG_WRITE, ERROR,
        DISCONNECT, CONNECT,
        INVALID_FRAME
    }

    /**
     * Only stores its arguments and allocates the receive buffer; no network work happens until
     * run().
     */
    public IpacsClientSessionHandler(IpacsLogger logger, int sessionNo, IpacsClientParameters params, AlarmStatusListner listener){
        super();
        this.logger = logger;
        this.sessionNo = sessionNo;
        this.params = params;
        inBuff = new byte[IpacsProtocolConstants.IPACS_RX_BUFFER_SIZE];
        mListener = listener;
    }

    /**
     * The thread body: runs the session loop to its end, then releases the socket and marks the
     * handler inactive.
     */
    public void run() {
        logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "] starting session handler.");
        System.out.println("DEVLOG starting session handler run");
        processIpacsClientSession();
        // The socket is null if INIT failed before it was created.
        if (socket != null) {
            socket.close();
        }
        logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "] end of operation..");
        // Set last so that getActive() only turns false after the socket is closed.
        active = false;
    }

    /**
     * Polled by the owner to see whether the session thread has finished.
     */
    public boolean getActive() {
        return active;
    }

    /**
     * Only asks the loop to stop; it exits after the current pass, which may still be waiting up
     * to SOCKET_TIMEOUT ms in receive.
     */
    public void stop() {
        sessionRunning = false;
    }

    /**
     * Runs the state machine until sessionRunning is false. frameReceived carries the result of
     * the previous pass's receive into this pass, and result keeps the last frame's outcome
     * between passes for the timeout log.
     */
    private void processIpacsClientSession() {
        IPACS_CLIENT_STATE ipacsState = IPACS_CLIENT_STATE.INIT;
        // Tick counters, each counted down by one per pass: timeoutCounter spaces invites,
        // inviteCounter and inviteIndex track invites per port and which port,
        // sessionTimeoutCounter limits idle time once connected.
        int timeoutCounter = 0, inviteCounter = 0, inviteIndex = 0, sessionTimeoutCounter = 0;
        boolean waitForRxMessage = false, frameReceived = false;
        IPACS_RESULT result = IPACS_RESULT.OK;

        // Runs until DONE or stop() clears the flag.
        while (sessionRunning) {
            switch (ipacsState) {
                case INIT:
                    // Every state reports its name on each pass, so the listener sees repeated
                    // values.
                    mListener.onAlarmStatusChanged("INIT");
                    timeoutCounter = inviteCounter = inviteIndex = sessionTimeoutCounter = 0;
                    frameReceived = false;

                    // Set first so that a failed resolve or socket open ends the session on the
                    // next pass.
                    ipacsState = IPACS_CLIENT_STATE.DONE;
                    // resolve the server and open the socket
                    if (handleServerAndSocket()) {
                        // The node port is left at 0 here; INVITING sets the real port before each
                        // invite.
                        ipacsTcl = new IpacsTransmissionControlLayer(logger,
                                "IpacsClientSessionHandler[" + sessionNo + "]: ",
                                IpacsProtocolConstants.IPACS_PROTOCOL_VERH_VERSION,
                                0,
                                serverAddress,
                                0, socket);
                        // go to inviting state
                        ipacsState = IPACS_CLIENT_STATE.INVITING;
                    }
                    break;

                // Waits for the server's connection request while re-sending invites, moving
                // through the three ports in IpacsProtocolConstants.IPACS_PORTS.
                case INVITING:
                    mListener.onAlarmStatusChanged("INVITING");
                    waitForRxMessage = true;
                    // The frame is handled before the invite timer, so a connection request stops
                    // further invites in this same pass.
                    if (frameReceived) {
                        // received a message from the server
                        result = processIpacsFrames(rxPacket);
                        // OK and INVALID_FRAME leave the state as INVITING and the invites
                        // continue.
                        if (result == IPACS_RESULT.DISCONNECT || result == IPACS_RESULT.ERROR) {
                            ipacsState = IPACS_CLIENT_STATE.DONE;
                        } else if (result == IPACS_RESULT.CONNECT) {
                            // 600 passes of up to 100 ms give about one minute of idle time before
                            // the session times out.
                            sessionTimeoutCounter = 600;
                            ipacsState = IPACS_CLIENT_STATE.CONNECTION;
                        }
                        frameReceived = false;
                    }
                    // Skipped once the frame above has moved the state to CONNECTION or DONE.
                    if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                        // The first pass finds 0 and sends at once, and later invites go out every
                        // 51 passes.
                        if (timeoutCounter == 0) {
                            // 50 passes with no data are about 5 seconds between invites.
                            timeoutCounter = 50;
                            if (inviteCounter < IpacsProtocolConstants.INVITE_TRANSMISSIONS_PER_PORT) {
                                // continue with inviting
                                inviteCounter++;
                            } else if (inviteIndex < 2) {
                                // After INVITE_TRANSMISSIONS_PER_PORT invites the next port is
                                // used; with 2 per port the sends go to index 0,0,1,1,2,2 and the
                                // seventh timer expiry ends the session, so 3 times the per-port
                                // count in all.
                                inviteIndex++;
                                inviteCounter = 1;
                            } else {
                                // used up all invites with no response, bail out
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Used up all invites without response, bailing out.");
                                // No connection request came after every port was tried.
                                ipacsState = IPACS_CLIENT_STATE.DONE;
                            }
                            if (ipacsState == IPACS_CLIENT_STATE.INVITING) {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Sending INVITE to :" + serverAddress);
                                // inviteIndex only takes the values 0 to 2, so IPACS_PORTS needs
                                // at least three entries.
                                ipacsTcl.setNodePort(IpacsProtocolConstants.IPACS_PORTS[inviteIndex]);
                                boolean stat = ipacsTcl.prepAndSendUnsolicitedMessage(IpacsProtocolConstants.IPACS_REQ_PASV_INVITE, 1, 1, 0, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
                                // A failed send ends the session instead of retrying.
                                if (stat == false) {
                                    ipacsState = IPACS_CLIENT_STATE.DONE;
                                }
                            }
                        } else {
                            // Counts only while inviting; frames that do not connect do not reset
                            // it.
                            timeoutCounter--;
                        }
                    }
                    break;

                // Connected: answers each request and keeps the session alive while valid frames
                // keep arriving.
                case CONNECTION:
                    mListener.onAlarmStatusChanged("CONNECTION");
                    waitForRxMessage = true;
                    if (frameReceived) {
                        result = processIpacsFrames(rxPacket);
                        // A disconnect or error does not leave at once; the session stays up for a
                        // short grace of about 3 seconds.
                        if (result == IPACS_RESULT.DISCONNECT || result == IPACS_RESULT.ERROR) {
                            sessionTimeoutCounter = 30;
                        } else if ((result == IPACS_RESULT.OK) || (result == IPACS_RESULT.CONFIG_WRITE)) {
                            // Each successful frame restores the full one-minute idle allowance;
                            // INVALID_FRAME leaves the counter running.
                            sessionTimeoutCounter = 600;
                        }
                        frameReceived = false;
                    }
                    if (ipacsState == IPACS_CLIENT_STATE.CONNECTION) {
                        if (sessionTimeoutCounter == 0) {
                            // result still holds the last frame's outcome, so a session that ends
                            // after a disconnect or error is not also logged as a timeout.
                            if (result != IPACS_RESULT.DISCONNECT && result != IPACS_RESULT.ERROR) {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Session timed out.");
                            }
                            ipacsState = IPACS_CLIENT_STATE.DONE;
                        } else {
                            sessionTimeoutCounter--;
                        }
                    }
                    break;

                // Terminal state: it is reached from any state on failure and ends the loop on
                // this pass.
                case DONE:
                    mListener.onAlarmStatusChanged("DONE");
                    waitForRxMessage = false;
                    // Skipping the receive below and clearing the flag makes the while condition
                    // false straight away.
                    sessionRunning = false;
                    break;
                default:
                    break;
            }
            // each loop pass is paced by the socket receive timeout
            if (waitForRxMessage && (ipacsState != IPACS_CLIENT_STATE.DONE)) {
                frameReceived = receiveFrame();
            }
        }
    }

    /**
     * Sleeps for the given milliseconds; if interrupted it logs and returns early, and the
     * interrupt is not passed on.
     */
    private void msDelay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Error - msDelay() terminated prematurely due to interruption.");
        }
    }

    /**
     * Resolves params.serverAdress and opens a client socket. Returns true only when both steps
     * work, and leaves serverAddress and socket set for the transmission layer.
     */
    private boolean handleServerAndSocket() {
        boolean stat = false;
        System.out.println("DEVLOG handleServerAndSocket");
        // 1. Resolve the server name to an IP address and create socket
        try {
           // Accepts a host name or a literal IP address; a failure goes to the outer catch and
           // the socket is never created.
           serverAddress = InetAddress.getByName(params.serverAdress);
           System.out.println("DEVLOG handleServerAndSocket serverAddress: " + serverAddress);
            // 2. create client socket
            try {
                // The no-argument constructor binds to a free local port chosen by the system, and
                // the server's replies come back to that port.
                socket = new DatagramSocket();
                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Started socket on local port: " + socket.getLocalPort());
                System.out.println("DEVLOG handleServerAndSocket local port:: " + socket.getLocalPort());
                // Without a timeout receive() would block forever and the tick counters would
                // never advance.
                socket.setSoTimeout(SOCKET_TIMEOUT);
                stat = true;
            } catch (SocketException socketException) {
                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Could not open socket. Error:"
                        + socketException.getMessage());
                System.out.println("DEVLOG handleServerAndSocket SocketException: " + socketException.getMessage());
            }
         } catch (UnknownHostException ex) {
            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Could not resolve host: " + params.serverAdress + " Error:"
                    + ex.getMessage());
            System.out.println("DEVLOG handleServerAndSocket UnknownHostException: " + ex.getMessage());
        }
        // false makes INIT fall through to DONE.
        return stat;
    }

    /**
     * Checks one received datagram, answers it through ipacsTcl, and returns what it means for the
     * session. The frame header has the sequence number at bytes 9 and 10, the message type at
     * byte 12, and the payload from byte 13.
     */
    private IPACS_RESULT processIpacsFrames(DatagramPacket packet) {
        int messageType;
        int incomingFseq;
        IPACS_RESULT result = IPACS_RESULT.OK;
        int dataLength;
        // Freshly allocated on each call, so unused bytes are zero.
        byte[] data = new byte[IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE];
        int dataSize;
        byte[] buff = packet.getData();
        // Number of payload bytes beyond the minimum frame; each request type below checks its own
        // minimum before it reads the payload.
        dataSize = packet.getLength() - IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH;
        // Frames that fail the check get no reply and come back as INVALID_FRAME.
        if (ipacsTcl.checkReceivedFrame(packet, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE)) {
            messageType = ipacsTcl.btoi(buff[12]);
            // Sequence number is big-endian across bytes 9 and 10; for example 0x01 and 0x02 give
            // 256 + 2 = 258. It is only logged here.
            incomingFseq = ipacsTcl.btoi(buff[9]);
            incomingFseq <<= 8;
            incomingFseq |= ipacsTcl.btoi(buff[10]);
            logger.log(2, "IpacsClientSessionHandler[" + sessionNo + "]: Received frame from: " + rxPacket.getAddress() + " port: " + rxPacket.getPort() + " Message type: " + messageType + " Fseq: " + incomingFseq);
            switch (messageType) {
                case IpacsProtocolConstants.IPACS_REQ_CONNECTION:
                    logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Connection request from: " + rxPacket.getAddress() + " Frame length: " + rxPacket.getLength() + " Data[13]: "
                            + ipacsTcl.btoi(buff[13]) + " Data[14]: "
                            + ipacsTcl.btoi(buff[14]));
                    // Needs two payload bytes (13 and 14); fewer gets a parameter-error reply and
                    // ends the session.
                    if (dataSize >= 2) {
                        // reply to the server that we are connecting
                        boolean stat = ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_CONNECTION, 3, 2,
                                0,
                                0);
                        // The reply is sent before the master bit is checked, so a node without
                        // the bit still gets the response before the session ends.
                        if (stat == false) {
                            result = IPACS_RESULT.ERROR;
                        } else {
                            // check if this node is a master
                            if ((buff[13] & 1) > 0) {
                                // Bit 0 of the first payload byte decides between CONNECT and
                                // ERROR.
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Connected to IPACS master at adress: " + rxPacket.getAddress() + " port: " + rxPacket.getPort());
                                result = IPACS_RESULT.CONNECT;
                            } else {
                                // no master capabilities, cannot connect properly
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Error: connection request from: " + rxPacket.getAddress()
                                        + ", but node has no Master capabilities. Terminating session. Frame length: " + rxPacket.getLength() + " Data[13]: "
                                        + ipacsTcl.btoi(buff[13]) + " Data[14]: " + ipacsTcl.btoi(buff[14]));
                                result = IPACS_RESULT.ERROR;
                            }
                        }
                    } else {
                        // Its send result is not checked, since the result is ERROR either way.
                        ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_PARAMETER_ERROR);
                        logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Error: Too few databytes[" + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                // Acknowledged and then reported as DISCONNECT; in CONNECTION that starts the
                // short grace countdown.
                case IpacsProtocolConstants.IPACS_REQ_DISCONNECTION:
                    logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Disconnection request from: " + rxPacket.getAddress());
                    boolean stat = ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_ACK);
                    if (stat == false) {
                        result = IPACS_RESULT.ERROR;
                    } else {
                        logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Disconnected from IPACS master at address: " + rxPacket.getAddress());
                        result = IPACS_RESULT.DISCONNECT;
                    }
                    break;

                // A successful ping reply leaves result as OK, which resets the idle timer in
                // CONNECTION.
                case IpacsProtocolConstants.IPACS_REQ_PING:
                    logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Ping request from: " + rxPacket.getAddress());
                    stat = ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_ACK);
                    if (stat == false) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                // Answers an alarm request with a data block: one byte saying there is no more
                // data, or one pending event packed as type and records.
                case IpacsProtocolConstants.IPACS_REQ_ALARM_EVENT:
                    logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Alarm event request from: " + rxPacket.getAddress() + " Frame length: "
                            + rxPacket.getLength() + " Data[13]: " + ipacsTcl.btoi(buff[13]) + " Data[14]: " + ipacsTcl.btoi(buff[14]));
                    // Needs one payload byte, the sub-command in byte 13.
                    if (dataSize >= 1) {
                        int reqMode = ipacsTcl.btoi(buff[13]);
                        // Default reply is the single byte 2, sent for an unknown sub-command or
                        // when no events are left.
                        data[0] = 2;
                        dataLength = 1;
                        // Only sub-commands 0 and 1 can return an event, and they are handled the
                        // same way.
                        if ((reqMode == 0)
                                || (reqMode == 1)) {
                            // With alarmEventCtr starting at 1, the first valid request takes the
                            // event and every later one gets the one-byte reply.
                            if (alarmEventCtr > 0) {
                                dataLength = 3;
                                alarmEventCtr--;
                                int eventType;
                                if(params.randomizeAlarmType) {
                                    // Math.random() is in [0, 1), so the cast gives an index from
                                    // 0 to length minus 1.
                                    eventType = IpacsProtocolConstants.ALARMTYPE_VALUES[(int) (Math.random() * IpacsProtocolConstants.ALARMTYPE_VALUES.length)];
                                } else {
                                    //use the single value given
                                    eventType = params.alarmType;
                                }

                                // These four types set the flag byte to 1 and get the extra
                                // records below; any other type gets flag 0 and only the code
                                // record.
                                if ((eventType == 49)
                                        || (eventType == 50)
                                        || (eventType == 54)
                                        || (eventType == 9)) {
                                    data[0] = 1;
                                } else {
                                    data[0] = 0;
                                }
                                // Event type is big-endian in bytes 1 and 2; for example 300 gives
                                // 1 and 44.
                                data[1] = (byte) ((eventType >> 8) & 0xFF);
                                data[2] = (byte) (eventType & 0xFF);
                                // Each pack call writes at offset dataLength and returns how many
                                // bytes it wrote, which moves the offset on for the next record.
                                dataLength += IpacsProtocolRoutines.packRecordString(1, params.alarmCode, data, dataLength, false);

                                // extra records with fixed test values for event types 49, 50, 54 and 9
                                if (data[0] == 1) {
                                    // Every flagged type gets this record; the branches below add
                                    // the rest by type.
                                    dataLength += IpacsProtocolRoutines.packRecordInt(2,
                                            2,
                                            4,
                                            data, dataLength);

                                    // Of the four flagged types only 9 reaches this branch.
                                    if ((eventType != 49)
                                            && (eventType != 50)
                                            && (eventType != 54)) {
                                        dataLength += IpacsProtocolRoutines.packRecordInt(6,
                                                3,
                                                1122867,
                                                data, dataLength);
                                        dataLength += IpacsProtocolRoutines.packRecordInt(7,
                                                1,
                                                80,
                                                data, dataLength);

                                        dataLength += IpacsProtocolRoutines.packRecordInt(8,
                                                3,
                                                66051,
                                                data, dataLength);
                                    } else {
                                        // Types 49, 50 and 54 come here; 54 then gets record 5,
                                        // and 49 and 50 get record 4.
                                        dataLength += IpacsProtocolRoutines.packRecordInt(3,
                                                3,
                                                1280,
                                                data, dataLength);
                                        if ((eventType != 49) && (eventType != 50)) {
                                            dataLength += IpacsProtocolRoutines.packRecordInt(5,
                                                    2,
                                                    25,
                                                    data, dataLength);
                                        } else {
                                            dataLength += IpacsProtocolRoutines.packRecordInt(4,
                                                    2,
                                                    10,
                                                    data, dataLength);
                                        }
                                    }
                                }
                                // The zero length byte that ends the record list (data is zero-filled).
                                dataLength++;
                                // Set when an event is sent; nothing in this class reads it back.
                                alarmEventSentWaitForAck = true;
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Sending alarm type: "
                                        + IpacsProtocolRoutines.getEventDescription(eventType) + " to Master at: " + serverAddress);
                            } else {
                                // The reply still goes out below with just the one-byte
                                // no-more-data block.
                                logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Sending No More Data to Master at: " + serverAddress);
                            }
                        } else {
                            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Invalid alarm event request sub-command: " + reqMode + " from Master at: "
                                    + serverAddress + " Sending No More Data.");
                        }
                        // Every path through the alarm case with enough payload reaches this send,
                        // whether it carries an event or not.
                        stat = ipacsTcl.prepAndSendBuffReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_GEN_DATA, dataLength, data);
                        if (stat == false) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_PARAMETER_ERROR);
                        logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Error: Too few databytes[" + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                // Only logs the voice or callback parameters; no voice session is started here.
                case IpacsProtocolConstants.IPACS_REQ_VOICE_SESSION:
                    int tmp;
                    logger.log(1, "IpacsClientSessionHandler[" + sessionNo + "]: Voice session request from: " + rxPacket.getAddress());
                    // Needs the request type, mode and timer bytes (13 to 15).
                    if (dataSize >= 3) {
                        tmp = ipacsTcl.btoi(buff[13]);
                        // Type 1 is the callback request; tmp is then reused for the mode in byte
                        // 14.
                        if (tmp == 1) {
                            tmp = ipacsTcl.btoi(buff[14]);
                            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Received callback session request from: " + rxPacket.getAddress()
                                    + ", initiating callback.");
                            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Callback mode: " + tmp + " callback timer: " + ipacsTcl.btoi(buff[15]));
                            // Modes 0 to 2 only choose what gets logged, and any other value is
                            // logged as invalid.
                            if (tmp == 0) {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Disabling callback mode.");
                            } else if (tmp == 1) {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Using default callback mode parameters.");
                            } else if (tmp == 2) {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Using specific callback mode parameters. Voice connection time: "
                                        + ipacsTcl.btoi(buff[16]) + " Control flags 1: " + ipacsTcl.btoi(buff[17])
                                        + " Control flags 2: " + ipacsTcl.btoi(buff[18]));
                            } else {
                                logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Received invalid callback mode parameter: " + tmp);
                            }
                        } else {
                            logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Received voice session request type: " + tmp + " from: " + rxPacket.getAddress());
                        }
                        // The request is acknowledged with IPACS_RESP_GEN_DATA whatever its type or mode.
                        stat = ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_GEN_DATA, 1, 0, 0, 0);
                        if (stat == false) {
                            result = IPACS_RESULT.ERROR;
                        }
                    } else {
                        ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_PARAMETER_ERROR);
                        logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Error: Too few databytes[" + dataSize + "] from node: " + serverAddress + " Bailing out.");
                        result = IPACS_RESULT.ERROR;
                    }
                    break;

                default:
                    logger.log(0, "IpacsClientSessionHandler[" + sessionNo + "]: Unsupported message type (" + messageType + ") from: "
                            + rxPacket.getAddress() + ". Sending NOT_IMPLEMENTED.");
                    // Unsupported types are answered with IPACS_RESP_NOT_IMPLEMENTED but do not end the session.
                    stat = ipacsTcl.prepAndSendReplyToMaster(socket, IpacsProtocolConstants.IPACS_RESP_NOT_IMPLEMENTED);
                    if (stat == false) {
                        result = IPACS_RESULT.ERROR;
                    }
                    break;
            }
        } else {
            // Nothing is sent back; the caller keeps its state and only the timers move.
            result = IPACS_RESULT.INVALID_FRAME;
        }
        return result;
    }

    /**
     * Waits for one datagram into the shared buffer for up to SOCKET_TIMEOUT ms. Returns true when
     * a frame arrived, which the loop handles on its next pass.
     */
    private boolean receiveFrame() {
        boolean stat = true;
        try {
            // Rebuilt on each call so the packet length starts at the full buffer size rather than
            // the last datagram's size.
            rxPacket = new DatagramPacket(inBuff, inBuff.length);
            // blocks until data arrives or the socket times out
            socket.receive(rxPacket);
            logger.log(4, "IpacsClientSessionHandler(" + sessionNo + "): Got data. Length = " + rxPacket.getLength() + " Data[12]:" + inBuff[12]);
        } catch (SocketTimeoutException e) {
            stat = false;
        } catch (IOException ioException) {
            logger.log(0, "IpacsClientSessionHandler(" + sessionNo + ": Error:" + ioException.getMessage());
            stat = false;
        }
        return stat;
    }

    /**
     * Receives the state names INIT, INVITING, CONNECTION and DONE on the session thread, once for
     * every loop pass.
     */
    public interface AlarmStatusListner{
        void onAlarmStatusChanged(final String status);
    }
}
