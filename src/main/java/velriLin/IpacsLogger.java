/*
 * Prints each message whose level is at most the debug level and, while file mode is on, appends
 * it to the named file. Switching file mode on opens the file for appending, and switching it off
 * closes it. Both methods are synchronized, so lines are never interleaved.
 */
package velriLin;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;

public class IpacsLogger {

    private FileWriter fstream;
    private BufferedWriter out;
    private int debugLevel;
    private boolean logToFile;
    private String logFile;

    public IpacsLogger(final String fileName) {
        debugLevel = 0;
        logToFile = false;
        logFile = fileName;
    }

    public synchronized void log(final int level, final String msg) {
        // With the default level 0 only level-0 messages pass; a level-5 message needs debugLevel
        // of 5 or more.
        if (level > debugLevel) {
            return;
        }
        System.out.println(msg);
        if (logToFile) {
            try {
                out.write(msg);
                out.newLine();
                // Flushing every line means text reaches the file even if it is never closed.
                out.flush();
            } catch (IOException e) {
                System.out.println("IpacsLogger: Could not write to " + logFile + ": " + e.getMessage());
            }
        }
    }

    public void setDebugLevel(final int level) {
        debugLevel = level;
    }

    public synchronized void setLogToFileMode(final boolean logStat) {
        try {
            if (logStat && !logToFile) {
                // Append mode keeps earlier content across off/on cycles.
                fstream = new FileWriter(logFile, true);
                out = new BufferedWriter(fstream);
            } else if (!logStat && logToFile) {
                out.close();
            }
            // Skipped when opening or closing throws, so the previous mode stays in place.
            logToFile = logStat;
        } catch (IOException e) {
            System.out.println("IpacsLogger: Could not open " + logFile + ": " + e.getMessage());
        }
    }
}
