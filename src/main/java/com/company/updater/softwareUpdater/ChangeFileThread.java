/*
 * Replaces an old file with a copy of a new one on its own thread. The thread deletes the old file
 * and then copies the new file onto its path through ClientUpdater.copyFile. It retries until a
 * copy succeeds or the thread is interrupted. printFilesForFolder separately logs the plain files
 * in the home folder.
 */
package com.company.updater.softwareUpdater;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangeFileThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(ChangeFileThread.class);
    private File srcFileNew;
    private File srcFileOld;
    private ClientUpdater clientUpdater;
    private String homePath;

    /**
     * The constructor does not start the thread; the caller must call start.
     */
    ChangeFileThread(File srcFileNew, File srcFileOld, String homePath, ClientUpdater clientUpdater) {
        this.srcFileNew = srcFileNew;
        this.srcFileOld = srcFileOld;
        this.homePath = homePath;
        this.clientUpdater = clientUpdater;
    }

    @Override
    public void run() {
        LOG.info(" + ChangeFileThread start");
        LOG.info(" Try replace old {} on new {}", srcFileOld.getAbsoluteFile(), srcFileNew.getAbsoluteFile());
        // Thread.interrupted clears the flag as it reads it. The loop ends only on interruption or
        // after a copy that returns true.
        while (!Thread.interrupted()) {
            try {
                // The old file must be deleted first, since the copy targets the same path. When
                // delete fails, the loop simply tries again; once it is gone, the copy is retried.
                if (!srcFileOld.exists() || srcFileOld.delete()) {
                    LOG.info("Delete successful! path new file is {}", srcFileNew.getAbsoluteFile());
                    boolean result = clientUpdater.copyFile(srcFileNew, srcFileOld);
                    if (result) {
                        LOG.info("result change file is {}", result);
                        break;
                    } else {
                        // A failed copy goes back to the top, where any partly written old file is
                        // deleted again before the next copy.
                        continue;
                    }
                }
            } catch (Exception e) {
                // An exception is only logged and the loop goes on, so a lasting failure keeps
                // retrying until the thread is interrupted.
                LOG.error("Error in ChangeFileThread {}", e.getMessage());
            }
        }
        LOG.info(" - ChangeFileThread end");
    }

    public void printFilesForFolder() {
        LOG.info("--- Print folder state ---");
        try {
            File f = new File(homePath);
            // A relative homePath is resolved against the working directory.
            File folder = new File(f.getAbsolutePath());
            // listFiles returns null when the path is not a readable folder; the resulting
            // exception is caught and logged below.
            File[] listOfFiles = folder.listFiles();
            for (int i = 0; i < listOfFiles.length; i++) {
                if (listOfFiles[i].isFile()) {
                    LOG.info("File " + listOfFiles[i].getName());
                }
            }
        } catch (Exception e) {
            LOG.error("PrintFilesForFolder Error {} ", e.getMessage());
        }
    }

}
