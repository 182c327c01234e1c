/*
 * Fixed error message texts, in Russian, for file extraction, copying, deletion, update, service
 * stop, firmware loading and launch failures; the three file ones end with a " : " separator.
 */
package com.company.updater;

public class ErrorMsg {
    public static final String ERROR_EXTR_FILE = "ОШИБКА ИЗВЛЕЧЕНИЯ ФАЙЛОВ";
    public static final String ERROR_COPY_FILE = "ОШИБКА КОПИРОВАНИЯ ФАЙЛА : ";
    public static final String ERROR_DELETE_FILE = "ОШИБКА УДАЛЕНИЯ ФАЙЛА : ";
    public static final String ERROR_CHANGE_FILE = "ОШИБКА ОБНОВЛЕНИЯ ФАЙЛА : ";
    public static final String ERROR_STOP_COMPROXY = "ОШИБКА ОСТАНОВКИ СЛУЖБЫ COMPROXY";
    public static final String ERROR_FW_LOADING = "ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА";
    public static final String ERROR_START_KSL = "ОШИБКА ЗАПУСКА KSL";
}
