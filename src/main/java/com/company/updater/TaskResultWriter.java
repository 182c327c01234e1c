package com.company.updater;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для записи результата обработки задания
 */
public class TaskResultWriter {
	
	/**
	 * Holds the file names and reader state for a task result; only the working directory is set
	 * here.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(TaskResultWriter.class);

	/** Расширение файла */
	private static final String FILE_EXTENSION = ".tsk";
	/** Директория в которой лежат файлы заданий */
	private static final String TASK_DIRECTORY = "tasks";
	/** Базовое название файла с данными */
	private String TASK_DATA_NAME = "_data-";
	/** Базовое название файла с результатом выполнения */
	private String TASK_RESULT_NAME = "_result-";
	/** Базовое название файла с результатом выполнения для GUI*/
	private String GUI_RESULT_NAME = "_gui";
	/** Полное имя файла в котором лежат данные */	
	private String DATA_FILENAME = "";
	
	private java.io.BufferedReader br = null;
	private java.io.FileReader fr = null;
	private Gson gson = null;
	private TaskResult taskData = null;
	private String homePath = "";
	
	/**
	 * @param homePath рабочая директория
	 */
	public TaskResultWriter (String homePath) {
		// The path is kept as given, so callers must supply any trailing separator.
		this.homePath = homePath;
	}	
}
