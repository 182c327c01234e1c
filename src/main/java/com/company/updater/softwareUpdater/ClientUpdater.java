/*
 * Replaces installed program files with the contents of an unpacked update archive, after stopping
 * the proxy service that holds them, and reports the outcome as a three-slot String array of
 * status, code and message. The public updateFiles unpacks the archive under homePath, stops the
 * service for the current platform, then walks the extracted names. Each name either goes through
 * the separate TinyCore branch or through updateOrInsertFile, which backs up the old file and then
 * replaces it through ChangeFileThread or adds it as a new file. Static fields hold the shared
 * state between these steps: the home path, the exclusion list and the stopped flag. The unpacked
 * data and the archive are deleted at the end. Starting the service again and deleting the task
 * file are separate public calls.
 */
package com.company.updater.softwareUpdater;

import com.company.updater.UnzipUtil;
import com.company.updater.UpdaterUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Results follow one convention: a first slot of null means the step ran without error, "ERROR"
 * comes with code "1" and a message, and "SUCCESS" marks a finished file update.
 */
public class ClientUpdater {

    private final static Logger LOG = LoggerFactory.getLogger(ClientUpdater.class);

    /**
     * These three paths are static, so every instance shares them; updateOrInsertFile sets them
     * again for each file it handles.
     */
    private static String oldFilePath = "";
    private static String newFilePath = "";
    private static String backupOldPath = "";

    /**
     * Together with baseFileName and fileExtension, this builds the task file path removed by
     * deleteTaskToUpdate().
     */
    private static String def_filename = "update_agent";
    private static String baseFileName = "tasks" + File.separator;
    private static String fileExtension = ".tsk";

    /**
     * This flag is set by any successful stop method and never reset here, so on Windows
     * updateOrInsertFile skips its own stop once updateFiles has stopped the service.
     */
    private static boolean comProxyIsStopped = false;

    /**
     * This is the limit in milliseconds that changeFile allows the replace thread before it gives
     * up.
     */
    private static final long timeOut = 30000L;
    /**
     * waitStopServices pauses for this many milliseconds after a successful stop.
     */
    private static final long COMPPROXY_STOP_TIME_OUT = 15000L;
    /**
     * This is appended to homePath both for the installed agent libs and for their copy inside the
     * update folder.
     */
    private static final String AGENT_LIBS_FOLDER_NAME = File.separator + "agent" + File.separator + "libs";
    private static final String COMPROXY_LIBS_FOLDER_NAME = File.separator + "libs";

    private static String serviceName = "comproxy.sh";
    /**
     * Only the TinyCore branches use these two roots: servicePath holds the service script and the
     * unpacked update folder, and localServicePath receives non-extension files.
     */
    private static String servicePath = "/home/tc/storage/comproxy";
    private static String localServicePath = "/usr/local/comproxy";
    /**
     * This is static and is overwritten by every constructor call, so all instances work on the
     * path given last.
     */
    private static String homePath = "";
    private String archiveName = "";

    /**
     * Names in this list are skipped when files are applied. It is static and only grows, from
     * excludeNames and one platform name per updateFiles call.
     */
    private static List<String> excludeFiles = new ArrayList<String>();

    private static String[] excludeNames = {"AgentService.ini", "ComProxy.ini", "Comproxy.sh", "logs",
            "ComProxyUpdater.jar", "ComProxyAgent.jar"};

    /**
     * These are candidate charsets for decoding console output. getCmdEncoding picks the entry
     * whose name contains the active code page number.
     */
    private static String[] winCmdEncoding = {"CP866", "CP850", "CP1252", "UTF-8"};

    /**
     * Each construction appends excludeNames again. Duplicates do not change the contains checks
     * that read the list.
     */
    public ClientUpdater(final String homePath) {
        ClientUpdater.homePath = homePath;
        excludeFiles.addAll(Arrays.asList(excludeNames));
    }

    /**
     * The archive name is kept so deleteClientUpdateDataAndDir can remove the archive from
     * homePath afterwards.
     */
    public String[] updateFiles(String archiveName, String agentServicePID) {

        this.archiveName = archiveName;
        // The returned names are later resolved under homePath plus UnzipUtil.UPDATE_DATA_FOLDER,
        // so they are relative to that folder.
        String[] jarNames = UnzipUtil.subFolderUnZip(archiveName, homePath);

        return updateFiles(jarNames, agentServicePID);
    }

    private String[] updateFiles(String[] jarNames, String agentServicePID) {

        String[] resultData;

        // A platform-specific name joins the exclusions before the service is stopped, so that
        // file is never copied on this platform.
        if (UpdaterUtils.isLinux()) {
            excludeFiles.add("KSL.exe");
            resultData = stopComProxyAndAgentNix(homePath);
        } else {
            excludeFiles.add("KslCo");
            resultData = stopComProxyAndAgentWin();
        }

        // If the stop fails, the method returns before any file is touched, and the unpacked data
        // is left in place.
        if (resultData[0] != null) {
            return resultData;
        }

        // An empty extraction also returns before cleanup.
        if (jarNames.length == 0) {
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ИЗВЛЕЧЕНИЯ ФАЙЛОВ";

            return resultData;
        }

        if (UpdaterUtils.isTinyCore()) {
            resultData = updateTinyCoreFile(jarNames);
        } else {
            // If every name is excluded, resultData stays the array from the stop step, whose
            // first slot is null.
            for (String jarName : jarNames) {
                LOG.info(" -- File {} --", jarName);

                if (excludeFiles.contains(jarName)) {
                    LOG.error(" Skip File {} ", jarName);
                } else {

                    resultData = updateOrInsertFile(jarName, agentServicePID);

                    // The first file that does not report success ends the loop. Files already
                    // replaced stay replaced, and the unpacked data is still deleted.
                    if (resultData[0] != "SUCCESS") {
                        deleteClientUpdateDataAndDir();
                        return resultData;
                    }
                }
            }
        }

        // Cleanup runs on both the TinyCore and the general path once all files are applied.
        deleteClientUpdateDataAndDir();

        return resultData;
    }

    /**
     * Unlike the general path, this makes no backup and does not use ChangeFileThread. Extension
     * files go to the tce optional folder, and all other files overwrite or fill localServicePath
     * directly from the update folder under servicePath.
     */
    private String[] updateTinyCoreFile(String[] jarNames) {

        LOG.error("Update files for TinyCore");

        String[] resultData = new String[3];

        for (String jarName : jarNames) {

            LOG.info(" -- File {} --", jarName);

            // The single | evaluates both tests. "KSL.exe" is skipped here even though only the
            // Linux branch adds it to excludeFiles.
            if (excludeFiles.contains(jarName) | jarName.equalsIgnoreCase("KSL.exe")) {
                LOG.error(" Skip File {} ", jarName);
                continue;
            } else {
                try {
                    if (jarName.endsWith(".tcz") | jarName.endsWith(".md5.txt") | jarName.endsWith(".tcz.dep")) {
                        if (!updateTczFile(jarName)) {
                            throw new Exception("Error updateFiles file " + jarName);
                        }
                    } else {

                        // The target keeps the bare file name under localServicePath, and the
                        // source comes from the update folder under servicePath rather than
                        // homePath.
                        File localUserFile = new File(localServicePath + File.separator + jarName);
                        File newFile = new File(servicePath + File.separator +
                                UnzipUtil.UPDATE_DATA_FOLDER + File.separator + jarName);

                        if (localUserFile.exists()) {
                            LOG.error("Exist file {}", localUserFile.getAbsoluteFile());
                            // The old file must be deleted first. A failed delete stops the whole
                            // update with the delete error text.
                            if (DeleteFileThread.deleteFile(localUserFile)) {
                                if (!copyFile(newFile, localUserFile)) {
                                    LOG.error("Can not replace file {}", localUserFile);

                                    resultData[0] = "ERROR";
                                    resultData[1] = "1";
                                    resultData[2] = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : " + jarName;

                                    return resultData;
                                } else {
                                    LOG.error("Copy file is successful {}", localUserFile);
                                }
                            } else {
                                LOG.error("Can not delete file {}", localUserFile);

                                resultData[0] = "ERROR";
                                resultData[1] = "1";
                                resultData[2] = "ОШИБКА УДАЛЕНИЯ ФАЙЛА : " + jarName;

                                return resultData;
                            }
                        } else {
                            LOG.error("Not exist file {}", localUserFile.getAbsoluteFile());
                            if (!copyFile(newFile, localUserFile)) {
                                LOG.error("Can not copy file {}", localUserFile);

                                resultData[0] = "ERROR";
                                resultData[1] = "1";
                                resultData[2] = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : " + jarName;

                                return resultData;
                            }
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Can not updateFiles file {}", jarName);

                    resultData[0] = "ERROR";
                    resultData[1] = "1";
                    resultData[2] = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : " + jarName;

                    return resultData;
                }
            }
        }

        // This is reached only when every name was skipped or copied.
        resultData[0] = "SUCCESS";

        return resultData;
    }

    /**
     * This runs the recursive delete on every entry of the update folder and then removes the
     * folder itself. The archive is then removed only if archiveName names an existing file in
     * homePath.
     */
    private void deleteClientUpdateDataAndDir() {
        File dir = new File(homePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER);
        if (dir.isDirectory()) {
            for (File c : dir.listFiles()) {
                delete(c);
            }
        }
        dir.delete();

        File archive = new File(homePath + File.separator + archiveName);
        if (archive.exists()) {
            LOG.info("Delete {}", archive.getAbsolutePath());
            archive.delete();
        }
    }

    /**
     * This returns true only when the tce directory is known, an installed file of the same name
     * already exists under "<tce>/optional/", it could be deleted, and the copy succeeded. A
     * package that is not already installed yields false, and the caller treats that as an error.
     */
    private boolean updateTczFile(String fileName) throws IOException {
        LOG.info("Update tcz : {}", fileName);

        // An empty string from getTceDir is read as "no tce directory", and the method returns
        // false.
        String tcePath = UpdaterUtils.getTceDir();

        if (!tcePath.equals("")) {
            tcePath = tcePath + File.separator + "optional" + File.separator;

            File tceDirFile = new File(tcePath + fileName);
            File tceSourceFile = new File(servicePath + File.separator + UnzipUtil.UPDATE_DATA_FOLDER +
                    File.separator + fileName);

            // Only existing files are replaced here; there is no branch that adds a new extension
            // file.
            if (tceDirFile.exists()) {
                if (DeleteFileThread.deleteFile(tceDirFile)) {

                    return copyFile(tceSourceFile, tceDirFile);
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * The agent libs folder is created when missing, cleared and then refilled, but only when the
     * update ships its own agent libs folder.
     */
    private void replaceAgentLibsFolders() throws IOException {
        File agentFolderForUpdate = new File(homePath + AGENT_LIBS_FOLDER_NAME);
        File agentFolderWithUpdate = new File(homePath + File.separator
                + UnzipUtil.UPDATE_DATA_FOLDER + AGENT_LIBS_FOLDER_NAME);

        // Удаляем файлы компонентов агента и копируем их из соответствующей папки
        if (agentFolderWithUpdate.exists()) {
            makeTreeDirs(agentFolderForUpdate);
            deleteAgentFiles(agentFolderForUpdate);
            copyFolder(agentFolderWithUpdate, agentFolderForUpdate);
        }
    }

    /**
     * The argument is an absolute path inside the update folder. The part of it after
     * "/<update folder>" is appended to homePath to form the target path. If that segment is
     * missing, indexOf returns -1 and the path is cut at the wrong place.
     */
    private String[] copyNewFile(String fileName) {
        String[] resultData = new String[3];

        String updateFolder = File.separator + UnzipUtil.UPDATE_DATA_FOLDER;
        // Example: for "<home>/U/agent/x.jar", where U is the update folder, indexOf finds "/U/"
        // and adding the length of "/U" keeps "/agent/x.jar", so the target becomes
        // "<home>/agent/x.jar".
        String pathForNewFile = fileName.substring(fileName.indexOf(updateFolder + File.separator)
                + updateFolder.length());

        File fileForUpdate = new File(homePath + pathForNewFile);
        File fileWithUpdate = new File(fileName);

        // Missing parent directories of the target are created before the copy, for names inside
        // subfolders.
        makeTreeDirs(fileForUpdate.getParentFile());

        try {
            // A failed copy, reported by copyFile as false, is an error like an exception.
            if (fileWithUpdate.exists() && !copyFile(fileWithUpdate, fileForUpdate)) {
                throw new IOException("Error copy " + fileWithUpdate);
            }
        } catch (Exception e) {
            LOG.error("Can not updateFiles agent folder");

            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : " + fileForUpdate;

            return resultData;
        }

        // A source that does not exist is not copied, and the method still reports success.
        resultData[0] = "SUCCESS";

        return resultData;
    }

    /**
     * This removes a file or a whole tree depth first. listFiles returns null for a plain file, so
     * that case falls through to a single delete. Delete results are not checked.
     */
    private void delete(File file) {
        File[] fileList = file.listFiles();

        if (fileList != null) {
            for (File childFile : fileList) {
                if (childFile.isDirectory()) {
                    delete(childFile);
                } else {
                    childFile.delete();
                }
            }
            file.delete();
        } else {
            file.delete();
        }
    }

    /**
     * This removes only the direct entries of the folder. File.delete removes only empty
     * directories, so non-empty subfolders remain.
     */
    private void deleteAgentFiles(File file) {
        File[] fileList = file.listFiles();

        for (File f : fileList) {
            File currentFile = new File(file.getAbsolutePath(), f.getName());
            currentFile.delete();
        }
    }

    public static String getLocalServicePath() {
        return localServicePath;
    }

    /**
     * Flat copy: each entry in src is copied into dest under the same name, using a 1 KB buffer.
     * Subdirectories are not handled and dest must already exist; the streams are closed even if a
     * read or write throws.
     */
    public static void copyFolder(File src, File dest) throws IOException {
        String[] files = src.list();

        if (files != null) {
            for (String file : files) {
                try (InputStream in = new FileInputStream(src + File.separator + file);
                     OutputStream out = new FileOutputStream(dest + File.separator + file)) {

                    byte[] buffer = new byte[1024];

                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                }
                LOG.info("Copy {}", dest.getAbsolutePath());
            }
        }

    }

    /**
     * This returns all-empty strings when the unpacked file is missing, "ERROR" when backup, stop
     * or replace fails, and otherwise the result of changeFile or copyNewFile. Any Throwable from
     * these steps becomes an update error naming the file.
     */
    private String[] updateOrInsertFile(String newFileName, String agentServicePID) {

        String[] resultData = new String[3];

        try {
            LOG.info("Start updateFiles file {}", newFileName);
            File homeDir = new File(homePath);

            //если новый файл распакован
            File newFile = new File(homeDir.getAbsolutePath() + File.separator
                    + UnzipUtil.UPDATE_DATA_FOLDER + File.separator + newFileName);
            // The old path mirrors the new one with the update folder segment removed:
            // "<home>/U/name" replaces "<home>/name".
            oldFilePath = homeDir.getAbsolutePath() + File.separator + newFileName;
            newFilePath = newFile.getAbsolutePath();
            if (!newFile.exists()) {
                LOG.info("New file is not exist {}", newFile.getAbsoluteFile());
                resultData[0] = "";
                resultData[1] = "";
                resultData[2] = "";
                return resultData;
            }

            File oldFile = new File(oldFilePath);
            LOG.info("New file Path : " + newFilePath);
            //если файл есть и он будет обновляться
            if (oldFile.exists()) {
                LOG.info("Old file Path : " + oldFilePath);
                File oldVerisonDir = new File(homeDir.getAbsolutePath() + File.separator + "oldVersion");
                oldVerisonDir.mkdir();
                // Example: for the name "agent/x.jar" the backup path is
                // "<home>/oldVersion/old_agent/x.jar", so makeTreeDirs below must create
                // "oldVersion/old_agent".
                backupOldPath = oldVerisonDir.getAbsolutePath() + File.separator + "old_" + newFileName;
                LOG.info("Old file directory path : " + backupOldPath);

                File backupFile = new File(backupOldPath);
                // A file in a subfolder is backed up into a subfolder of the same name.
                makeTreeDirs(backupFile.getParentFile());
                try {
                    // copyFile reports most failures by returning false; without a backup the
                    // file is not replaced.
                    if (!copyFile(oldFile, backupFile)) {
                        throw new IOException("Error backup " + oldFile);
                    }
                } catch (IOException e) {
                    LOG.error("Error {}", e);
                    resultData[0] = "ERROR";
                    resultData[1] = "1";
                    resultData[2] = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : " + oldFile.getName();

                    return resultData;
                }
            }

            // On Linux the service was already stopped by updateFiles. On Windows this stops it
            // only if no earlier stop succeeded.
            if (!comProxyIsStopped && !UpdaterUtils.isLinux()) {
                // Останавливаем все службы перед заменой файлов
                resultData = waitStopServices(agentServicePID);
                if (resultData[0] != null) {
                    return resultData;
                }
            }

            // Existence is checked again here because the choice between an in-place replace and a
            // fresh copy depends on it.
            if (oldFile.exists()) {
                resultData = changeFile(new File(newFilePath), new File(oldFilePath));
            } else {
                // copyNewFile takes the absolute source path and derives the target from it,
                // unlike changeFile, which gets both files.
                resultData = copyNewFile(newFilePath);
            }
        } catch (Throwable tw) {
            LOG.error(tw.getMessage() + " " + tw.getLocalizedMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОБНОВЛЕНИЯ ФАЙЛА : " + newFileName;
        }

        return resultData;
    }

    /**
     * The pause runs only after a successful stop. On failure the error array is returned at once.
     */
    private String[] waitStopServices(String agentServicePID) throws InterruptedException {

        String[] resultData = stopComProxyAndAgentWin();

        if (resultData[0] != null) {
            return resultData;
        }

        // Пауза после остановки служб
        Thread.sleep(COMPPROXY_STOP_TIME_OUT);

        return resultData;
    }

    private String[] changeFile(File newFile, File oldFile) {
        String[] resultData = new String[3];

        // The thread gets this updater as well as both files and homePath. Only its finishing
        // within timeOut is checked; its own outcome is not read here.
        ChangeFileThread renameFileThread = new ChangeFileThread(newFile, oldFile, homePath, this);
        renameFileThread.start();
        long timePoint = System.currentTimeMillis();
        // This polls isAlive in a tight loop with no sleep until the thread ends or 30000 ms have
        // passed since the start.
        while (renameFileThread.isAlive()) {
            if (timePoint + timeOut < System.currentTimeMillis()) {
                // interrupt only requests a stop. The method returns the error without waiting for
                // the thread to end.
                renameFileThread.interrupt();
                //произошел time out останавливаем thread
                LOG.error("Time out error delete file");

                resultData[0] = "ERROR";
                resultData[1] = "1";
                resultData[2] = "ОШИБКА ОБНОВЛЕНИЯ ФАЙЛА : " + newFile.getName();

                return resultData;
            }
        }

        LOG.info("updateFiles successful");

        try {
            // The agent libs folder is rebuilt after every file that is replaced in place, not
            // once per update.
            replaceAgentLibsFolders();
        } catch (IOException e) {
            LOG.error("Can not updateFiles agent folder");

            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОБНОВЛЕНИЯ ФАЙЛА : " + newFile.getName();

            return resultData;
        }

        resultData[0] = "SUCCESS";

        return resultData;
    }

    /**
     * This forcibly ends the process with the given id. It returns once the command has been
     * launched, without waiting for it. A launch failure is rethrown with a fixed message.
     */
    private void stopAgent(String PID) throws IOException {
        String cmd = "taskkill /F /PID " + PID;
        try {
            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            throw new IOException("Error Stop Agent");
        }

    }

    /**
     * This returns false for most failures, including a missing source or an uncreatable target,
     * because the whole body catches Exception. Only closing a channel in finally can throw
     * IOException to the caller.
     */
    public boolean copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // Creating the target first needs its parent directory to exist; callers use
            // makeTreeDirs for that.
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();

            LOG.info("Try Copy {} size {} to {}", sourceFile.getAbsolutePath(), source.size(),
                    destFile.getAbsolutePath());

            // This copies from position 0 up to the source size taken at this moment. The
            // FileOutputStream above has already truncated an existing target.
            destination.transferFrom(source, 0, source.size());

            LOG.info("Copy " + sourceFile.getAbsolutePath() + " to "
                    + destFile.getAbsolutePath() + " successful");

            return true;
        } catch (Exception e) {
            LOG.error("Error copy {} to {} {}",
                    sourceFile.getAbsolutePath(),
                    destFile.getAbsolutePath(), e);
            return false;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    public void deleteTaskToUpdate() {
        deleteTaskToUpdate(def_filename);
    }

    /**
     * This creates missing ancestors recursively, from the top down, and returns the same File
     * object whether or not mkdir succeeded.
     */
    public File makeTreeDirs(File dirFile) {
        if (!dirFile.exists()) {
            File parentDirFile = dirFile.getParentFile();
            if (parentDirFile.exists()) {
                dirFile.mkdir();
                return dirFile;
            } else {
                makeTreeDirs(parentDirFile);
                dirFile.mkdir();
                return dirFile;
            }
        }
        return dirFile;
    }

    /**
     * For the default name, the path is "<home>/tasks/" plus a separator plus "update_agent.tsk".
     * A missing file or a failed delete is only logged.
     */
    public void deleteTaskToUpdate(String filename) {
        String pathTofile = homePath + File.separator + baseFileName + File.separator
                + filename + fileExtension;
        LOG.info("Delete task file {} ", pathTofile);
        File file = new File(pathTofile);
        if (file.exists()) {
            if (file.delete()) {
                LOG.info("Delete successful {} ", file.getAbsoluteFile());
            } else {
                LOG.info("Can not delete {} ", file.getAbsoluteFile());
            }
        } else {
            LOG.info("Task file not exist {} ", file.getAbsoluteFile());
        }
    }


    /**
     * This runs "net stop" and logs its output decoded with the given charset. The loop reads only
     * bytes already available, so it ends as soon as none are waiting. Errors are logged and never
     * passed on.
     */
    private void stopComProxyAndAgentWinByNet(String encoding) {
        LOG.info("Execute {}", "net stop ComProxy");
        try {
            Process process = Runtime.getRuntime().exec("net stop ComProxy");
            String line = "";
            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());

            int size = 0;
            while ((size = bis.available()) > 0) {
                byte[] byteLine = new byte[size];
                bis.read(byteLine);
                line = new String(byteLine, encoding);
                LOG.info(line);
            }
            bis.close();

            // waitFor keeps the caller blocked until the net command has ended, so the running
            // check that follows sees its effect.
            process.waitFor();
        } catch (Exception e) {
            LOG.error("Error stop ComProxy by NET {}", e);
        }
    }

    /**
     * This is the same pattern as the net variant, but it runs "sc stop" through cmd.exe with an
     * argument array.
     */
    private void stopComProxyAndAgentWinBySC(String encoding) {
        LOG.info("Execute {}", "sc stop ComProxy");
        try {
            String[] script = {"cmd.exe", "/c", "sc", "stop", "ComProxy"};

            Process process = Runtime.getRuntime().exec(script);

            BufferedInputStream bis = new BufferedInputStream(process.getInputStream());

            int size = 0;
            String line = "";
            while ((size = bis.available()) > 0) {
                byte[] byteLine = new byte[size];
                bis.read(byteLine);
                line = new String(byteLine, encoding);
                LOG.info(line);
            }
            bis.close();
            process.waitFor();
        } catch (Exception e) {
            LOG.error("Error stop ComProxy by SC {}", e);
        }
    }

    /**
     * This tries three ways in order: an HTTP stop request, one "net stop", and then up to four
     * "sc stop" calls while the service still reports running. Success leaves every slot null and
     * sets comProxyIsStopped; a service still running at the end gives the error array.
     */
    public String[] stopComProxyAndAgentWin() {
        String[] resultData = new String[3];

        // With a 2000 ms sleep after each sc attempt, the retry loop waits at most 4 × 2 s = 8 s
        // beyond the commands' own run time.
        int attemptBorder = 4;

        try {
            LOG.info("Stopping ComProxy and Agent on Windows");

            String encoding = getCmdEncoding();

            // Failures of the HTTP request are swallowed inside sendStopComProxy, so the
            // command-line stops always follow.
            sendStopComProxy();

            LOG.info("Execute {}", "sc stop ComProxy");
            stopComProxyAndAgentWinByNet(encoding);

            int attempt = 0;
            while (isComProxyRunning() && attempt < attemptBorder) {
                stopComProxyAndAgentWinBySC(encoding);
                attempt++;
                Thread.sleep(2000);
            }

            // A final check after the loop decides the result, so a stop that took effect during
            // the last sleep still counts as success.
            if(isComProxyRunning()){
                throw new Exception("ComProxy is not stopped");
            }

            comProxyIsStopped = true;
            LOG.info("Stop ComProxy successful");
        } catch (Exception e) {
            LOG.error("Error stop ComProxy " + e);
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
        }
        return resultData;
    }

    /**
     * This sends a request with an empty body to a local port, with 5000 ms connect and read
     * timeouts, and logs the reply. Every Throwable is caught and logged, so an unreachable
     * endpoint never interrupts the stop sequence.
     */
    private void sendStopComProxy() {

        try {
            LOG.info("Send stop ComProxy ...");

            String url = "http://127.0.0.1:5321/stopMonitor& HTTP";

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

            LOG.info("Send {} {} {}", url, connection.getRequestMethod(), connection.getRequestProperties());

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Enabling output lets the code open the output stream below, which it flushes and
            // closes without writing any body.
            connection.setDoOutput(true);
            connection.connect();

            OutputStream os = connection.getOutputStream();
            os.flush();
            os.close();

            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));

            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }

            in.close();

            LOG.info("Send stop response {}", response.toString());

            LOG.info("Finish send stop ComProxy");

        } catch (Throwable e) {
            LOG.error("Error send stop ComProxy {}", e.getMessage());
        }
    }

    /**
     * This runs chcp and returns the text after its last ": ". For output ending in ": 866" the
     * result is "866".
     */
    private String getWindowsCmdEncoding() throws IOException, InterruptedException {

        String[] script = {"cmd.exe", "/c", "chcp"};

        LOG.info("Execute {}", "cmd.exe /c chcp");

        Process process = Runtime.getRuntime().exec(script);

        String line = "";
        String encoding = "";

        BufferedInputStream bis = new BufferedInputStream(process.getInputStream());

        int size = 0;
        byte[] byteLine = new byte[1024];
        // Reads the whole chcp output, waiting for it, before it is parsed.
        while ((size = bis.read(byteLine)) > 0) {
            line = line + new String(byteLine, 0, size);
        }
        // Takes the text after the last ": " of chcp output as the code page number.
        encoding = line.substring(line.lastIndexOf(": ") + 2).trim();
        LOG.info("WindowsCmdEncoding : {}", encoding);

        // The output is read to its end before waitFor, so the process is not left blocked on a
        // full output pipe.
        process.waitFor();

        return encoding;

    }


    /**
     * This falls back to "cp866" when chcp fails or its number matches no entry in winCmdEncoding.
     * For example, "1252" maps to "CP1252".
     */
    private String getCmdEncoding() {
        String cmdEncodingForRead = "cp866";
        try {

            String currentCmdEncoding = getWindowsCmdEncoding();

            // The loop does not stop at the first match, so the last entry containing the number
            // wins.
            for (String suppurtEncoding : winCmdEncoding) {
                if(suppurtEncoding.contains(currentCmdEncoding)){
                    cmdEncodingForRead = suppurtEncoding;
                }
            }

            LOG.info("Set Cmd Encoding : {}", cmdEncodingForRead);

        } catch (Exception e) {
            LOG.error("Error get Encoding {}", e);
        }
        return cmdEncodingForRead;
    }

    /**
     * This is true only when the first output line is exactly "1". With the pipe through find /C,
     * that line is the count of lines containing "RUNNING". Any other count, or no output at all,
     * gives false.
     */
    private static boolean isComProxyRunning() throws InterruptedException, IOException {
        LOG.info("Check isComProxyRunning");

        // The pipe is passed as a separate argument to cmd.exe, which runs the sc query and the
        // find filter as one command line.
        String[] script = {"cmd.exe", "/c", "sc", "query", "ComProxy", "|", "find", "/C", "\"RUNNING\""};

        Process process = Runtime.getRuntime().exec(script);

        try (BufferedReader bir = new BufferedReader(new InputStreamReader(process.getInputStream()));
             InputStream err = process.getErrorStream(); OutputStream in = process.getOutputStream()) {

            String line;
            if ((line = bir.readLine()) != null) {
                LOG.info("ComProxy is running : " + "1".equals(line));
                if (line.equals("1")) {
                    process.waitFor();
                    return true;
                } else {
                    process.waitFor();
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * This variant issues a single "net stop" and marks the service stopped once the command ends,
     * without checking that it really stopped.
     */
    public String[] stopComProxyAndAgentWinDreamkas() {
        String[] resultData = new String[3];
        try {
            LOG.info("Stopping ComProxy and Agent");
            Process process = Runtime.getRuntime().exec("net stop ComProxy");
            process.waitFor();
            comProxyIsStopped = true;
            LOG.info("Stop ComProxy successful");
        } catch (IOException e) {
            LOG.error("Error stop ComProxy " + e.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
        } catch (InterruptedException e) {
            LOG.error("Error interrupt stop ComProxy " + e.getMessage());
            LOG.error("Error stop ComProxy " + e.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
        }

        return resultData;
    }

    /**
     * The chosen stop command is awaited, but its exit code is not checked; any run that ends
     * without an exception counts as stopped.
     */
    public String[] stopComProxyAndAgentNix(String currentDir) {
        String[] resultData = new String[3];
        try {
            // On TinyCore the service script under servicePath is run with "stop_srv". Otherwise
            // the init script is run with "stop" and "srv".
            if (UpdaterUtils.isTinyCore()) {

                LOG.info("Stopping ComProxy and Agent on Linux TC");
                String[] commandForRun = {"sudo", servicePath + "/"
                        + serviceName, "stop_srv"};
                Runtime.getRuntime().exec(commandForRun).waitFor();
            } else {
                LOG.info("Stopping ComProxy and Agent on Linux");
                String[] commandForRun = {"sudo", "bash", "/etc/init.d/comproxy", "stop", "srv"};
                Runtime.getRuntime().exec(commandForRun).waitFor();
            }

            comProxyIsStopped = true;
            LOG.info("Stop ComProxy successful");
        } catch (IOException e) {
            LOG.error("Error stop ComProxy " + e.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
        } catch (InterruptedException e) {
            LOG.error("Error interrupt stop ComProxy " + e.getMessage());
            LOG.error("Error stop ComProxy " + e.getMessage());
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
        }
        return resultData;
    }

    /**
     * This is the counterpart to the stop methods, used after an update. Every start variant only
     * logs errors and returns nothing.
     */
    public void startComProxyAndAgent() {
        if (UpdaterUtils.isLinux()) {
            startComProxyAndAgentNix();
        } else {
            startComProxyAndAgentWin();
        }
    }

    /**
     * "net start" is awaited, but its output and exit code are ignored.
     */
    public void startComProxyAndAgentWin() {
        try {
            LOG.info("Starting ComProxy and Agent");
            Process process = Runtime.getRuntime().exec("net start ComProxy");
            process.waitFor();
            LOG.info("Start ComProxy and Agent successful");
        } catch (IOException e) {
            LOG.error("Error start ComProxy and Agent " + e.getMessage());
        } catch (InterruptedException e) {
            LOG.error("Error interrupt start ComProxy and Agent "
                    + e.getMessage());
        }
    }

    /**
     * This mirrors stopComProxyAndAgentNix, but the TinyCore script gets "start" and the init
     * script gets "start" without the extra argument.
     */
    public void startComProxyAndAgentNix() {
        try {
            if (UpdaterUtils.isTinyCore()) {

                LOG.info("Starting ComProxy and Agent on Linux TC");

                String[] commandForRun = {"sudo", servicePath + "/"
                        + serviceName, "start"};
                Runtime.getRuntime().exec(commandForRun).waitFor();
            } else {
                LOG.info("Starting ComProxy and Agent on Linux");

                String[] commandForRun = {"sudo", "bash", "/etc/init.d/comproxy", "start"};
                Runtime.getRuntime().exec(commandForRun).waitFor();
            }
            LOG.info("Start ComProxy and Agent successful");
        } catch (IOException e) {
            LOG.error("Error start ComProxy and Agent " + e.getMessage());
        } catch (InterruptedException e) {
            LOG.error("Error interrupt start ComProxy and Agent "
                    + e.getMessage());
        }
    }
}
