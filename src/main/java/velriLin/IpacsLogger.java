package velriLin;

import java.io.BufferedWriter;
import java.io.FileWriter;

public class IpacsLogger {

    private FileWriter fstream;
    private BufferedWriter out;
    private int debugLevel;
    private boolean logToFile;
    private String logFile;

    public IpacsLogger(final String fileName) {
        // Starts at debug level 0 with file logging off; the file name is only stored here.
        debugLevel = 0;
        logToFile = false;
        logFile = fileName;
    }

    public void log(final int level, final String msg) {
    }

    public void setDebugLevel(final int level) {
        debugLevel = level;
    }

    public void setLogToFileMode(final boolean logStat) {
    }
}
