/*
 * Writes one task file with four entries and checks what UpdaterTaskReader does with it. Each
 * taskType is mapped to its class, the shared fields and the firmware port are filled, and the
 * entry with an unknown type is dropped while the rest keep file order.
 */
package com.company.updater.updaterTasks;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.company.updater.taskUpdater.UpdaterTaskReader;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTaskDeserializerTest {

    @TempDir
    Path home;

    @Test
    void eachTaskTypeGetsItsClassAndUnknownTypeIsDropped() throws Exception {
        Files.createDirectories(home.resolve("tasks"));
        // The last entry, UPDATE_OTHER, has no matching class and no fileName, so only three tasks
        // are expected back.
        Files.write(home.resolve("tasks/updater_tasks.tsk"), ("["
                + "{\"taskType\":\"UPDATE_COMPROXY\",\"uuid\":\"A\",\"taskId\":\"1\",\"fileName\":\"Client_updates.zip\"},"
                + "{\"taskType\":\"UPDATE_FIRMWARE\",\"uuid\":\"A\",\"taskId\":\"2\",\"fileName\":\"firmware.bin\","
                + "\"portName\":\"/dev/ttyS0\"},"
                + "{\"taskType\":\"UPDATE_FITO\",\"uuid\":\"B\",\"taskId\":\"3\",\"fileName\":\"Fito\"},"
                + "{\"taskType\":\"UPDATE_OTHER\",\"uuid\":\"B\",\"taskId\":\"4\"}]").getBytes(UTF_8));

        List<UpdaterTask> tasks = new UpdaterTaskReader(home.toString()).read();

        assertInstanceOf(UpdateComProxyTask.class, tasks.get(0));
        assertEquals("A", tasks.get(0).getUuid());
        assertEquals("1", tasks.get(0).getTaskId());
        assertEquals("Client_updates.zip", tasks.get(0).getFileName());
        // assertInstanceOf returns the cast object, so getPortName can be called without a cast.
        UpdateFirmwareTask firmwareTask = assertInstanceOf(UpdateFirmwareTask.class, tasks.get(1));
        assertEquals(UpdaterTaskType.UPDATE_FIRMWARE, firmwareTask.getTaskType());
        assertEquals("firmware.bin", firmwareTask.getFileName());
        assertEquals("/dev/ttyS0", firmwareTask.getPortName());
        assertInstanceOf(UpdateFitoTask.class, tasks.get(2));
        assertEquals(UpdaterTaskType.UPDATE_FITO, tasks.get(2).getTaskType());
        assertEquals(3, tasks.size());
    }
}
