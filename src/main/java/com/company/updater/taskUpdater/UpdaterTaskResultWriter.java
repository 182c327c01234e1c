/*
 * Gathers the results of update tasks in memory and writes them to disk as pretty-printed JSON.
 * addTaskResult queues one result per task, with error data when an error code is given.
 * writeResults groups the queue by uuid into files named updater_results_<uuid>.tsk in the tasks
 * folder. The queue is never cleared, so a second writeResults call writes the earlier results
 * again.
 */
package com.company.updater.taskUpdater;

import com.company.updater.TaskResult;
import com.company.updater.TaskResultWithErrorData;
import com.company.updater.updaterTasks.UpdaterTask;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdaterTaskResultWriter {

    private static final Logger LOG = LoggerFactory.getLogger(UpdaterTaskReader.class);

    private final String homePath;
    private List<TaskResult> taskResults = new ArrayList<>();

    private Gson gson = new GsonBuilder().setPrettyPrinting().create();

    public UpdaterTaskResultWriter(String homePath) {
        this.homePath = homePath;
    }


    /**
     * resultData must hold at least three entries, in order: result, error code and error message.
     * Fewer entries throw ArrayIndexOutOfBoundsException.
     */
    public void addTaskResult(UpdaterTask updaterTask, String[] resultData) {
        String result = resultData[0];
        String errorCode = resultData[1];
        String errorMsg = resultData[2];
        TaskResult taskResult;
        // For example, {"ok", "", null} gives a plain TaskResult, while {"fail", "12", null} gives
        // a TaskResultWithErrorData with message "".
        if (errorCode==null || errorCode.equals("")) {
            taskResult = new TaskResult(updaterTask.getUuid(), updaterTask.getTaskId(), result);
            taskResults.add(taskResult);
            LOG.info("Add task result to write queue : " + taskResult.getTask_id() + " result : " + taskResult.getResult());
        } else {
            if (errorMsg == null) errorMsg = "";
            taskResult = new TaskResultWithErrorData(updaterTask.getUuid(), updaterTask.getTaskId(), result, errorCode, errorMsg);
            taskResults.add(taskResult);
            LOG.info("Add task result to write queue : " + taskResult.getTask_id() + " result : " + taskResult.getResult()
                       + " errorCode : "+ errorCode+ " errorMsg : " + errorMsg);
        }

    }

    public void writeResults() {
        LOG.info("Start write task results {}", taskResults);

        List<TaskResult> firstFrResults = new ArrayList<>();
        List<TaskResult> secondFrResults = new ArrayList<>();
        String firstUuid = null;

        // The first group holds results whose uuid matches the first result's uuid, and the second
        // holds all others. For uuids A, B, A, file A gets two results and file B gets one.
        for (TaskResult taskResult: taskResults) {
            if (firstUuid == null) firstUuid = taskResult.getUuid();
            if (taskResult.getUuid().equals(firstUuid)) {
                firstFrResults.add(taskResult);
            } else {
                secondFrResults.add(taskResult);
            }
        }

        // With no results, firstUuid stays null and no file is written.
        if (firstUuid != null)
           writeTaskResultsWithUiid(firstUuid, firstFrResults);

        // The second group is named by the uuid of its first entry, even if it holds more than one
        // uuid.
        if (!secondFrResults.isEmpty())
           writeTaskResultsWithUiid(secondFrResults.get(0).getUuid(), secondFrResults);
    }

    private void writeTaskResultsWithUiid(String uuid, List<TaskResult> taskResults) {
        BufferedWriter output = null;
        // The JSON is built before the file is opened, so a serialization error leaves no file
        // behind.
        String jsonTaskResult = gson.toJson(taskResults);

        try {
            // FileOutputStream replaces any earlier file with the same uuid rather than appending
            // to it.
            File file = new File(homePath+File.separator+"tasks"+File.separator+"updater_results" + "_" + uuid + ".tsk");
            // The text is written as UTF-8 whatever the platform's default charset is.
            output = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath()), "UTF-8"));
            output.write(jsonTaskResult);
            LOG.info("End write task result data {}", jsonTaskResult);

        } catch ( IOException e ) {
            // The error is only logged; callers get no signal that the file was not written.
            String error = "Error write file "+ e.getMessage();
            LOG.error(error);
        }finally {
            if (output !=null) {
                try {
                    // flush before close so buffered JSON reaches the file. An exception here only
                    // logs, leaving a possibly partial file; the file is closed either way.
                    try {
                        output.flush();
                    } finally {
                        output.close();
                    }
                } catch (IOException e) {
                    LOG.error ("Error close file {}", e.getMessage());
                }
            }
        }
    }
}
