package com.company.updater;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts update archives into clientUpdateData under the home path, skipping entries that would
 * land outside that directory.
 */
public class UnzipUtil {

	private static final Logger LOG = LoggerFactory.getLogger(UnzipUtil.class);

	// Наименование директории где будет происходить разархивирование данных
	public static String UPDATE_DATA_FOLDER = "clientUpdateData";
	// Наименование jar архива Агента доступное для обновления
	public static String AGENT_JAR_NAME = "AgentService.jar";
	// Наименование exe архива Агента доступное для обновления
	public static String AGENT_EXE_NAME = "AgentService.exe";
	// Наименование файла ComProxy доступное для обновления
	public static String COMPROXY_JAR_NAME = "ComProxy.jar";

	/**
	 * Метод разархивации
	 *
	 * @return массив с именами файлов
	 */
	public static String[] unZip(String archiveName, String homePath) {
		// archiveName is used as given, unlike subFolderUnZip, which resolves it against the home
		// path.
		File file = new File(archiveName);
		File dir = null;
		ArrayList<String> fileNames = new ArrayList<String>();
		if (file.exists() && file.canRead()) {
			try (ZipFile zip = new ZipFile(archiveName)) {

				//Получаем набор элементов архива
				Enumeration<? extends ZipEntry> entries = zip.entries();
				//Перебираем все элементы
				dir = new File(homePath + File.separator + UPDATE_DATA_FOLDER);
				// Only a single level is created, so entries inside subfolders fail to open their
				// output file and the whole extraction returns an empty array.
				dir.mkdir();
				while (entries.hasMoreElements()) {
					//Получаем название элемента
					ZipEntry entry = entries.nextElement();
					LOG.info(entry.getName());
					File target = new File(dir.getAbsolutePath(), entry.getName());
					// Пропускаем элементы, выходящие за пределы директории распаковки
					if (!isInsideDir(dir, target)) {
						LOG.error("Skip zip entry outside target dir {}", entry.getName());
						continue;
					}
					// write closes both streams after copying each entry, also on an error.
					write(zip.getInputStream(entry),
							new BufferedOutputStream(new FileOutputStream(target)));
					fileNames.add(entry.getName());
				}
				String[] result = new String[fileNames.size()];
				return fileNames.toArray(result);
			} catch (IOException e) {
				LOG.error("Error unZip {}", e);
				// Any I/O error discards the names already extracted, even though those files
				// remain on disk.
				return new String[0];
			}
		}
		LOG.error("File {} cannot be read", archiveName);
		return new String[0];
	}

	/**
	 * Разархивация содержимого с вложенными папками
	 * @param archiveName имя архива относительно рабочей директории
	 * @param homePath рабочая директория
	 *
	 * @return массив с именами распакованных файлов
	 */
	public static String[] subFolderUnZip(String archiveName, String homePath) {
		// Relative names are resolved against the home path; an I/O error stops extraction but
		// still returns the names written so far.
		File out = new File(homePath + File.separator + UPDATE_DATA_FOLDER);
		File source = new File(homePath + File.separator + archiveName);
		ArrayList<String> fileNames = new ArrayList<String>();
		LOG.info("Try unzip file {}", source.getAbsolutePath());
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(source))) {
			ZipEntry entry = zis.getNextEntry();
			while(entry != null) {
				File file = new File(out.getAbsolutePath(), entry.getName());

				if (!isInsideDir(out, file)) {
					// Пропускаем элементы, выходящие за пределы директории распаковки
					LOG.error("Skip zip entry outside target dir {}", entry.getName());
				} else if (entry.isDirectory()){
					file.mkdirs();
				} else {
					File parent = file.getParentFile();
					if (!parent.exists()) {
						parent.mkdirs();
					}
					// A 400 KB buffer; byteCount is logged against the file length to confirm the
					// full entry was written.
					long byteCount = 0;
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
						byte[] buffer = new byte[1024 * 400];
						int location;
						while ((location = zis.read(buffer)) != -1) {
							bos.write(buffer, 0, location);
							byteCount = byteCount + location;
						}
						bos.flush();
					}
					fileNames.add(entry.getName());
					LOG.info("Unzip file {} size {} write {}", file.getName(), file.length(), byteCount);
				}
				entry = zis.getNextEntry();
            }
        } catch(IOException e) {
			LOG.error("Error unzip file {}", e);
        }
		String[] result = new String[fileNames.size()];
		return fileNames.toArray(result);
	}

	// Проверяет, что файл лежит внутри указанной директории
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as "clientUpdateData2" from passing the
		// prefix test; canonical paths resolve ".." and links first.
		String dirPath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static void write(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// read returns -1 at end of stream; a zero-length read just writes nothing and continues.
		try {
			while ((len = in.read(buffer)) >= 0) {
				out.write(buffer, 0, len);
			}
		} finally {
			out.close();
			in.close();
		}
	}
}
