/*
 * Loads update tasks from JSON files whose names start with updater_tasks in the tasks folder
 * under the home path. read lists those files and parses each one into an array of UpdaterTask
 * with Gson, using UpdaterTaskDeserializer. It merges the arrays into one list, leaving out any
 * null entries. A file that cannot be read or parsed adds nothing, and the other files are still
 * used.
 */
package com.company.updater.taskUpdater;

import com.company.updater.updaterTasks.UpdaterTask;
import com.company.updater.updaterTasks.UpdaterTaskDeserializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterTaskReader {

    private static final Logger LOG = LoggerFactory.getLogger(UpdaterTaskReader.class);

    private String homePath;
    /**
     * Registering the deserializer for UpdaterTask lets it choose how each element of the array is
     * built.
     */
    private Gson gson = new GsonBuilder().
                            registerTypeAdapter(UpdaterTask.class, new UpdaterTaskDeserializer()).
                            create();

    public UpdaterTaskReader(String homePath) {
        this.homePath = homePath;
    }

    /**
     * Returns an empty list when the tasks folder is missing or has no matching files.
     */
    public List<UpdaterTask> read() {
        return readUpdaterTasksFromFiles(getUpdaterTaskFiles());
    }


    private List<UpdaterTask> readUpdaterTasksFromFiles(File[] files) {
        List<UpdaterTask> updaterTasks = new ArrayList<>();
        for(File taskFile: files) {
            // readData returns null when a file is missing, unreadable, malformed or holds JSON
            // null; such a file is skipped and the tasks of the other files are still read.
            UpdaterTask[] tasks = readData(taskFile);
            if (tasks != null) {
                updaterTasks.addAll(Arrays.asList(tasks));
            }
        }
        // Entries with an unknown or missing taskType are read as null and dropped here.
        updaterTasks.removeAll(Collections.singleton(null));
        return updaterTasks;
    }

    private UpdaterTask[] readData(File taskFile) {
        LOG.info("Start read task data {}", taskFile.getAbsolutePath());
        // Stays null unless parsing succeeds, so the method returns null for a missing file or a
        // failed read.
        UpdaterTask[] taskResult = null;

        BufferedReader br = null;
        if (taskFile.exists()) {
            String taskFilePath = taskFile.getAbsolutePath();
            try {
                br = new BufferedReader(new FileReader(taskFilePath));
                StringBuilder sb = new StringBuilder();
                String line;

                // Lines are joined without line breaks, which JSON treats as whitespace between
                // tokens.
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
                LOG.info("Read task data data : {}", sb.toString());
                // Gson uses UpdaterTaskDeserializer for each array element. A parse error is logged
                // below like a read error.
                taskResult = gson.fromJson(sb.toString(), UpdaterTask[].class);
                LOG.info("End read task data");
                // The finally block still closes the reader before this value is returned.
                return taskResult;

            } catch (IOException | JsonParseException e){
                // After an error, control falls through to the log line below and null is
                // returned.
                LOG.error("Read task data error {}", e);
            } finally {
                try {
                    if (br!= null) br.close();
                } catch (IOException ex) {
                    LOG.error("Close file error {}", ex);
                }
            }
        }
        LOG.info("Task don't have task file");

        return taskResult;
    }

    public File[] getUpdaterTaskFiles() {
        File[] result = new File[0];
        // Only the tasks folder directly under homePath is searched; subfolders are not.
        File taskdir = new File(homePath+File.separator+"tasks");
        if (taskdir.exists()) {
            result = taskdir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Result files are named updater_results…, so this filter never picks up files
                    // this program writes.
                    return name.startsWith("updater_tasks");
                }
            });
        }
        return result;
    }

}
