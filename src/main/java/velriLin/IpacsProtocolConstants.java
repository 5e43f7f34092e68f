package velriLin;

public interface IpacsProtocolConstants {

	int IPACS_MAX_TX_DATA_SIZE = 160; // max size of data field in transmitted
										// frame

	// General frame flags
	int GFLAG_RESPONSE = 0x80;

	// Encryption flags
	int EFLAG_ENC_MODE_MASK = 0x07;
	char EFLAG_ENCRYPTED = '\u0080';

	int IPACS_DEFAULT_ENCRYPTION_MODE = 0; // 0-7
	int IPACS_DEFAULT_RESENDS = 3; // How many resend attempts for non-ack
									// request
	int IPACS_DEFAULT_RESENDTIME = 4000; // How long to wait for resend attempt
											// (ms)

	// Default TFlags when sending requests
	int DEFAULT_TFLAGS = 0;

	// - addresses
	int[] IPACS_PORTS = { 60425, 59294, 59065 };

	enum NODE_MODE {
		IPACS_SLAVE, IPACS_MASTER
	}

	int IPACS_TX_BUFFER_SIZE = 200;
	int IPACS_RX_BUFFER_SIZE = 200;

	int IPACS_MIN_FRAME_LENGTH = 15;

	// Request Types for General Data frame
	int IPACS_REQ_NONE = 0;
	int IPACS_REQ_PASV_INVITE = 0x0A; // 10
	int IPACS_REQ_CONNECTION = 0x0B; // 11
	int IPACS_REQ_DISCONNECTION = 0x0C; // 12
	int IPACS_REQ_PING = 0x14;
	int IPACS_REQ_ALARM_EVENT = 0x1E; // 30

	int IPACS_REQ_DATA_EVENT = 0x1F; // 31
	int IPACS_REQ_VOICE_SESSION = 0x23; // 35 - Set voice session parameters

	// Response Types for General Data frame
	int IPACS_RESP_NONE = 0;
	int IPACS_RESP_CONNECTION = 0x0B;
	int IPACS_RESP_ACK = 0xFE;
	int IPACS_RESP_GEN_DATA = 0xF3;
	int IPACS_RESP_NOT_IMPLEMENTED = 0xF2;
	int IPACS_RESP_NOT_LOGGED_ON = 0xF1;
	int IPACS_RESP_PARAMETER_ERROR = 0xF6;

	char IPACS_PROTOCOL_VERH_VERSION = '\u0001';

	// INVITE REQUEST RESEND CONSTANTS
	int INVITE_TRANSMISSIONS_PER_PORT = 3;
	int INVITE_RESEND_TIMEOUT = 5000;

	int SLAVE_SESSION_TIMEOUT = 60000;
	int SLAVE_SESSION_TIMEOUT_DONE = 3000;

	int MAX_ALARM_REQ_ATTEMPTS = 255; // how many times alarm requests are sent

	int ALARMINDEX_MEDICAL = 0;
	int ALARMINDEX_MEDICAL_BATFAIL = 1;

	// Alarm type codes and their descriptions, matched by index

	int ALARMTYPE_VALUES[] = { 0x10, 0x15, 0x20, 0x25, 0x31, 0x33, 0x34, 0x36,
			0x42, 0x43, 0x44, 0x45, 0x70, 0x37, 0x71, 0x73, 0x74, 0x75, 0x76,
			0x80, 0x77, 0x51, 0x52, 0x53, 0x54, 0x13, 0x12, 0x84, 0x81, 0x87,
			0x38, 0x39, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x72,
			0x78, 0x79, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09 };
	String ALARMTYPE_STRINGS[] = { "10,Medical", "15,Medical batfail",
			"20,Assault", "25,Assault batfail", "31,Presence", "33,Ready",
			"34,Assistance", "36,Action", "42,Emergency", "43,Door", "44,Bed",
			"45,Carpet", "70,Passive", "37,Online poll", "71,Test alarm",
			"73,Accumulator fail", "74,Mains failure", "75,Mains return",
			"76,Auto batt", "80,Fire", "77,Reminder", "51,Link test fail 1",
			"52,Link test fail 2", "53,Link test fail 3",
			"54,Link test fail 4", "13,Call reset", "12,Call canceled",
			"84,Gas alarm", "81,Water alarm", "87,CO alarm",
			"38,Repeated alarm", "39,Toilet guard", "61,Link return 1",
			"62,Link return 2", "63,Link return 3", "64,Link return 4",
			"65,Link return 5", "66,Link return 6", "67,Link return 7",
			"68,Link return 8-16", "72,Active tagestaste ", "78,Broken accumulator",
			"79,Online update", "01,Vivago in charge", "02,Vivago bat full",
			"03,Vivago bat empty", "04,Vivago malfunction",
			"05,Vivago on wrist,", "06 Vivago off wrist",
			"07,Vivago passive", "08,Vivago deterioration",
			"09,Vivago activity" };
	
} // end of interface
