// Stand-in for the host platform: a logger over java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.fine(message);
    }

    public void error(Throwable error) {
        logger.log(Level.SEVERE, error.getMessage(), error);
    }
}
