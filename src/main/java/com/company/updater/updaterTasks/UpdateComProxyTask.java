/*
 * Creates COMPROXY update tasks only through the static factory; the private constructor records
 * the id, file name and UPDATE_COMPROXY type.
 */
package com.company.updater.updaterTasks;

public class UpdateComProxyTask extends UpdaterTask{

    private UpdateComProxyTask(String taskId, String fileName) {
        this.taskId = taskId;
        this.fileName = fileName;
        taskType = UpdaterTaskType.UPDATE_COMPROXY;
    }

    public static UpdateComProxyTask buildTask(String taskId, String fileName) {
        return new UpdateComProxyTask(taskId, fileName);
    }
}
