/*
 * Holds one task's outcome for Gson to serialize, with each field written under its annotated JSON
 * key (uuid, task_id, result). The constructor sets all three fields, and the getters only read
 * them.
 */
package com.company.updater;

import com.google.gson.annotations.SerializedName;

/**
 * Результат обработки задания
 */
public class TaskResult {
    public TaskResult (String uuid, String task_id, String result) {
        this.uuid = uuid;
        this.task_id = task_id;
        this.result = result;
    }

    /** Идентификатор группы заданий */
    @SerializedName("uuid") private String uuid;
    /** Идентификатор задания */
    @SerializedName("task_id") private String task_id;
    /** Результат: SUCCESS или ERROR */
    @SerializedName("result") private String result;

    public String getUuid() { return uuid; }
    public String getTask_id() { return task_id; }
    public String getResult() { return result; }
}
