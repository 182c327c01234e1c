/*
 * A firmware update task, built only through buildTask, which records the id, firmware file,
 * target port name and the fixed UPDATE_FIRMWARE type.
 */
package com.company.updater.updaterTasks;

public class UpdateFirmwareTask extends UpdaterTask{
    private String portName;

    private UpdateFirmwareTask(String taskId, String portName, String firmwareFileName) {
        this.taskId = taskId;
        this.portName = portName;
        // The firmware file is stored in the inherited fileName field, the same field every task
        // type here uses.
        this.fileName = firmwareFileName;
        taskType = UpdaterTaskType.UPDATE_FIRMWARE;
    }

    public static UpdateFirmwareTask buildTask(String taskId, String portName, String firmwareFileName) {
        return new UpdateFirmwareTask(taskId, portName, firmwareFileName);
    }

    public String getPortName() {
        return portName;
    }
}
