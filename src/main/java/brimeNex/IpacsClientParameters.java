/*
 * Plain public settings holder filled by the activity and read by the session dispatcher.
 */
package brimeNex;

public class IpacsClientParameters {

	// Server settings
    public String serverAdress;

    public int clientCount;
    public long clientDelay;
    
 // Alarm settings
    
    public String alarmCode;
    public int alarmType;
    public boolean randomizeAlarmType;
}
