/*
 * Checks that TaskResultWriter, given no task data file, writes to tasks under the name plus
 * _gui.tsk. The uuid and task_id are empty, and the error code and message passed in are carried
 * over.
 */
package com.company.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskResultWriterTest {

    @TempDir
    Path home;

    @Test
    void withoutDataFileResultGoesToGuiFile() throws Exception {
        // The home path is built with a trailing separator, as the writer receives it.
        new TaskResultWriter(home + File.separator).writeTaskResult("upd_kkt_task", "ERROR", "1",
                ErrorMsg.ERROR_FW_LOADING);

        JsonObject result = JsonParser.parseString(
                new String(Files.readAllBytes(home.resolve("tasks/upd_kkt_task_gui.tsk")), UTF_8)).getAsJsonObject();
        // Empty strings, not missing keys, stand for uuid and task_id when no data file exists.
        assertEquals("", result.get("uuid").getAsString());
        assertEquals("", result.get("task_id").getAsString());
        assertEquals("ERROR", result.get("result").getAsString());
        assertEquals("1", result.get("error_code").getAsString());
        assertEquals(ErrorMsg.ERROR_FW_LOADING, result.get("message").getAsString());
    }
}
