/*
 * Extends log4j's daily rolling appender so that each time the log file is opened, the sibling
 * files named after it plus a dot are zipped when createZipArchive is set, then cut down to the
 * newest maxBackupIndex. The cleanup runs in setFile after the parent class has opened the file.
 * zip replaces each backup with its archive in the same array.
 */
package com.company.updater.logConfig.CustomLogAppender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * Daily rolling appender that zips the rolled logs and keeps at most maxBackupIndex of them. Both
 * activateOptions and a roll-over reopen the log through setFile, where the backups are tidied.
 */
public class CustomDailyRollingFileAppender extends DailyRollingFileAppender {

    private static final String ZIP_EXTENSION = ".zip";

    private int maxBackupIndex = 1;
    private boolean createZipArchive = false;

    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    public void setCreateZipArchive(boolean createZipArchive) {
        this.createZipArchive = createZipArchive;
    }

    @Override
    public synchronized void setFile(String fileName, boolean append, boolean bufferedIO, int bufferSize)
            throws IOException {
        super.setFile(fileName, append, bufferedIO, bufferSize);
        File logFile = new File(fileName).getAbsoluteFile();
        final String backupPrefix = logFile.getName() + ".";
        // The filter needs the log name plus a dot, so the active log is never listed while plain
        // and zipped backups are. listFiles returns null when the folder cannot be read, hence the
        // early return.
        File[] backups = logFile.getParentFile().listFiles((dir, name) -> name.startsWith(backupPrefix));
        if (backups == null) {
            return;
        }
        if (createZipArchive) {
            for (int i = 0; i < backups.length; i++) {
                if (!backups[i].getName().endsWith(ZIP_EXTENSION)) {
                    // zip hands back the original file when zipping fails, so the array still
                    // holds one entry per backup and the deletion count below stays right.
                    backups[i] = zip(backups[i]);
                }
            }
        }
        // Имена резервных копий содержат дату, поэтому самые старые идут первыми
        Arrays.sort(backups);
        // With 7 backups and maxBackupIndex 5, i runs over 0 and 1, deleting the two oldest. A
        // count at or under the limit deletes nothing.
        for (int i = 0; i < backups.length - maxBackupIndex; i++) {
            if (!backups[i].delete()) {
                LogLog.warn("Can not delete old log " + backups[i]);
            }
        }
    }

    private File zip(File backup) {
        File archive = new File(backup.getPath() + ZIP_EXTENSION);
        try (InputStream in = new FileInputStream(backup);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive))) {
            out.putNextEntry(new ZipEntry(backup.getName()));
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
            out.closeEntry();
        } catch (IOException e) {
            LogLog.error("Can not zip log " + backup, e);
            return backup;
        }
        // Reached only when the archive was fully written and both streams were closed by the try
        // block, so the plain backup is removed only once its zip exists.
        backup.delete();
        return archive;
    }
}
