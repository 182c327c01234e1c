package com.company.updater.updaterTasks;

/**
 * Base of the tasks read from the task files; Gson fills the fields by their names (taskType,
 * uuid, taskId, fileName).
 */
public abstract class UpdaterTask {
    /**
     * The field names are the JSON keys of the task files, so renaming one stops that value from
     * being read.
     */
    protected String uuid;
    protected String taskId;
    protected String fileName;
    protected UpdaterTaskType taskType;

    public String getUuid() {
        return uuid;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public UpdaterTaskType getTaskType() {
        return taskType;
    }
}
