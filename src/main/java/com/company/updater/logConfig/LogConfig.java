/*
 * Sets up log4j output for every logger under com.company.updater. configureLogger makes a logs
 * folder below the given home path, then attaches two appenders with the same pattern: one writing
 * to the console and one writing to a daily rolled file inside that folder. The folder path is
 * kept in the static logsPath, and resolve joins path parts without doubling the separator.
 */
package com.company.updater.logConfig;

import com.company.updater.logConfig.CustomLogAppender.CustomDailyRollingFileAppender;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class LogConfig {


    /**
     * homePath must not be null, since resolve calls endsWith on it. Each call adds another pair
     * of appenders, so calling it twice writes every line twice.
     */
    public static void configureLogger(String homePath) {
        logsPath = resolve(homePath, LOG_DIR);
        final File logDir = new File(logsPath);
        // mkdir creates only the last folder, so the home folder must already exist; an existing
        // logs folder is left as it is.
        logDir.mkdir();

        // Prints day.month and time with milliseconds, the level padded to five characters, and
        // the last part of the logger name padded to 25.
        String LOGGER_PATTERN = "%d{dd.MM HH:mm:ss.SSS} %-5p [%-25c{1}] %m%n";
        ConsoleAppender console = new ConsoleAppender();
        console.setLayout(new PatternLayout(LOGGER_PATTERN));
        console.setThreshold(Level.TRACE);
        console.activateOptions();

        CustomDailyRollingFileAppender fa = new CustomDailyRollingFileAppender();
        fa.setName("FileLogger");
        fa.setFile(resolve(logsPath, LOG_FILE_NAME));
        fa.setLayout(new PatternLayout(LOGGER_PATTERN));
        // The quoted dot and the date are appended to the name of the file rolled over each day.
        fa.setDatePattern("'.'yyyy-MM-dd");
        fa.setMaxBackupIndex(5);
        fa.setCreateZipArchive(true);
        console.setThreshold(Level.TRACE);
        fa.setAppend(true);
        fa.activateOptions();

        // Both appenders sit on the package logger, so class loggers below com.company.updater
        // inherit them.
        Logger.getLogger("com.company.updater").addAppender(console);
        Logger.getLogger("com.company.updater").addAppender(fa);
    }

    /**
     * With separator "/", "/opt/app/" and "/opt/app" both resolve with "logs" to "/opt/app/logs".
     */
    private static String resolve(String path, String pathToResolve) {
        if (path.endsWith(File.separator)) {
            return path + pathToResolve;

        } else {
            return path + File.separator + pathToResolve;
        }
    }

    private static final String LOG_FILE_NAME = "ComProxyUpdater.log";
    private static String logsPath;
    private static final String LOG_DIR = "logs";
    public static String getLogFileName() {
        return LOG_FILE_NAME;
    }
    
    private static final String loggerName = "ComProxyUpdater";

}
