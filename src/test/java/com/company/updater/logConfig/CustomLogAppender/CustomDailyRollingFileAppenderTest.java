/*
 * Checks that activating the appender over seven existing dated backups zips all of them and keeps
 * only the five newest archives beside the new log.
 */
package com.company.updater.logConfig.CustomLogAppender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.log4j.PatternLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CustomDailyRollingFileAppenderTest {

    @TempDir
    Path logs;

    @Test
    void openingTheLogKeepsFiveZippedBackups() throws Exception {
        for (int day = 1; day <= 7; day++) {
            // Days 1 to 7 sort by name in date order, and the appender's oldest-first deletion
            // relies on that order.
            Files.write(logs.resolve("ComProxyUpdater.log.2026-12-0" + day), "line".getBytes());
        }
        CustomDailyRollingFileAppender appender = new CustomDailyRollingFileAppender();
        appender.setFile(logs.resolve("ComProxyUpdater.log").toString());
        appender.setLayout(new PatternLayout("%m%n"));
        appender.setDatePattern("'.'yyyy-MM-dd");
        appender.setMaxBackupIndex(5);
        appender.setCreateZipArchive(true);

        // activateOptions opens the log through setFile, which runs the zipping and cleanup. close
        // releases the file before the folder is listed.
        appender.activateOptions();
        appender.close();

        String[] names = logs.toFile().list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"ComProxyUpdater.log",
                "ComProxyUpdater.log.2026-12-03.zip", "ComProxyUpdater.log.2026-12-04.zip",
                "ComProxyUpdater.log.2026-12-05.zip", "ComProxyUpdater.log.2026-12-06.zip",
                "ComProxyUpdater.log.2026-12-07.zip"}, names);
    }
}
