/*
 * Runs Main.main end to end for the sw, fw, fw_sw and tsk jobs on a fresh temporary home folder.
 * Each test fills that folder with installed files, an update archive, firmware and task files,
 * then checks the files left behind and the JSON results under tasks. Firmware tests start a
 * python3 device process on a link path in a second temporary folder and later read its log.
 * stopDevice kills that process after every test. The helpers resolve every name against home.
 */
package com.company.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job as the service starts it, on a home folder filled here; the device and its firmware
 * loader are the stand-ins from stubs/.
 */
class MainTest {

    @TempDir
    Path home;
    @TempDir
    Path deviceDir;

    private Process device;

    @AfterEach
    void stopDevice() {
        if (device != null) {
            device.destroy();
        }
    }

    @Test
    void softwareUpdateReplacesInstalledFilesAndWritesResult() throws Exception {
        // The installed jar and ini are seeded first so the test can tell replaced, backed-up and
        // untouched files apart.
        write("ComProxy.jar", "old");
        write("ComProxy.ini", "settings");
        // The data file's uuid and task_id are expected to be echoed into the result file that
        // carries the same number, 7.
        write("tasks/upd_agent_task_data-7.tsk", "{\"uuid\":\"u-1\",\"task_id\":\"t-7\"}");
        writeArchive("ComProxy.jar", "new", "ComProxy.ini", "replaced", "plugins/extra.jar", "extra",
                "agent/libs/agent.jar", "agent");

        run("-Type=sw", "-Client=Client_updates.zip", "-PID=1");

        assertEquals("new", read("ComProxy.jar"));
        assertEquals("agent", read("agent/libs/agent.jar"));
        // The replaced jar's old content is expected under oldVersion with an old_ prefix.
        assertEquals("old", read("oldVersion/old_ComProxy.jar"));
        assertEquals("extra", read("plugins/extra.jar"));
        // ComProxy.ini keeps its installed content even though the archive carries a new one.
        assertEquals("settings", read("ComProxy.ini"));
        assertFalse(Files.exists(home.resolve("clientUpdateData")));
        assertFalse(Files.exists(home.resolve("Client_updates.zip")));
        JsonObject result = readJson("tasks/upd_agent_task_result-7.tsk").getAsJsonObject();
        assertEquals("u-1", result.get("uuid").getAsString());
        assertEquals("t-7", result.get("task_id").getAsString());
        assertEquals("SUCCESS", result.get("result").getAsString());
    }

    @Test
    void softwareUpdateReportsErrorWhenNewFileCannotBeCopied() throws Exception {
        // A plain file named plugins blocks the plugins folder the archive needs, so copying
        // plugins/extra.jar has to fail.
        write("plugins", "a file where the update has a folder");
        writeArchive("plugins/extra.jar", "extra");

        run("-Type=sw", "-Client=Client_updates.zip", "-PID=1");

        // With no upd_agent_task_data file in tasks, the result is expected in the gui file, with
        // error code 1.
        JsonObject result = readJson("tasks/upd_agent_task_gui.tsk").getAsJsonObject();
        assertEquals("ERROR", result.get("result").getAsString());
        assertEquals("1", result.get("error_code").getAsString());
    }

    @Test
    void firmwareUpdateGivesDeviceBackItsDateAndTime() throws Exception {
        installFirmware();

        run("-Type=fw", "-Firmware=firmware.bin", "-Port=" + startDevice(), "-PID=1");

        assertEquals("SUCCESS", resultOf("tasks/upd_kkt_task_gui.tsk"));
        String requests = new String(Files.readAllBytes(deviceDir.resolve("device.log")), UTF_8);
        // The regex captures the bracketed fields the device answered to command 13. Command 10
        // must later carry that same text, which shows that the date and time read before flashing
        // are written back.
        Matcher dateTime = Pattern.compile("command 13 .* answer 00 (\\[.+])").matcher(requests);
        assertTrue(dateTime.find(), requests);
        assertTrue(requests.contains("command 10 fields " + dateTime.group(1)), requests);
    }

    @Test
    void firmwareAndSoftwareUpdateWritesBothResultsFirmwareFirst() throws Exception {
        installFirmware();
        write("ComProxy.jar", "old");
        writeArchive("ComProxy.jar", "new");

        run("-Type=fw_sw", "-Client=Client_updates.zip", "-Firmware=firmware.bin", "-Port=" + startDevice(),
                "-PID=1");

        assertEquals("SUCCESS", resultOf("tasks/upd_kkt_task_gui.tsk"));
        assertEquals("SUCCESS", resultOf("tasks/upd_agent_task_gui.tsk"));
        // Last-modified times order the two result files: the device result must be older than the
        // agent one.
        assertTrue(Files.getLastModifiedTime(home.resolve("tasks/upd_kkt_task_gui.tsk"))
                .compareTo(Files.getLastModifiedTime(home.resolve("tasks/upd_agent_task_gui.tsk"))) < 0);
        assertEquals("new", read("ComProxy.jar"));
    }

    @Test
    void tasksAreReportedUnderTheirUuidsAndTheirFilesDeleted() throws Exception {
        installFirmware();
        write("ComProxy.jar", "old");
        writeArchive("ComProxy.jar", "new");
        // Four tasks under two uuids: two ComProxy updates and a firmware update under A, and an
        // UPDATE_FITO task under B that is expected to report ERROR.
        write("tasks/updater_tasks.tsk", "["
                + "{\"taskType\":\"UPDATE_COMPROXY\",\"uuid\":\"A\",\"taskId\":\"1\",\"fileName\":\"Client_updates.zip\"},"
                + "{\"taskType\":\"UPDATE_COMPROXY\",\"uuid\":\"A\",\"taskId\":\"2\",\"fileName\":\"Client_updates.zip\"},"
                + "{\"taskType\":\"UPDATE_FIRMWARE\",\"uuid\":\"A\",\"taskId\":\"3\",\"fileName\":\"firmware.bin\","
                + "\"portName\":\"" + startDevice() + "\"},"
                + "{\"taskType\":\"UPDATE_FITO\",\"uuid\":\"B\",\"taskId\":\"4\",\"fileName\":\"Fito\"}]");
        // A truncated file and one holding null sit beside the valid task file. The asserts still
        // expect full results for the valid one.
        write("tasks/updater_tasks_broken.tsk", "[{\"taskType\":");
        write("tasks/updater_tasks_empty.tsk", "null");

        run("-Type=tsk", "-PID=1");

        assertEquals(Arrays.asList("1 SUCCESS", "2 SUCCESS", "3 SUCCESS"), results("tasks/updater_results_A.tsk"));
        assertEquals(Arrays.asList("4 ERROR"), results("tasks/updater_results_B.tsk"));
        assertEquals("new", read("ComProxy.jar"));
        // Both the firmware file and the processed task file are expected to be deleted.
        assertFalse(Files.exists(home.resolve("firmware.bin")));
        assertFalse(Files.exists(home.resolve("tasks/updater_tasks.tsk")));
    }

    @Test
    void unknownArgumentBeforeHomePathStopsTheRun() throws Exception {
        // System.err is swapped for a buffer and restored in finally, so a failure inside main
        // cannot leave the stream redirected for later tests.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            // -Unknown comes before -HomePath and the expected message names the home path, so
            // parsing is expected to stop at the unknown argument. The home folder must stay
            // empty.
            Main.main(new String[]{"-Type=sw", "-Unknown=1", "-HomePath=" + home});
        } finally {
            System.setErr(err);
        }

        assertTrue(captured.toString().contains("Invalid homePath param"), captured.toString());
        try (Stream<Path> files = Files.list(home)) {
            assertEquals(0, files.count());
        }
    }

    /**
     * -HomePath always goes last, after the test's own arguments.
     */
    private void run(String... args) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.add("-HomePath=" + home);
        Main.main(all.toArray(new String[0]));
    }

    private String startDevice() throws Exception {
        Path link = deviceDir.resolve("ttyKKT");
        // stderr is merged into the log file that the firmware test reads back. The link path is
        // the script's only argument.
        device = new ProcessBuilder("python3", "stubs/kkt_device.py", link.toString())
                .redirectErrorStream(true)
                .redirectOutput(deviceDir.resolve("device.log").toFile())
                .start();
        // Polls up to 100 times at 50 ms, about five seconds, for the link to appear. The path is
        // returned even if the link never shows up, which leaves the failure to the run.
        for (int i = 0; i < 100 && !Files.exists(link); i++) {
            Thread.sleep(50);
        }
        return link.toString();
    }

    private void installFirmware() throws IOException {
        Files.copy(Paths.get("stubs/KslCo"), home.resolve("KslCo"));
        write("firmware.bin", "firmware");
    }

    /**
     * Arguments come in name, content pairs, and each content is written as UTF-8 into
     * Client_updates.zip in home.
     */
    private void writeArchive(String... namesAndContents) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("Client_updates.zip")))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(UTF_8));
            }
        }
    }

    /**
     * Missing parent folders are created so that nested names such as tasks files can be written
     * directly.
     */
    private void write(String name, String content) throws IOException {
        Path file = home.resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(home.resolve(name)), UTF_8);
    }

    private JsonElement readJson(String name) throws IOException {
        return JsonParser.parseString(read(name));
    }

    private String resultOf(String name) throws IOException {
        return readJson(name).getAsJsonObject().get("result").getAsString();
    }

    /**
     * Turns a result array into "task_id result" strings, such as "1 SUCCESS", kept in file order.
     */
    private List<String> results(String name) throws IOException {
        List<String> results = new ArrayList<>();
        for (JsonElement result : readJson(name).getAsJsonArray()) {
            JsonObject object = result.getAsJsonObject();
            results.add(object.get("task_id").getAsString() + " " + object.get("result").getAsString());
        }
        return results;
    }
}
