/*
 * Pairs a task id and type with a result string; the constructor sets the fields once, and the
 * class exposes no accessors.
 */
package com.company.updater.updaterTasks;

public class UpdateResult {
    private String taskId;
    private UpdaterTaskType taskType;
    private String result;

    public UpdateResult(String taskId, UpdaterTaskType taskType, String result) {
        this.taskId = taskId;
        this.taskType = taskType;
        this.result = result;
    }
}
