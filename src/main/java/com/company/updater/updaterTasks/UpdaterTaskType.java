/*
 * The three task kinds; their names are the taskType strings the deserializer matches.
 */
package com.company.updater.updaterTasks;

public enum UpdaterTaskType {
    UPDATE_COMPROXY,
    UPDATE_FIRMWARE,
    UPDATE_FITO
}
