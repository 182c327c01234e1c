package com.company.updater;

import java.io.File;

/**
 * Shared constants for update types, file names and command-line keys; the type values must match
 * what Main compares against -Type.
 */
public final class TechProcessUtilData {

    public static final String UPDATE_SOFTWARE = "sw";
    public static final String UPDATE_FIRMWARE = "fw";
    public static final String UPDATE_BY_TASK = "tsk";
    public static final String UPDATE_SOFT_AND_FIRMWARE = "fw_sw";

    public static final String UPDATER_NAME = "ComProxyUpdater.jar";

    public static final String FILE_EXTENTSION_COMPROXY = ".zip"; // Расширение файла программы
    public static final String BASE_FILENAME_COMPROXY = "Client_updates"; // Базовое название файла
    public static final String FULL_FILENAME_COMPROXY = BASE_FILENAME_COMPROXY + FILE_EXTENTSION_COMPROXY; // Полное имя файла
    /**
     * Evaluated once at class load: on Linux the Fito name has no extension, otherwise ".exe".
     */
    public static final String FULL_FILENAME_FITO = "Fito" + (UpdaterUtils.isLinux() ? "" : ".exe");

    public static final String BASE_FILENAME_KKT = "firmware"; // Базовое название файла
    public static final String FILE_EXTENTSION_KKT = ".bin"; // Расширение файла прошивки
    public static final String FULL_FILENAME_KKT = BASE_FILENAME_KKT + FILE_EXTENTSION_KKT; // Полное имя файла


    /**
     * Relative to the Java home directory and ending with "-jar", so the updater jar path must be
     * appended after a space.
     */
    public static final String JAVA_PATH = File.separator + "jre" + File.separator + "bin" + File.separator + "java -Dfile.encoding=UTF-8 -jar"; // Описание JAVA машины
    /**
     * Used where java is expected on the PATH instead of a bundled jre.
     */
    public static final String TINYCORE_JAVA = "java -Dfile.encoding=UTF-8 -jar";
    /**
     * These keys include "=", unlike the keys Main matches, so a built argument is key plus value
     * with no space.
     */
    public static final String TYPE_KEY = "-Type="; // Ключ для указания типа обновления
    public static final String FIRMWARE_KEY = "-Firmware="; // Ключ для указания имени файла прошивки
    public static final String PORT_KEY = "-Port="; // Ключ для указания порта подключения к KKT
    public static final String PID_KEY = "-PID="; // Ключ для указания PID родительского процесса
    public static final String HOMEPATH_KEY = "-HomePath="; // Ключ для указания пути к рабочей директории
    public static final String CLIENT_KEY = "-Client="; // Ключ для указания имени файла клиента

    public static final String UPDATER_TASKS_FILENAME = "updater_tasks"; // Имя файла задания
    public static final String UPDATER_RESULTS_FILENAME = "updater_results"; // Имя файла результатов
    public static final String UPDATER_TASKS_DIR_NAME = "tasks"; // Папка с файлами задач
    /**
     * Relative path prefix inside the home directory; the file name is appended to it.
     */
    public static final String BASE_UPDATER_TASKS_FILENAME = UPDATER_TASKS_DIR_NAME + File.separator; // Базовое имя файла с заданиями для обновлений
    public static final String TASK_FILE_EXTENSION = ".tsk";
}
