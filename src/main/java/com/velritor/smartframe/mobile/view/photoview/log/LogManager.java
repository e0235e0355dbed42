package com.velritor.smartframe.mobile.view.photoview.log;

/**
 * Holds the logger the photo view uses; {@link LoggerDefault} unless another is set.
 */
public final class LogManager {

    private static Logger logger = new LoggerDefault();

    public static void setLogger(Logger newLogger) {
        logger = newLogger;
    }

    public static Logger getLogger() {
        return logger;
    }
}
