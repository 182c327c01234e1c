/*
 * Feeds UpdaterTaskResultWriter three results under three uuids and checks the files writeResults
 * makes in tasks. A gets its own file with one entry, while C's entry joins B's file, so the third
 * uuid lands in the second file. The success entry carries no error_code. Error entries carry
 * error_code and message, and a null message becomes an empty string.
 */
package com.company.updater.taskUpdater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.company.updater.updaterTasks.UpdateComProxyTask;
import com.company.updater.updaterTasks.UpdaterTask;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTaskResultWriterTest {

    @TempDir
    Path home;

    @Test
    void thirdUuidGoesIntoSecondFileAndErrorCodeAddsErrorData() throws Exception {
        // The writer is expected to write into tasks, so the folder is made first.
        Files.createDirectories(home.resolve("tasks"));
        UpdaterTaskResultWriter writer = new UpdaterTaskResultWriter(home.toString());
        // Each result array holds status, error code and message, in that order.
        writer.addTaskResult(task("A", "1"), new String[]{"SUCCESS", "", ""});
        writer.addTaskResult(task("B", "2"), new String[]{"ERROR", "1", "ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА"});
        writer.addTaskResult(task("C", "3"), new String[]{"ERROR", "1", null});

        writer.writeResults();

        JsonArray first = read("updater_results_A.tsk");
        assertEquals(1, first.size());
        assertFalse(first.get(0).getAsJsonObject().has("error_code"));
        JsonArray second = read("updater_results_B.tsk");
        assertEquals(2, second.size());
        JsonObject error = second.get(0).getAsJsonObject();
        assertEquals("1", error.get("error_code").getAsString());
        assertEquals("ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА", error.get("message").getAsString());
        assertEquals("C", second.get(1).getAsJsonObject().get("uuid").getAsString());
        assertEquals("", second.get(1).getAsJsonObject().get("message").getAsString());
        // No file is named after the third uuid.
        assertFalse(Files.exists(home.resolve("tasks/updater_results_C.tsk")));
    }

    /**
     * Gson fills the task from the field names uuid and taskId, as in task files. taskType and
     * fileName stay null.
     */
    private UpdaterTask task(String uuid, String taskId) {
        return new Gson().fromJson("{\"uuid\":\"" + uuid + "\",\"taskId\":\"" + taskId + "\"}",
                UpdateComProxyTask.class);
    }

    private JsonArray read(String name) throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(home.resolve("tasks").resolve(name)), UTF_8))
                .getAsJsonArray();
    }
}
