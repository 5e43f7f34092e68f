/*
 * Captures System.out to check that IpacsLogger prints only messages at or below its debug level.
 * It also checks that the file receives messages only while file mode is on.
 */
package velriLin;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import org.junit.Test;

public class IpacsLoggerTest {

  @Test
  public void logsUpToTheDebugLevelAndToTheFileWhileFileModeIsOn() throws Exception {
    File file = new File("target/logger-test.log");
    // Deleted first so the file's content comes from this run alone.
    file.delete();
    IpacsLogger logger = new IpacsLogger(file.getPath());
    logger.setDebugLevel(1);
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Autoflush on. The real stdout is put back in finally even if logging throws.
    System.setOut(new PrintStream(printed, true));
    try {
      logger.log(2, "dropped");
      logger.log(1, "at level");
      logger.setLogToFileMode(true);
      logger.log(0, "in file");
      logger.log(2, "dropped too");
      logger.setLogToFileMode(false);
      logger.log(0, "after file");
    } finally {
      System.setOut(stdout);
    }
    String nl = System.lineSeparator();
    // Level 2 is dropped at debug level 1 in both modes. The console gets all three kept lines,
    // the file only the one logged in file mode.
    assertEquals("at level" + nl + "in file" + nl + "after file" + nl, printed.toString());
    assertEquals("in file" + nl, new String(Files.readAllBytes(file.toPath())));
  }
}
