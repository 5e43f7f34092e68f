package velriLin;

/*
 * Utility methods related to IpacsProtocolConstants.
 */

public class IpacsProtocolRoutines {
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Utility methods
	///////////////////////////////////////////////////////////////////////////////////////////////
	
	  public static String getEventDescription(final int code) {
		    // The result is never null. For example, code 0x10 gives "10,Medical", and a code that
		    // is not listed gives "Undefined Alarm Type: <code>".
		    String temp = null;

		    for (int i = 0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++) {
		      if (IpacsProtocolConstants.ALARMTYPE_VALUES[i] == code) {
		        temp = IpacsProtocolConstants.ALARMTYPE_STRINGS[i];
		        break;
		      }
		    }
		    if (temp == null) {
		      temp = "Undefined Alarm Type: " + code;
		    }
		    return temp;
		  }

		  // Get events index, -1 if not found
		  public static int getEventIndex(final int code) {
		    int retVal = -1;
		    // The first match wins, and the index is valid for both ALARMTYPE arrays.
		    for (int i = 0; i < IpacsProtocolConstants.ALARMTYPE_VALUES.length; i++) {
		      if (IpacsProtocolConstants.ALARMTYPE_VALUES[i] == code) {
		        retVal = i;
		        break;
		      }
		    }
		    return retVal;
		  }
	  
	  // Pack String record into byte array
	  // Returns used space
	  // If allowAlphaBits is not set, characters are stored as digit values (char - '0')
	  public static int packRecordString(final int type, final String in_str, final byte[] out_buf,
			  final int offset, final boolean allowAlphaBits) {
		    // Layout is [len+1][type][chars], where the length byte counts the type byte but not
		    // itself. For example, "123" in digit mode gives 04, type, 01 02 03 and returns 5.
		    int index = 0;
		    int len = in_str.length();
		    out_buf[offset + index++] = (byte) (len + 1); // length byte
		    out_buf[offset + index++] = (byte) type; // Record type

		    for (int i = 0; i < len; i++) {
			      if (allowAlphaBits) {
			        out_buf[offset + index++] = (byte) in_str.charAt(i);
			      } else {
			        out_buf[offset + index++] = (byte) (in_str.charAt(i) - '0');
			      }
		    }

		    return len + 2;
	  }
	  
	  // Pack Int into byte array (big endian, at most 3 bytes)
	  // Returns used space
	  public static int packRecordInt(final int type, int n_inlen, int in_int, final byte[] out_buf, final int offset) {
		    // The value is stored big-endian and bytes above n_inlen are dropped. For example,
		    // n_inlen 2 with 0x1234 gives 03, type, 12 34 and returns 4.
		    int index = 0, i;

		    if (n_inlen > 3) {
		      n_inlen = 3;
		    }

		    out_buf[offset + index++] = (byte) (n_inlen + 1);
		    out_buf[offset + index++] = (byte) type;

		    for (i = 0; i < n_inlen; i++) {
		      out_buf[offset + index++] = (byte) ((in_int >> (8 * (n_inlen - 1 - i))) & 0xff);
		    }

		    return n_inlen + 2;
	  }
	  
	  // Unpack records into String
	  // Returns null if the first record length is 0
	  public static String unpackRecordsToString(final byte[] in_buf, final int offset) {
		  // Records use the pack layout and the list ends at a zero length byte, which the buffer
		  // must contain.
		  String out_ptr = null;

		  int index = 0;
		  int len = btoi(in_buf[offset + index++]);
		  if (len > 0) {
			  // alloc return string
			  out_ptr = "";
		  }

		  while (len > 0) {
			  int type = btoi(in_buf[offset + index++]); // record type
			  switch (type) {
			  case 1: { // Alarm type
				  int temp;
				  out_ptr += " Alarm code: ";
				  temp = 0; // take away type byte (included in len)
				  while (temp < (len - 1)) {
					  temp++;
					  // This adds '0' back, which reverses the digit mode of packRecordString.
					  out_ptr += (char) (in_buf[offset + index++] + '0');
				  }
			  }
			  break;
			  case 2: { // event time
				  int temp;
				  out_ptr += " Event time: ";
				  // The value is two bytes big-endian, so 0x01 0x2C gives 300.
				  temp = btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 3: { // operator id
				  int temp;
				  out_ptr += " Personal ID: ";
				  // The value is three bytes big-endian.
				  temp = btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 4: { // phone time
				  int temp;
				  out_ptr += " Adjusted time: ";
				  temp = btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 5: { // Action id
				  int temp;
				  out_ptr += " Action: ";
				  temp = btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 6: { // Vivago band ID
				  int temp;
				  out_ptr += " Vivago wrist watch ID: ";
				  temp = btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  temp <<= 8;
				  temp += btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 7: { // RSSI value
				  int temp;
				  out_ptr += " RSSI: ";
				  temp = btoi(in_buf[offset + index++]);
				  out_ptr += temp;
			  }
			  break;
			  case 8: { // Vivago activity data
				  int temp;
				  out_ptr += " Vivago activity data (" + (len - 1) + "): ";
				  temp = 0; // take away type byte (included in len)
				  while (temp < (len - 1)) {
					  temp++;
					  out_ptr += btoi(in_buf[offset + index++]) + " ";
				  }
			  }
			  break;
			  default:
				  // unknown type, skip its data bytes and move on
				  index += len - 1;
			  }
			  out_ptr += " ";
			  // The next record's length byte follows right after this record.
			  len = btoi(in_buf[offset + index++]);
		  } // end of while over records

		  return out_ptr;
	  }
	    
	    private static int btoi(final byte b) {
	        // Bytes are read as unsigned, so (byte) 0xF3 gives 243.
	        return (b & 0xFF);
	    }



}
