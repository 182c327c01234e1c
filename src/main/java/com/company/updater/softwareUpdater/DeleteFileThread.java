package com.company.updater.softwareUpdater;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteFileThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(DeleteFileThread.class);

    private File file;
    private long timeStart;
    // можно сделать через конструктор
    private final long timeOut = 3000L;
    // возвращаемое значение можно брать через getResult, т.к. поток может еще работать
    private volatile boolean result = false;
    private volatile boolean stop = false;

    public boolean getResult() {
        return result;
    }

    /**
     * Blocks the caller by polling every 20 ms until the worker ends, then returns its result. At
     * most this is roughly the 3000 ms timeout plus one 50 ms sleep.
     */
    public static boolean deleteFile(File file) {

        DeleteFileThread instance = new DeleteFileThread(file);

        try {
            while(instance.isAlive()) {
                Thread.sleep(20);
            }
            return instance.getResult();
        }catch (Exception e) {
            // If the caller is interrupted while waiting, it returns false even though the worker
            // may still delete the file later.
            LOG.error("Error in DeleteFileThread {}", e);

            // Ежели что-то произошло, то считаем, что результат отрицательный
            return false;
        }

    }


    private DeleteFileThread(File file) {
        this.file = file;
        // The thread starts in the constructor, which is why only deleteFile can create instances.
        this.start();
    }

    @Override
    public void run() {
        LOG.info(" + DeleteFileThread start");
        LOG.info("Try delete {}", file.getAbsoluteFile());
        timeStart = System.currentTimeMillis();

        while (!stop) {
            try {
                // Закругляемся на случай того, что файла уже нет
                if(!file.exists()){
                    LOG.info("Delete successful! path file is {}", file.getAbsoluteFile());
                    result = true;
                    stop = true;
                    continue;
                }

                // Закругляемся на случай того, что удалось удалить файл
                if(file.delete()) {
                    LOG.info("Delete successful! path file is {}", file.getAbsoluteFile());
                    result = true;
                    stop = true;
                    continue;
                }

                // Закругляемся на случай того, что время ожидания вышло.
                if (timeStart+timeOut <= System.currentTimeMillis()){
                    result = false;
                    stop = true;
                    continue;
                }

                // Обязательно должна быть задержка, чтобы дать поток другим потокам
                // В данном случае время ожидания 3 секунды, задержка 50 миллисекунд.
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    // Прерывание игнорируем, попытки продолжаются до истечения времени ожидания
                }

            } catch (Exception e) {
                result = false;
                stop = true;
                LOG.error("Error in DeleteFileThread {}", e);
            }
        }
        LOG.info(" - DeleteFileThread end");
    }

}
