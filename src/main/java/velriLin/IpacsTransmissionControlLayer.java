/*
 * Builds, checks and exchanges UDP frames that carry a 13-byte header, optional data and a 2-byte
 * CRC16, and can scramble everything from byte 3 on with a seed-driven byte stream. On the master
 * side, commTarget and commTargetBuff put data at offset 13, prepBuff writes the header and steps
 * MFseq, and commXchg queues the frame through a message buffer. commXchg then polls
 * masterRxPacketInterface, checks each reply with checkReceivedFrame and retransmits on timeout.
 * On the slave side, checkReceivedFrame keeps SFseq, the session ID and the T flags from each
 * accepted request, and the prepAndSend…ReplyToMaster methods echo them back over a
 * DatagramSocket. outBuff and outLength are shared by every prepared send and hold the last frame
 * so it can be repeated, and rxPacket holds the reply most recently polled.
 */
package velriLin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One instance serves one peer: nodeAddress, nodePort and localChannel are where every frame is
 * sent, and checkReceivedFrame rejects frames from any other address, port or channel.
 */
public class IpacsTransmissionControlLayer
{
	/**
	 * Length of the frame in outBuff without its CRC, set by prepBuff to ctr + 13; both commXchg
	 * resends and the slave duplicate resend reuse it.
	 */
	private int outLength;
	private int localProtocolVerH;
	/**
	 * Master frame sequence; prepBuff adds one and masks it to 0..32767 before each master frame,
	 * and a reply is accepted only if it echoes this value.
	 */
	private int MFseq;
	/**
	 * Fseq of the last accepted master request in slave mode, echoed in bytes 9-10 of every slave
	 * reply.
	 */
	private int SFseq;
	/**
	 * T flags copied from the last accepted request and written into byte 4 of each slave reply.
	 */
	private int slaveTFlags;
	private int totalResends;
	/**
	 * Running average in timebase units, halved toward each new sample: from 0, an RTT of 40 gives
	 * 20, and another 40 gives 30.
	 */
	private int averageRTT;
	private int encryptionMode;
	private int localChannel;
	/**
	 * Tag stored with every IpacsDataPacket that the buffer variant of sendFrm queues.
	 */
	private int masterTxSocketNo;
	private int sessionID;
	private int nodePort;
	/**
	 * Message type of the last accepted request; a repeated Fseq with this same type is treated as
	 * a duplicate and answered by resending outBuff.
	 */
	private int lastReceivedMessageType;
	/**
	 * Fseq of the last accepted connection request, so a repeat of that same request is not taken
	 * as a new session.
	 */
	private int lastUsedInitialFseq;
	/**
	 * Volatile so that stopMasterSession, called from another thread, is seen by the polling loops
	 * in commXchg.
	 */
	private volatile boolean masterSessionRunning;
	private IpacsMessageBuffer masterTxBuffer;
	private InetAddress nodeAddress;
	private IpacsPacketInterface masterRxPacketInterface;
	/**
	 * Data bytes are written at offset 13 before prepBuff fills bytes 0-12; sendFrm then adds the
	 * CRC and scrambles in place, so between sends this buffer may hold the scrambled form.
	 */
	private byte[] outBuff;
	/**
	 * Last value returned by masterRxPacketInterface.getData(); the getMaster… getters read it.
	 */
	private IpacsDataPacket rxPacket;
	private IpacsLogger extLogger;
	private String debugStr;
	DatagramSocket socket;

	/**
	 * Sets no channel, address, socket or buffers, and masterSessionRunning keeps its default
	 * false, so commXchg returns 0 at once; checkValidIpacsFrame, crc16CalcBuff and
	 * encodeOrDecodeIpacsMessage need none of the unset fields.
	 */
	public IpacsTransmissionControlLayer (IpacsLogger logger, String debugStr, int localProtocolVerH)
	{
		this.extLogger = logger;
		this.debugStr = debugStr;
		this.localProtocolVerH = localProtocolVerH;
		// With 65535 here, the first master prepBuff computes (65535 + 1) & 0x7fff = 0.
		MFseq = 65535;
		SFseq = 65535;
		slaveTFlags = 0;
		totalResends = 0;
		averageRTT = 0;
		encryptionMode = IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE;
		outBuff = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
	}

	/**
	 * Slave-side setup: replies and duplicate resends go straight out on the given socket, and
	 * masterSessionRunning stays false.
	 */
	public IpacsTransmissionControlLayer (IpacsLogger logger, String debugStr, int localProtocolVerH, int localChannel, InetAddress nodeAddress, int nodePort, DatagramSocket socket)
	{
		this.extLogger = logger;
		this.debugStr = debugStr;
		this.localProtocolVerH = localProtocolVerH;
		this.localChannel = localChannel;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.socket = socket;
		MFseq = 65535;
		SFseq = 65535;
		slaveTFlags = 0;
		encryptionMode = IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE;
		lastReceivedMessageType = 0;
		// Any connection request whose Fseq differs from this value is accepted as a new one.
		lastUsedInitialFseq = 65535;
		outBuff = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
	}
	
	/**
	 * Changes both where frames are sent and which source port checkReceivedFrame accepts.
	 */
	public void setNodePort(int nodePort)
	{
		this.nodePort = nodePort;
	}
	
	/**
	 * Only the low 4 bits reach the EFlags byte, and only from the next prepBuff on.
	 */
	public void setEncryptionMode(int mode)
	{
		this.encryptionMode = mode;
	}
	/**
	 * Master-side setup: sends are queued in masterTxBuffer and replies are polled from
	 * masterRxPacketInterface.
	 */
	public IpacsTransmissionControlLayer(IpacsLogger logger, String debugStr, int localProtocolVerH, int localChannel, int sessionID, InetAddress nodeAddress, int nodePort, IpacsMessageBuffer masterTxBuffer, int masterTxSocketNo, IpacsPacketInterface masterRxPacketInterface)
	{
		this.extLogger = logger;
		this.debugStr = debugStr;
		this.localProtocolVerH = localProtocolVerH;
		this.localChannel = localChannel;
		this.nodeAddress = nodeAddress;
		this.nodePort = nodePort;
		this.masterTxBuffer = masterTxBuffer;
		this.masterTxSocketNo = masterTxSocketNo;
		this.masterRxPacketInterface = masterRxPacketInterface;
		// Random start in 0..32767; prepBuff increments before use, so the first frame carries
		// this value plus one, masked to 15 bits.
		MFseq = (int)(Math.random()*32768);
		SFseq = 65535;
		slaveTFlags = 0;
		totalResends = 0;
		averageRTT = 0;
		encryptionMode = IpacsProtocolConstants.IPACS_DEFAULT_ENCRYPTION_MODE;
		outBuff = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
		this.sessionID = sessionID;
		// commXchg neither sends nor polls unless this is true.
		masterSessionRunning = true;
	}
	/**
	 * Makes a running commXchg return 0 at its next loop check, which ends any commTarget call in
	 * progress.
	 */
	public void stopMasterSession()
	{
		masterSessionRunning = false;
	}
	/**
	 * Meaningful only after a commTarget call returned 1-3 or 5, since a timeout can leave
	 * rxPacket holding the last, empty poll.
	 */
	public byte[] getMasterRxBuffer()
	{
		return rxPacket.getData();
	}
	/**
	 * Header, data and CRC minus the 2 CRC bytes, e.g. a 20-byte frame gives 18.
	 */
	public int getMasterRxMessageSize()
	{
		return rxPacket.getLength()-2; //Return message length excluding the CRC.
	}
	/**
	 * Data bytes after the header, got by subtracting the minimum frame length from the received
	 * length.
	 */
	public int getMasterRxDataSize()
	{
		return rxPacket.getLength()-IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH;
	}
	/**
	 * Reads a byte as unsigned, e.g. (byte)0xF0 gives 240 instead of -16.
	 */
	public int btoi(byte b)
	{
		return b&0xff;
	}


	//Sends a command to the target and waits for one of the expected replies.
	//Returns 1-3 for the matching reply, 0 on timeout, 4 if ctr is too large and 5 if the reply holds too few data bytes.
	public int commTarget(int cmd, int ctr, int dat1, int dat2, int dat3, int expectedReply1, int expectedReply2, int expectedReply3, int maxtime, int resend, int minDataSize1)
	{
		int stat, messageType, dataSize;

		// Rejected before outBuff is touched, so the last frame stays intact.
		if(ctr > IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE)
		{
			return 4;
		}
		// All three data bytes are always stored, but ctr sets how many are sent: ctr 2 sends dat1
		// and dat2, and ctr 0 sends the header only.
		outBuff[13] = (byte)dat1;
		outBuff[13+1] = (byte)dat2;
		outBuff[13+2] = (byte)dat3;
		prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);
		stat = commXchg(cmd, expectedReply1, expectedReply2, expectedReply3, maxtime, resend);
		if(stat == 1)
		{
			// Checked only for a reply of type expectedReply1; a match on expectedReply2 or
			// expectedReply3 skips the size check.
			dataSize = rxPacket.getLength() - IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH;
			messageType = btoi(rxPacket.getData()[12]);
			if(dataSize < minDataSize1)
			{
				log(0, "commTarget(): Received too few databytes ("+dataSize+") from: "+rxPacket.getAddress()+" Expected datasize: "+minDataSize1+" Received message type: "+messageType);
				stat = 5;
			}
		}
		return stat;
	}
	/**
	 * Same as commTarget but copies ctr bytes from data into offset 13; data must hold at least
	 * ctr bytes.
	 */
	public int commTargetBuff(int cmd, int ctr, byte[] data, int expectedReply1, int expectedReply2, int expectedReply3, int maxtime, int resend, int minDataSize1)
	{
		int dataSize, messageType;
		if(ctr <= IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE)
		{
			for(int i=0; i < ctr; i++)
			{
				outBuff[i+13] = data[i];
			}
			prepBuff(cmd, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_MASTER);
			int stat = commXchg(cmd, expectedReply1, expectedReply2, expectedReply3, maxtime, resend);
			if(stat == 1)
			{
				dataSize = rxPacket.getLength() - IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH;
				messageType = btoi(rxPacket.getData()[12]);
				if(dataSize < minDataSize1)
				{
					log(0, "commTargetBuff(): Received too few databytes ("+dataSize+") from: "+rxPacket.getAddress()+" Expected datasize: "+minDataSize1+" Received message type: "+messageType);
					return 5;
				}
			}
			return stat;
		}
		else
		{
			return 4;
		}
	}


	//Sends the prepared frame and waits for an expected reply, retransmitting on timeout.
	private int commXchg(int cmd, int expectedReply1, int expectedReply2, int expectedReply3, int maxtime, int retransmits)
	{
		// Turns the resend count into a count of attempts, so resend 0 still sends once and resend
		// 2 sends up to three times.
		retransmits++;
		while (masterSessionRunning && retransmits > 0)
		{
			retransmits--;
			// A resend passes the same outBuff again; sendFrm sees the encrypted flag, unscrambles
			// it first and rescrambles it with its CRC, while MFseq stays as it was.
			sendFrm(masterTxBuffer, outBuff, outLength);
				
			int messageType, incomingFseq;
			byte[] buff;
			int rttTimer = 0;
			// Number of polls for this attempt: maxtime 1000 with a timebase of 10 gives 100
			// polls, and a maxtime below the timebase gives none.
			int resendTimer = maxtime/masterRxPacketInterface.getTimebase();
			// Raises the timeout for the next attempt only: 1000 becomes 3000 and then 5000,
			// capped at 60000.
			maxtime += 2000; //Allow incremental longer timeout for each retransmit attempt. Max timeout is 60s
			if(maxtime > 60000)
			{
				maxtime = 60000;
			}
			while (masterSessionRunning && (resendTimer > 0))
			{
				// Only a null poll uses up time; frames that fail the checks or have an unexpected
				// type are logged or dropped without lowering resendTimer.
				rxPacket = masterRxPacketInterface.getData();
				if (masterSessionRunning == false)
				{
					return 0;
				}
				if(rxPacket != null)
				{
					log(6, "commXchg(): processing data.");
					// Decrypts in place and checks CRC, channel, address, port, response flag,
					// session ID and MFseq before the type is compared.
					if (checkReceivedFrame(rxPacket.getDatagramPacket(), IpacsProtocolConstants.NODE_MODE.IPACS_MASTER))
					{
						buff = rxPacket.getData();
						messageType = btoi(buff[12]);
						incomingFseq = btoi(buff[9]);
						incomingFseq = (incomingFseq << 8) | btoi(buff[10]);
						// rttTimer counts timebase units of null polls in the current attempt
						// only, since it is reset to 0 on each attempt.
						averageRTT = (averageRTT + rttTimer)/2;
						log(2, "commXchg(): Received frame from: "+rxPacket.getAddress()+" port: "+rxPacket.getPort()+" Message type: "+messageType+" RTT:"+rttTimer+" Average RTT: "+averageRTT+" Total Resends: "+totalResends+" Fseq: "+incomingFseq);
						// Compared in this order, so if two expected values are equal the lower
						// return code wins.
						if (messageType == expectedReply1)
						{
							return 1;
						}
						else if (messageType == expectedReply2)
						{
							return 2;
						}
						else if (messageType == expectedReply3)
						{
							return 3;
						}
						else
						{
							log(0, "commXchg(): Unexpected frame type: "+messageType+" received from :"+rxPacket.getAddress().getHostAddress());
						}
					}
				}
				else
				{
					// Logs a retransmit only when another attempt remains; on the last attempt the
					// loops end and 0 is returned.
					rttTimer += masterRxPacketInterface.getTimebase();
					resendTimer--;
					if (resendTimer == 0 && retransmits > 0)
					{
						totalResends++;
						log(0, "commXchg(): Timeout. Retransmiting frame to :"+ nodeAddress.getHostAddress()+" Length is: "+outLength+" Total resends: "+totalResends);
					}
				}
			}
		}
		return 0;
	}
		
	
	//Checks validity of received message (length, protocol version and CRC).
	//Returns true on success
	public boolean checkValidIpacsFrame(IpacsDataPacket packet)
	{

		// Checks only length, protocol version and CRC, with no channel, address or sequence
		// checks; an encrypted frame is decrypted in place in the packet's buffer, so a later call
		// sees it as plain.
		boolean stat = false;
		int count, protVer, encMode;
		char inCrc, calcCrc;

		int length = packet.getLength();
		byte[] buff = packet.getData();
		int incomingEFlags = btoi(buff[1]);
		if(length > 1 && (incomingEFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
		{
			printFrameInfo(4, "checkValidIpacsFrame():<-- <enc>", buff, length);
		}
		if (length < IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH) //A frame holds at least the 13 header bytes and the 2 CRC bytes.
		{
			log(0, "checkValidIpacsFrame(): Invalid IPACS frame length: "+length+" received from: "+packet.getAddress().getHostAddress());
		}
		else if((protVer = btoi(buff[0])) > localProtocolVerH)
		{
			log(0, "checkValidIpacsFrame(): Unsupported protocol VerH version: "+protVer+" received from: "+packet.getAddress().getHostAddress());
			if((incomingEFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
			{
				printFrameInfo(0, "checkReceivedFrame():<-- <enc>", buff, length);
			}
			else
			{
				printFrameInfo(0, "checkReceivedFrame():<-- ", buff, length);
			}
		}
		else
		{  //Check CRC:
			incomingEFlags = btoi(buff[1]);
			if((incomingEFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
			{  //Frame is encrypted. Decrypt it:
				// Scrambled bytes run from index 3 up to just before the CRC: a 20-byte frame has
				// 15 such bytes.
				count = length-5;
				encMode = incomingEFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
				log(3, "checkValidIpacsFrame(): Decrypting message from: "+packet.getAddress().getHostAddress()+" Enc mode is: "+encMode);
				//Decrypt message (this method clears the ENC flag, so calculated CRC will be correct):
				encodeOrDecodeIpacsMessage(buff, encMode, count);
			}
			printFrameInfo(4, "checkValidIpacsFrame():<--", buff, length);
			//Extract CRC:
			inCrc = (char)(buff[length-2]&0xff);
			// The CRC is stored big-endian in the last two bytes, e.g. bytes 0x12 0x34 give
			// 0x1234.
			inCrc = (char)(inCrc<<8);
			inCrc = (char)(inCrc | (buff[length-1]&0xff));
			//Calculate CRC of the received frame (Last two bytes are not included in calculation):
			calcCrc = crc16CalcBuff(buff, length-2);
			// The CRC covers the plain frame with the encrypted flag clear, which is why
			// decryption has to come first.
			if(calcCrc != inCrc)
			{
				log(0, "checkValidIpacsFrame(): Invalid IPACS frame crc: "+(int)calcCrc+" Received crc: "+(int)inCrc+" received from: "+packet.getAddress().getHostAddress());
			}
			else
			{
				stat = true;
			}
		}
		return stat;
	}
	// Checks validity of received frame. Both header fields and CRC are checked.
	// Returns true on success.
	public boolean checkReceivedFrame(DatagramPacket packet, IpacsProtocolConstants.NODE_MODE ipacsNodeMode)
	{

		// Checks run in order (length, version, decryption and CRC, channel, address, port, then
		// mode rules), and the first failure returns false; slave-mode acceptance also updates
		// SFseq, sessionID and slaveTFlags.
		int count, protVer, encMode;
		char inCrc, calcCrc;
		byte[] buff = packet.getData();
		int length = packet.getLength();
		int incomingEFlags = btoi(buff[1]);
		if(length > 1 && (incomingEFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
		{
			printFrameInfo(4, "checkReceivedFrame():<-- <enc>", buff, length);
		}
		if (length < IpacsProtocolConstants.IPACS_MIN_FRAME_LENGTH) //A frame holds at least the 13 header bytes and the 2 CRC bytes.
		{
			log(0, "checkReceivedFrame(): Invalid IPACS frame length: "+length+" received from: "+packet.getAddress().getHostAddress());
			return false;
		}
		else if((protVer = btoi(buff[0])) > localProtocolVerH)
		{
			log(0, "checkReceivedFrame(): Unsupported protocol: "+protVer+" received from: "+packet.getAddress().getHostAddress());
			return false;
		}
		else
		{  //Check CRC:
			incomingEFlags = btoi(buff[1]);
			if((incomingEFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
			{  //Frame is encrypted. Decrypt it:
				// Same count as in checkValidIpacsFrame, matching the length - 5 that sendFrm uses
				// after adding the CRC.
				count = length-5;
				encMode = incomingEFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
				log(3, "checkReceivedFrame(): Decrypting message from: "+packet.getAddress().getHostAddress()+" Enc mode is: "+encMode);
				//Decrypt message (this method clears the ENC flag, so calculated CRC will be correct):
				encodeOrDecodeIpacsMessage(buff, encMode, count);
			}
			printFrameInfo(4, "checkReceivedFrame():<--", buff, length);
			//Extract crc:
			inCrc = (char)(buff[length-2]&0xff);
			inCrc = (char)(inCrc<<8);
			inCrc = (char)(inCrc | (buff[length-1]&0xff));
			//Calculate crc for the received frame (Last two bytes are not included in calculation):
			calcCrc = crc16CalcBuff(buff, length-2);
			if(calcCrc != inCrc)
			{
				log(0, "checkReceivedFrame(): Invalid IPACS frame crc: "+(int)calcCrc+" Received crc: "+(int)inCrc+" received from: "+packet.getAddress().getHostAddress());
				return false;
			}
			else
			{
				// Header fields are read only after the CRC passed, so they come from the
				// decrypted bytes.
				int incomingChannel = btoi(buff[5]);
				int incomingFseq = btoi(buff[9]);
				incomingFseq = (incomingFseq << 8) | btoi(buff[10]);
				int incomingGFlags = btoi(buff[3]);
				int incomingTFlags = btoi(buff[4]);
				int incomingMessageType = btoi(buff[12]);
					
				//Check Channel:
				if(incomingChannel != localChannel)
				{
					log(0, "checkReceivedFrame(): Unexpected channel no: "+incomingChannel+" received from: "+packet.getAddress().getHostAddress()+" Node expects channel: "+localChannel);
					return false;
				}
				else
				{
					//Check Node Address:
					int seqDiff;
					// Address and port must both match the single configured peer; the node mode
					// then decides the remaining rules.
					if((packet.getAddress().equals(nodeAddress)) == false)
					{
						log(0, "checkReceivedFrame(): Unexpected message from: "+packet.getAddress().getHostAddress()+" Node expects messages from: "+nodeAddress.getHostAddress());
						return false;
					}
					//Check Port number:
					else if(packet.getPort() != nodePort)
					{
						log(0, "checkReceivedFrame(): Unexpected message from port: "+packet.getPort()+" from node: "+packet.getAddress().getHostAddress()+" Node expects messages from port: "+nodePort);
						return false;
					}
					//Check node mode:
					if(ipacsNodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE)
					{
						//Check MRF bit:
						if((incomingGFlags&IpacsProtocolConstants.GFLAG_RESPONSE) != 0)
						{
							log(0, "checkReceivedFrame(): Received response message: "+incomingMessageType+" from: "+packet.getAddress().getHostAddress()+" Slave expects request message.");
							return false;
						}
						//Check Frame sequence number:
						if(incomingFseq >= SFseq)
						{
							// Forward distance from SFseq to incomingFseq: SFseq 100 and incoming
							// 101 give 1.
							seqDiff = incomingFseq - SFseq;
						}
						else
						{
							// Treats the sequence as 15 bits when it goes backwards: SFseq 32767
							// and incoming 0 give 1. With the initial SFseq 65535 and incoming 5
							// the result is -32762, which the char cast below turns into 32774, so
							// only a connection request can start a session.
							seqDiff = 32768 - SFseq + incomingFseq;
						}
						// Folds a negative difference into 0..65535, so it falls outside the
						// 1..256 window.
						seqDiff = (char)seqDiff;
						log(2, "checkReceivedFrame(): seqDiff: "+seqDiff+" IncomingFseq: "+incomingFseq+" SFseq: "+SFseq);
						// A connection request is accepted whenever its Fseq differs from the last
						// initial Fseq, whatever the distance; any other request must be 1 to 256
						// ahead.
						if((incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION && incomingFseq != lastUsedInitialFseq) || (incomingMessageType != IpacsProtocolConstants.IPACS_REQ_CONNECTION && seqDiff >= 1 && seqDiff <= 256))
						{  //Accept a new connection request or a frame that is 1 to 256 ahead of SFseq.
							lastReceivedMessageType = incomingMessageType;
							SFseq = incomingFseq; //Sync Sequence No. with master.
							if(incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION)
							{
								lastUsedInitialFseq = incomingFseq;
							}
							// The session ID is taken from each accepted request so that prepBuff
							// echoes it in the reply.
							sessionID = btoi(buff[6]);
							sessionID = (sessionID << 8) | btoi(buff[7]);
							sessionID = (sessionID << 8) | btoi(buff[8]);
							slaveTFlags = incomingTFlags; //Store incoming T Flags for the outgoing reply.
						}
						else if(seqDiff == 0)
						{
							// The master repeated its last request, so the last reply is sent
							// again from outBuff and outLength; prepAndSendUnsolicitedMessage does
							// not touch them.
							if (incomingMessageType == lastReceivedMessageType)
							{
								log(0, "checkReceivedFrame(): Same Fseq ("+incomingFseq+") and message type ("+incomingMessageType+") as last from: "+nodeAddress+" port: "+nodePort+", retransmitting!");
								sendFrm(socket, outBuff, outLength);
								return false;
							}
							else
							{
								log(0, "checkReceivedFrame(): Same Fseq ("+incomingFseq+") but not same message type as last from: "+nodeAddress+" port: "+nodePort+", bailing out!");
								return false;
							}
						}
						else
						{
							if(incomingMessageType == IpacsProtocolConstants.IPACS_REQ_CONNECTION)
							{
								log(0, "checkReceivedFrame(): Received Connection Request with Fseq = Last used initial Fseq from: "+nodeAddress+" port: "+nodePort+", incomingFseq: "+incomingFseq+" SFseq: "+SFseq+" Last used initial Fseq: "+lastUsedInitialFseq+" Skipping message.");
							}
							else
							{
								log(0, "checkReceivedFrame(): Received packet out of sequence while talking to: "+nodeAddress+" port: "+nodePort+", incomingFseq: "+incomingFseq+" SFseq: "+SFseq+" Skipping message.");
							}
							return false;
						}
					}
					else if(ipacsNodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER)
					{
						//Check MRF bit:
						if((incomingGFlags&IpacsProtocolConstants.GFLAG_RESPONSE) == 0)
						{
							log(0, "checkReceivedFrame(): Received request message: "+incomingMessageType+" from: "+packet.getAddress().getHostAddress()+" Master expects response message.");
							return false;
						}
						//Check SessionID:
						int incomingSessionID = btoi(buff[6]);
						// Session ID is 24 bits, big-endian in bytes 6-8.
						incomingSessionID = (incomingSessionID << 8) | btoi(buff[7]);
						incomingSessionID = (incomingSessionID << 8) | btoi(buff[8]);
						// Both the session ID and an Fseq equal to MFseq are required; resends
						// keep MFseq, so a reply to any attempt of the current frame is accepted.
						if(incomingSessionID != sessionID)
						{
							log(0, "checkReceivedFrame(): Incorrect SessionID: "+incomingSessionID+" received from: "+packet.getAddress().getHostAddress()+" Master expects SessionID: "+sessionID+" Skipping message.");
							return false;
						}
						//Check Frame sequence number:
						if(incomingFseq != MFseq)
						{
							log(0, "checkReceivedFrame(): Incorrect Fseq: "+incomingFseq+" received from: "+packet.getAddress().getHostAddress()+" Master expects Fseq: "+MFseq+" Skipping message.");
							return false;
						}
					}
					else
					{
						// A mode other than slave or master is always rejected.
						return false;
					}
				}
				//Successfully passed checks:
				return true;
			}
		}
	}


	/**
	 * XOR-based, so the same call encodes and decodes: it scrambles count bytes from index 3,
	 * keyed by the seed in byte 2, then toggles the encrypted flag in byte 1; encMode 0 or below
	 * leaves the buffer unchanged.
	 */
	public void encodeOrDecodeIpacsMessage(byte[] buff, int encMode, int count)
	{
		char seed;
		char newseed;

		// Modes above 5 are handled as mode 5.
		if(encMode > 5)
		{
			encMode = 5;
		}
		if(encMode > 0)
		{
			// Byte 2 is never scrambled, so the receiver reads the same seed.
			seed = (char)(buff[2]&0xff);
			if(encMode == 5)
			{
				// Mode 5 derives one key byte with the mode-2 generator and XORs that same byte
				// into every position.
				encMode = 2;
				newseed = getNewIpacsRandom(encMode, seed);
				for(int i=0; i<count; i++)
				{
					buff[i+3] ^= newseed;
				}
			}
			else
			{
				if(encMode > 4)  //If encMode is higher than 4, encMode 4 will be used (i.e. this device does not support the given encryption mode).
				{
					encMode = 4;
				}
				// Modes 1-4 advance the seed once per byte, so each position gets its own key byte
				// and the order of bytes matters.
				for(int i=0; i<count; i++)
				{
					newseed = getNewIpacsRandom(encMode, seed);
					seed = newseed;
					newseed = (char)(buff[i+3]&0xff);
					buff[i+3] = (byte)(newseed^seed);
				}
			}
			// XOR toggles the flag: set after encoding and cleared after decoding, which is what
			// lets the CRC match.
			buff[1] = (byte)(buff[1]^IpacsProtocolConstants.EFLAG_ENCRYPTED);
		}	
	}
	/**
	 * Eight rounds, each mixing the seed with the mode's polTab entry and then subtracting the
	 * offTab entry mod 256, produce the next key byte; encMode must be 1-4 to index the tables.
	 */
	private char getNewIpacsRandom(int encMode, char seed)
	{
		int i;
		char n2, n3;

		char[] polTab = {0x5c, 0x86, 0x35, 0xc4};
		char[] offTab = {0x50, 0xc0, 0xbf, 0x12};
	
		// The table index is encMode - 1, so mode 1 uses entry 0.
		i = encMode-1;
		for(int i1 = 0; i1 < 8; i1++)
		{
			// The seed shifts left within 8 bits, and its new low bit is the parity of bits 7 to 1
			// of the pre-shift value ANDed with the table entry, since j stops before bit 0.
			n2 = (char)(polTab[i]&seed);
			n3 = (char)0x80;
			seed = (char)((seed<<1)&0xff);
			for(int j=1; j < 8 ; j++)
			{
				if((n2&n3) > 0)
				{
					seed = (char)(seed^1);
				}
				n3 = (char)(n3>>1);
			}
			seed = (char)((seed-offTab[i])&0xff);
		}
		// Only modes 3 and 4 (index 2 and 3) get the final XOR.
		if(i>1)
		{
			seed ^= 0xa1;
		}
		return seed;
	}

	//Calculates CRC16 over a message buffer:
	public char crc16CalcBuff(byte[] buff, int length)
	{
		boolean mode = true; //mode = false yields a simple 16 bit sum.
		char crc;
		if (mode)
		{
			// An empty buffer (length 0) returns 0xffff unchanged.
			crc=(char)0xffff;
		}
		else
		{
			crc=0;
		}
		for (int i=0; i < length; i++)
		{
			if (mode)
			{
				crc = crc16Calc(crc, (char)(buff[i]&0xff));
			}
			else
			{
				crc = (char)(crc + (char)(buff[i]&0xff)+1);
			}
		}
		return crc;
	}
	//Updates the CRC16 with one byte:
	private char crc16Calc(char crc, char ch)
	{
		// Feeds the byte in least significant bit first, shifting crc right and XORing in the
		// constant whenever the low bit of crc ^ ch is 1.
		for (int i=0; i<8; i++)
		{
			ch = (char)(ch&0xff);
			char tmp = (char)(crc^ch);
			crc = (char)(crc>>1);
			if((tmp&1) > 0)
			{
				crc = (char)(crc^0x1021);
			}
			ch = (char)(ch>>1);
		}
		return crc;
	}


	/**
	 * Header-only reply (ctr 0) that echoes SFseq, sessionID and slaveTFlags from the last
	 * accepted request.
	 */
	public boolean prepAndSendReplyToMaster(DatagramSocket socket, int messageType)
	{
		prepBuff(messageType, 0, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		return sendFrm(socket, outBuff, outLength);
	}
	/**
	 * ctr of 0-3 picks how many of dat1..dat3 are sent.
	 */
	public boolean prepAndSendReplyToMaster(DatagramSocket socket, int messageType, int ctr, int dat1, int dat2, int dat3)
	{
		outBuff[13] = (byte)dat1;
		outBuff[13+1] = (byte)dat2;
		outBuff[13+2] = (byte)dat3;
		prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
		return sendFrm(socket, outBuff, outLength);
	}
	public boolean prepAndSendBuffReplyToMaster(DatagramSocket socket, int messageType, int ctr, byte[] buff)
	{

		// Over-long data returns false without sending and leaves outBuff as it was.
		if(ctr <= IpacsProtocolConstants.IPACS_MAX_TX_DATA_SIZE)
		{
			for(int i=0; i < ctr; i++)
			{
				outBuff[i+13] = buff[i];
			}
			prepBuff(messageType, ctr, IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE);
			return sendFrm(socket, outBuff, outLength);
		}
		else
		{
			return false;
		}
	}
	/**
	 * Uses its own buffer, so outBuff, outLength and MFseq are left as they were and a later
	 * duplicate resend still repeats the last reply; its Fseq is fixed at 0xffff and its flags at
	 * 0.
	 */
	public boolean prepAndSendUnsolicitedMessage(int messageType, int ctr, int dat1, int dat2, int dat3, IpacsProtocolConstants.NODE_MODE nodeMode)
	{

		//Fill Outgoing Buffer:
		byte[] outBuffTmp = new byte[IpacsProtocolConstants.IPACS_TX_BUFFER_SIZE];
		outBuffTmp[0] = (byte)localProtocolVerH;
		outBuffTmp[1] = (byte)(encryptionMode&0xf);
		outBuffTmp[2] = (byte)(1.0+Math.random()*255.0); //Set encryption index to a random non-zero value.
		outBuffTmp[3] = 0;
		outBuffTmp[4] = 0;
		outBuffTmp[5] = (byte)localChannel;
		outBuffTmp[6] = (byte)(sessionID>>16);
		outBuffTmp[7] = (byte)(sessionID>>8);
		outBuffTmp[8] = (byte)(sessionID&0xff);
		outBuffTmp[9] = (byte)0xff;
		outBuffTmp[10] = (byte)0xff;
		outBuffTmp[11] = 0;
		outBuffTmp[12] = (byte)messageType;
			
		outBuffTmp[13] = (byte)dat1;
		outBuffTmp[13+1] = (byte)dat2;
		outBuffTmp[13+2] = (byte)dat3;
			
		// In slave mode this goes out on socket, and in master mode it is queued in
		// masterTxBuffer.
		int outLengthTmp = ctr + 13;

		//Send Frame:
		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_SLAVE)
		{
			return sendFrm(socket, outBuffTmp, outLengthTmp);
		}
		else
		{
			return sendFrm(masterTxBuffer, outBuffTmp, outLengthTmp);
		}
	}
	//Prepares outgoing message:
	private void prepBuff(int messageType, int ctr, IpacsProtocolConstants.NODE_MODE nodeMode)
	{
		// Fills header bytes 0-12 around data already written at offset 13, and must run before
		// each sendFrm of outBuff.
		outBuff[0] = (byte)localProtocolVerH;
		outBuff[1] = (byte)(encryptionMode&0xf);
		// Math.random() is in [0,1), so the product narrows to an int in 1..255 and then to a
		// byte, never 0.
		outBuff[2] = (byte)(1.0+Math.random()*255.0); //Set encryption index to a random non-zero value.

		if (nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER)
		{
			outBuff[3] = 0;
			outBuff[4] = 0;
		}
		else
		{
			outBuff[3] = (byte)IpacsProtocolConstants.GFLAG_RESPONSE;
			outBuff[4] = (byte)slaveTFlags;
		}
		outBuff[5] = (byte)localChannel;
		outBuff[6] = (byte)(sessionID>>16);
		outBuff[7] = (byte)(sessionID>>8);
		outBuff[8] = (byte)(sessionID&0xff);
		if(nodeMode == IpacsProtocolConstants.NODE_MODE.IPACS_MASTER)
		{
			// 32767 wraps to 0 on the next frame.
			MFseq++;
			MFseq &= 0x7fff;	//Frame Sequence number is from 0 to 32767;
			outBuff[9] = (byte)(MFseq>>8);
			outBuff[10] = (byte)(MFseq&0xff);
		}
		else
		{
			outBuff[9] = (byte)(SFseq>>8);
			outBuff[10] = (byte)(SFseq&0xff);
		}
		outBuff[11] = 0;
		outBuff[12] = (byte)messageType;
		// ctr data bytes plus the 13-byte header; the CRC is added by sendFrm.
		outLength = ctr + 13;
	}
		
	//Queues the frame contained in buff in the transmit buffer:
	private boolean sendFrm(IpacsMessageBuffer txBuffer, byte[] buff, int length)
	{
		// The buffer must have room for 2 bytes past length; an already scrambled buffer, as on a
		// resend, is unscrambled first so the CRC is computed again over plain bytes.
		int messageType, Fseq, EFlags, count, sessionID, encMode;
		char calcCrc;
		DatagramPacket packet;

		EFlags = btoi(buff[1]);
		if((EFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
		{  // If encrypt flag is set we have to decrypt the message buffer before we calculate the CRC:
			// length excludes the CRC here, so length - 3 equals the length - 5 used once the CRC
			// is counted.
			count = length - 3;
			encMode = EFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			log(3, "sendFrm(): Decrypting message buffer to: "+nodeAddress.getHostAddress()+" Enc mode is: "+encMode);
			//Decrypt message (this method clears the ENC flag):
			encodeOrDecodeIpacsMessage(buff, encMode, count);
		}
		messageType = btoi(buff[12]);
		Fseq = btoi(buff[9]);
		Fseq = (Fseq << 8) | btoi(buff[10]);
		sessionID = btoi(buff[6]);
		sessionID = (sessionID << 8) | btoi(buff[7]);
		sessionID = (sessionID << 8) | btoi(buff[8]);

		printFrameInfo(4, "sendFrm():-->", buff, length);
			
		//Check if the message is unencrypted:
		EFlags = btoi(buff[1]);
		// Always true at this point, since any encrypted buffer was just decoded.
		if((EFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) == 0)
		{
			//Calculate CRC for the message buffer:
			calcCrc = crc16CalcBuff(buff, length);
			// The CRC is appended big-endian, and length grows by 2 to include it.
			buff[length++] = (byte)(calcCrc>>8);
			buff[length++] = (byte)(calcCrc&0xff);
			log(3, "sendFrm(): Adding crc: "+(int)calcCrc+" to outgoing frame. Target node is: "+nodeAddress.getHostAddress());
			// Scrambles from index 3 up to, but not including, the CRC bytes.
			count = length-5;
			encMode = EFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			if(encMode > 0)
			{  //If the encryption mode in the EFlags field is different than 0, then encrypt the message:
				//Encrypt the message buffer in outBuff + 3:
				log(3, "sendFrm(): Encrypting message to: "+nodeAddress.getHostAddress()+" Enc mode is: "+encMode);
				encodeOrDecodeIpacsMessage(buff, encMode, count);
			}
		}
		else
		{
			//Include the CRC bytes:
			length += 2;
		}
			
		//Send message:
		if((btoi(buff[1])&IpacsProtocolConstants.EFLAG_ENCRYPTED) >0)
		{  //If message is encrypted we print the encrypted message:
			printFrameInfo(4, "sendFrm():--> <enc>", buff, length);
		}
		// The packet wraps buff itself, so the queued frame and outBuff share the same bytes.
		packet = new DatagramPacket(buff, length, nodeAddress, nodePort);
		log(3, "sendFrm(): Sending frame type: "+messageType+" Fseq: "+Fseq+" SessionID: "+sessionID+" to :"+packet.getAddress().getHostAddress()+ ", target port: "+packet.getPort());
		// Returns true once queued; delivery happens wherever txBuffer is drained.
		txBuffer.putData(new IpacsDataPacket(packet, masterTxSocketNo));
		return true;
	}
	/**
	 * Same framing as the buffer variant, but sends right away on the socket and returns false if
	 * the send throws IOException.
	 */
	private boolean sendFrm(DatagramSocket socket, byte[] buff, int length)
	{
		int messageType, Fseq, EFlags, count, sessionID, encMode;
		char calcCrc;
		boolean stat = true;

		EFlags = btoi(buff[1]);
		if((EFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) > 0)
		{  //If encrypt flag is set we have to decrypt the message buffer before we calculate the CRC:
			count = length - 3;
			encMode = EFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			log(3, "sendFrm(): Decrypting message buffer to: "+nodeAddress.getHostAddress()+" Enc mode is: "+encMode);
			//Decrypt message (this method clears the ENC flag):
			encodeOrDecodeIpacsMessage(buff, encMode, count);
		}
		messageType = btoi(buff[12]);
		Fseq = btoi(buff[9]);
		Fseq = (Fseq << 8) | btoi(buff[10]);
		sessionID = btoi(buff[6]);
		sessionID = (sessionID << 8) | btoi(buff[7]);
		sessionID = (sessionID << 8) | btoi(buff[8]);

		printFrameInfo(4, "sendFrm():-->", buff, length);
			
		//Check if the message is unencrypted:
		EFlags = btoi(buff[1]);
		if((EFlags&IpacsProtocolConstants.EFLAG_ENCRYPTED) == 0)
		{
			//Calculate CRC for the message buffer:
			calcCrc = crc16CalcBuff(buff, length);
			buff[length++] = (byte)(calcCrc>>8);
			buff[length++] = (byte)(calcCrc&0xff);
			log(3, "sendFrm(): Adding crc: "+(int)calcCrc+" to outgoing frame. Target node is: "+nodeAddress.getHostAddress());
			count = length-5;
			encMode = EFlags&IpacsProtocolConstants.EFLAG_ENC_MODE_MASK;
			if(encMode > 0)
			{  //If the encryption mode in the EFlags field is different than 0, then encrypt the message:
				//Encrypt the message buffer in outBuff + 3:
				log(3, "sendFrm(): Encrypting message to: "+nodeAddress.getHostAddress()+" Enc mode is: "+encMode);
				encodeOrDecodeIpacsMessage(buff, encMode, count);
			}
		}
		else
		{
			//Include the CRC bytes:
			length += 2;
		}
			
		//Send message:
		if((btoi(buff[1])&IpacsProtocolConstants.EFLAG_ENCRYPTED) >0)
		{  //If message is encrypted we print the encrypted message:
			printFrameInfo(4, "sendFrm():--> <enc>", buff, length);
		}
		DatagramPacket packet = new DatagramPacket(buff, length, nodeAddress, nodePort);
		log(3, "sendFrm(): Sending frame type: "+messageType+" Fseq: "+Fseq+" SessionID: "+sessionID+" to :"+packet.getAddress().getHostAddress()+ ", target port: "+packet.getPort());
		// A failed send is logged and reported as false, and outBuff keeps its scrambled frame.
		try
		{
			socket.send(packet);
		}
		catch (IOException ex)
		{
			log(0, "sendFrm(): Failed to transmit on socket. Error:"+ex.getMessage());
			stat = false;
		}
		return stat;
	}

	/**
	 * Two uppercase hex digits with a 0x prefix, e.g. (byte)-1 gives 0xFF because the shift result
	 * is masked to 4 bits.
	 */
	private String byteToHex(byte b) 
	{
		String hexDigit = "0123456789ABCDEF";
		String hex = "0x" + (hexDigit.charAt((b >> 4) & 0x0f));
		hex += hexDigit.charAt(b & 0x0f);
		return hex;
	}

	//Method used to output to external log.
	private void log(int debugLevel, String message)
	{
		// Every line is prefixed with debugStr so messages from several instances can be told
		// apart.
		extLogger.log(debugLevel, debugStr+ " TransmissionControlLayer: " + message);
	}

	//Method to print contents of an incoming or outgoing IPACS frame.
	//str is additional text used in message.
	private void printFrameInfo(int debugLevel, String str, byte[] buff, int length)
	{

		// Decodes the header fields one by one for a log line at the given level.
		String outStr = str;
		int crc;
		// Any bytes after the 13-byte header, up to length, are listed as data.
		int dataLength = length - 13;

		outStr += (" Len: "+length);
	
		outStr += (" Ver: "+btoi(buff[0]));
	
		outStr += (" EFlags: "+byteToHex(buff[1]));
		
		outStr += (" EncIndex: "+btoi(buff[2]));
		
		outStr += (" GFlags: "+byteToHex(buff[3]));
		
		outStr += (" TFlags: "+byteToHex(buff[4]));
		
		outStr += (" Chan: "+btoi(buff[5]));
		
		int sessionID = btoi(buff[6]);
		sessionID = (sessionID << 8) | btoi(buff[7]);
		sessionID = (sessionID << 8) | btoi(buff[8]);
		outStr += (" SessID: "+sessionID);
			
		int Fseq = btoi(buff[9]);
		Fseq = (Fseq << 8) | btoi(buff[10]);
		outStr += (" Fseq: "+Fseq);
				
		outStr += (" PadCtr: "+btoi(buff[11]));
		
		outStr += (" MType: "+btoi(buff[12]));
		
		if (dataLength > 0)
		{
			outStr += (" Data:");
			for (int i=0; i < dataLength; i++)
			{
				outStr += (" "+btoi(buff[i+13]));
			} 
		}
		else
		{
			outStr += (" Data: None");
		}

		// The last two bytes up to length are shown as the CRC.
		crc = btoi(buff[length-2]);
		crc = (crc << 8) | btoi(buff[length-1]);
		outStr += (" Crc: "+crc);
				
		log(debugLevel, outStr);
	}
}
