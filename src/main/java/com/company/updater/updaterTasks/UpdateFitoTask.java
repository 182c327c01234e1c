/*
 * Creates FITO update tasks only through the static factory; the private constructor records the
 * id, file name and UPDATE_FITO type.
 */
package com.company.updater.updaterTasks;

public class UpdateFitoTask extends UpdaterTask {

    private UpdateFitoTask(String taskId, String fileName) {
        this.taskId = taskId;
        this.fileName = fileName;
        taskType = UpdaterTaskType.UPDATE_FITO;
    }

    public static UpdateFitoTask buildTask(String taskId, String fileName) {
        return new UpdateFitoTask(taskId, fileName);
    }
}
