/*
 * Task result written as JSON that adds "message" and "error_code" to the uuid, task id and result
 * held by TaskResult; constructor values, including null, replace the empty-string field defaults.
 */
package com.company.updater;

import com.google.gson.annotations.SerializedName;

public class TaskResultWithErrorData extends TaskResult {
    public TaskResultWithErrorData (String uuid, String task_id, String result, String error_code, String message) {
        super(uuid, task_id, result);
        this.message = message;
        this.error_code = error_code;
    }

    /** Сообщение об ошибке */
    @SerializedName("message") private String message = "";
    /** Код ошибки */
    @SerializedName("error_code") private String error_code = "";

    public String getMessage() { return message; }
    public String getError_code() { return error_code; }
}
