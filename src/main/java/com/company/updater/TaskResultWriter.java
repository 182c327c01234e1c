package com.company.updater;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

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
	
	private BufferedReader br = null;
	private FileReader fr = null;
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

	/**
	 * Пишет результат в tasks/<taskName>_result-<suffix>.tsk рядом с файлом данных
	 * tasks/<taskName>_data-<suffix>.tsk, а без файла данных (запуск вручную) в tasks/<taskName>_gui.tsk
	 */
	public void writeTaskResult(String taskName, String result, String errorCode, String message) {
		gson = new Gson();
		File taskDir = new File(homePath + TASK_DIRECTORY);
		taskDir.mkdir();
		String dataPrefix = taskName + TASK_DATA_NAME;
		File[] dataFiles = taskDir.listFiles((dir, name) -> name.startsWith(dataPrefix) && name.endsWith(FILE_EXTENSION));
		String resultFileName = taskName + GUI_RESULT_NAME + FILE_EXTENSION;
		taskData = new TaskResult("", "", result);
		try {
			if (dataFiles != null && dataFiles.length > 0) {
				DATA_FILENAME = dataFiles[0].getAbsolutePath();
				LOG.info("Read task data {}", DATA_FILENAME);
				fr = new FileReader(DATA_FILENAME);
				br = new BufferedReader(fr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				taskData = gson.fromJson(sb.toString(), TaskResult.class);
				resultFileName = taskName + TASK_RESULT_NAME + dataFiles[0].getName().substring(dataPrefix.length());
			}
		} catch (Exception e) {
			LOG.error("Read task data error {}", e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (IOException e) {
				LOG.error("Close file error {}", e);
			}
		}
		TaskResultWithErrorData taskResult = new TaskResultWithErrorData(taskData.getUuid(), taskData.getTask_id(),
				result, errorCode, message);
		File resultFile = new File(taskDir, resultFileName);
		try (Writer output = new OutputStreamWriter(new FileOutputStream(resultFile), "UTF-8")) {
			output.write(gson.toJson(taskResult));
			LOG.info("Write task result {} to {}", result, resultFile.getAbsolutePath());
		} catch (IOException e) {
			LOG.error("Error write task result {}", e);
		}
	}
}
