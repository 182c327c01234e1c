/*
 * Entry point of the updater: parses "-Key=value" arguments into six slots, configures logging
 * under the home path, then runs one mode chosen by the -Type value. Mode "tsk" reads a task list
 * and runs each task. Modes "sw" and "fw" update client files or firmware and write one result
 * file. Mode "fw_sw" updates firmware first, then client files. Every mode that runs ends by
 * trying to start ComProxy and Agent. Any exception inside the try is printed to stderr and
 * logged, and main returns normally.
 */
package com.company.updater;

import com.company.updater.firmwareUpdater.KKTUpdater;
import com.company.updater.logConfig.LogConfig;
import com.company.updater.softwareUpdater.ClientUpdater;
import com.company.updater.softwareUpdater.DeleteFileThread;
import com.company.updater.taskUpdater.UpdaterTaskReader;
import com.company.updater.taskUpdater.UpdaterTaskResultWriter;
import com.company.updater.updaterTasks.UpdateFirmwareTask;
import com.company.updater.updaterTasks.UpdaterTask;
import com.company.updater.updaterTasks.UpdaterTaskType;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    private static final String PID_KEY = "-PID";
    private static final String UPDATE_TYPE_KEY = "-Type";
    private static final String SOFTWARE_FILE_NAME_KEY = "-Client";
    private static final String FIRMWARE_FILE_NAME_KEY = "-Firmware";
    private static final String PORT_NAME_KEY = "-Port";
    private static final String HOMEPATH_NAME_KEY = "-HomePath";

    public static void main(String[] args) throws Exception {
        // Clearing the cached default charset via reflection makes the next
        // Charset.defaultCharset() call recompute it from the file.encoding value just set; this
        // sits outside the try, so a reflection failure propagates out of main.
        System.setProperty("file.encoding","UTF-8");
        Field charset = Charset.class.getDeclaredField("defaultCharset");
        charset.setAccessible(true);
        charset.set(null, null);
        try {
            // Slot layout: 0 type, 1 client file, 2 firmware file, 3 port, 4 PID, 5 home path
            // (never null here, and always ending with a separator).
            String[] params = argsResolver(args);
            String homePath = params[5];
            // Argument errors are thrown before this call, which is one reason the catch also
            // prints to stderr.
            LogConfig.configureLogger(homePath);
            // With no -Type argument nothing runs and the program exits silently.
            if (params[0] != null) {
                if (params[0].equals(TechProcessUtilData.UPDATE_BY_TASK)) {
                    LOG.info("Start update by task");
                    UpdaterTaskReader updaterTaskReader = new UpdaterTaskReader(homePath);
                    executeUpdaterTasks(updaterTaskReader.read(), homePath);
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    // Пытаемся стартовать ComProxy и Agent
                    clientUpdater.startComProxyAndAgent();

                    LOG.info("End update task");
                }
                // If a required parameter is missing, the mode is skipped with no log line and no
                // result file.
                if (params[0].equals(TechProcessUtilData.UPDATE_SOFTWARE) && params[1] != null && params[4] != null) {
                    LOG.info("Start update Agent");
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    String[] resultData = clientUpdater.updateFiles(params[1], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter(homePath);
                    taskResultWriter.writeTaskResult("upd_agent_task", resultData[0], resultData[1], resultData[2]);
                    // Пытаемся стартовать ComProxy и Agent
                    clientUpdater.startComProxyAndAgent();
                    LOG.info("End update Agent");
                }
                if (params[0].equals(TechProcessUtilData.UPDATE_FIRMWARE) && params[2] != null && params[3] != null && params[4] != null) {
                    LOG.info("Start update KKT");
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    // update takes the firmware file, port and PID and returns result, error code
                    // and message, in the order writeTaskResult expects them.
                    String[] resultData = new KKTUpdater(homePath, clientUpdater).update(params[2], params[3], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter(homePath);
                    taskResultWriter.writeTaskResult("upd_kkt_task", resultData[0], resultData[1], resultData[2]);

                    //Пытаемся стартовать ComProxy и Agent
                    clientUpdater.startComProxyAndAgent();
                    LOG.info("End update KKT");
                }
                if (params[0].equals(TechProcessUtilData.UPDATE_SOFT_AND_FIRMWARE) && params[1] != null && params[2] != null && params[3] != null && params[4] != null) {
                    LOG.info("Start update KKT and Agent");
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    // Firmware goes first and its result is written before the client update
                    // starts; both steps share one ClientUpdater.
                    String[] resultData = new KKTUpdater(homePath, clientUpdater).update(params[2], params[3], params[4]);
                    TaskResultWriter taskResultWriter = new TaskResultWriter(homePath);
                    taskResultWriter.writeTaskResult("upd_kkt_task", resultData[0], resultData[1], resultData[2]);

                    resultData = clientUpdater.updateFiles(params[1], params[4]);
                    taskResultWriter = new TaskResultWriter(homePath);
                    taskResultWriter.writeTaskResult("upd_agent_task", resultData[0], resultData[1], resultData[2]);

                    //Пытаемся стартовать ComProxy и Agent
                    clientUpdater.startComProxyAndAgent();
                    LOG.info("End update KKT and Agent");
                }
            }
        } catch (Exception e) {
            // Printing to stderr covers failures that occur before logging is configured.
            System.err.println(e.getMessage());
            LOG.error("Error {}", e);
        }
    }

    /**
     * Runs tasks in list order, collecting one result per handled type; task types other than the
     * three checked get no result. Results are written before any files are deleted.
     */
    private static void executeUpdaterTasks(List<UpdaterTask> updaterTaskList, String homePath) {
        UpdaterTaskResultWriter updaterTaskResultWriter = new UpdaterTaskResultWriter(homePath);
        boolean comProxyUpdated = false; // Флаг, показывающий что Комлпроксис уже был обновлен
        for(UpdaterTask updaterTask : updaterTaskList) {
            if(updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_COMPROXY)) {
                String[] resultData;
                // Only the first UPDATE_COMPROXY task updates anything; later ones are reported as
                // SUCCESS with empty code and message.
                if(!comProxyUpdated) {
                    ClientUpdater clientUpdater = new ClientUpdater(homePath);
                    // "-1" is passed as the PID argument, where the command-line modes pass the
                    // -PID value.
                    resultData = clientUpdater.updateFiles(updaterTask.getFileName(), "-1");
                    comProxyUpdated = true;
                } else {
                    //Возвращаем что шаг был выноплен успешно хотя фактически не выполняли обновление ComProxy
                    resultData = new String[]{"SUCCESS", "", ""};
                }
                updaterTaskResultWriter.addTaskResult(updaterTask, resultData);
            } else if(updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_FIRMWARE)) {
                // The cast requires UPDATE_FIRMWARE tasks to be UpdateFirmwareTask instances; a
                // ClassCastException would reach main's catch and skip writing results and
                // deleting files.
                UpdateFirmwareTask updateFirmwareTask = (UpdateFirmwareTask) updaterTask;
                ClientUpdater clientUpdater = new ClientUpdater(homePath);
                KKTUpdater kktUpdater = new KKTUpdater(homePath, clientUpdater);
                String[] resultData = kktUpdater.update(updateFirmwareTask.getFileName(), updateFirmwareTask.getPortName(), "-1");
                updaterTaskResultWriter.addTaskResult(updaterTask, resultData);
            } else if(updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_FITO)) {
                //Обновление Fito не выполняется, помечаем как ошибку
                updaterTaskResultWriter.addTaskResult(updaterTask, new String[]{"ERROR", "", ""});
            }
        }
        updaterTaskResultWriter.writeResults();
        //Удаляем файлы прошивок если такие были
        for(UpdaterTask updaterTask : updaterTaskList) {
            // Firmware files are removed only after all tasks have run and the results file is
            // written.
            if(updaterTask.getTaskType().equals(UpdaterTaskType.UPDATE_FIRMWARE)) {
                KKTUpdater.deleteFirmwarefile(homePath, updaterTask.getFileName());
            }
        }
        //Удаляем файлы задач
        UpdaterTaskReader updaterTaskReader = new UpdaterTaskReader(homePath);
        // A new reader lists the task files again, so every task file present now is deleted, not
        // just those read earlier.
        for(File file : updaterTaskReader.getUpdaterTaskFiles()) {
            DeleteFileThread.deleteFile(file);
        }
    }

    /**
     * Keys are matched with contains, not startsWith, in this order: Type, Client, Firmware, Port,
     * PID, HomePath. An argument whose value contains an earlier key, such as
     * "-HomePath=/x-Type/", lands in the earlier slot. For a repeated key, the later value wins.
     */
    private static String[] argsResolver(String[] args) throws Exception {
        String[] result = new String[6];
        for (String arg : args) {
            if (arg.contains(UPDATE_TYPE_KEY)) {
                result[0] = getValue(arg);
            } else if (arg.contains(SOFTWARE_FILE_NAME_KEY)) {
                result[1] = getValue(arg);
            } else if (arg.contains(FIRMWARE_FILE_NAME_KEY)) {
                result[2] = getValue(arg);
            } else if (arg.contains(PORT_NAME_KEY)) {
                result[3] = getValue(arg);
            } else if (arg.contains(PID_KEY)) {
                result[4] = getValue(arg);
            } else if (arg.contains(HOMEPATH_NAME_KEY)) {
                result[5] = getValue(arg);
                // For example, "/opt/app" becomes "/opt/app/", so callers can append file names
                // directly.
                if (!result[5].endsWith(File.separator)) {
                    result[5] = result[5] + File.separator;
                }
            } else if(result[5] == null) {
                throw new Exception("Invalid homePath param in " + HOMEPATH_NAME_KEY);
            }
        }
        // Catches the case where -HomePath never appears, including an empty argument list.
        if (result[5] == null) {
            throw new Exception("Invalid homePath param in " + HOMEPATH_NAME_KEY);
        }
        return result;
    }

    private static String getValue (String param) {
        // Returns the text after the first "=": "-PID=1234" gives "1234". Without "=", indexOf
        // returns -1 and the whole argument is returned.
        return param.substring(param.indexOf("=") + 1);
    }
}
