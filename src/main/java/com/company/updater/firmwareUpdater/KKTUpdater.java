/*
 * Flashes new firmware onto a device on a serial port by running an external loader tool, then
 * puts the device back to work. update() stops the services that hold the port through
 * ClientUpdater. It then runs the platform's loader at falling baud rates and waits until the
 * device answers a ping. Last, it sends back the date and time that were read from the device just
 * before the final loader run. Each serial helper opens the port at 57600 8N1, writes through a
 * SerialWriterThread, feeds the replies to a PackageReader that fills a ComPacketReader, and
 * closes the port; these helpers run only before or after a loader process. Results are returned
 * as a three-element array of status, code and message.
 */
package com.company.updater.firmwareUpdater;

import com.company.updater.PiritProlocol.ByteArrayLog;
import com.company.updater.PiritProlocol.ComPacket;
import com.company.updater.PiritProlocol.ComPacketReader;
import com.company.updater.PiritProlocol.DataTimeKKT;
import com.company.updater.PiritProlocol.PackageReader;
import com.company.updater.PiritProlocol.SerialWriterThread;
import com.company.updater.UpdaterUtils;
import com.company.updater.softwareUpdater.ClientUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KKTUpdater {

    /**
     * Records are logged under ClientUpdater's logger name, not under this class's.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ClientUpdater.class);

    public static final String KSL_NAME_WIN = "KSL.exe";
    public static final String KSL_NAME_NIX = "KslCo";

    //Имя файла с прошивкой
    public static String def_filename = "update_kkt";
    //скорости загрузки ПО
    public static String baudRate115200 = "-b3";
    public static String baudRate57600 = "-b2";
    public static String baudRate19200 = "-b0";

    /**
     * Milliseconds; it bounds both the ping wait after flashing and the polling for a command
     * reply in invokeCommandKKT.
     */
    private static long kktStartTimeTimeOut = 8000;

    /**
     * Directory that holds the loader executable; on Linux the firmware path is also built from
     * it.
     */
    private String currentDir = "";
    /**
     * Set by update() and read by pingKKT, getDataTimeKKT and startWorkKKT.
     */
    private String portName = "";
    /**
     * Overwritten before every loader attempt, so after retries it holds the reading taken before
     * the last attempt, or null if the device did not reply then.
     */
    private DataTimeKKT currentKKTdataTime;

    private ClientUpdater clientUpdater;


    public KKTUpdater(String homePath, ClientUpdater clientUpdater) {
        this.currentDir = homePath;
        this.clientUpdater = clientUpdater;
    }

    /**
     * Returns the array from the platform branch unchanged. The post-flash wait and the start-work
     * command run whether flashing succeeded or not. The start-work command is skipped when no
     * date and time were read, for example when stopping the services failed and no attempt ran.
     * portNum is the full port name, such as COM4 or /dev/ttyS0.
     */
    public String[] update(String firmwareName, String portNum, String agentServicePID) {

        String[] result;
        portName = portNum;
        // Only a date and time read during this update may be sent back to the device.
        currentKKTdataTime = null;
        if (isLinux()) {
            result = updateFirmawareKKTnix(firmwareName, portNum, agentServicePID);
        } else {
            result = updateFirmawareKKTwin(firmwareName, portNum, agentServicePID);
        }


        waitConnectionWithKKT();
        startWorkKKT(currentKKTdataTime);
        return result;
    }

    /**
     * True only when os.name contains "linux" in any letter case; every other OS takes the Windows
     * path.
     */
    private boolean isLinux() {
        String OS = System.getProperty("os.name").toLowerCase();
        if (OS.contains("linux")) {
            return true;
        }
        return false;
    }

    /**
     * Pings the device, then sleeps 3 s, until a ping succeeds or 8 s have passed since the start.
     * For example, pings at about 0, 3 and 6 s fail; near 9 s the time check fails and the loop
     * stops. An interrupt ends the wait at once. Nothing is returned, so update() goes on even if
     * the device never answered.
     */
    private void waitConnectionWithKKT() {
        long kktStartTime = System.currentTimeMillis();
        while (!pingKKT(portName) && kktStartTime + kktStartTimeTimeOut > System.currentTimeMillis()) {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Manual entry point that sends command 0x046A with one empty parameter to COM4 and discards
     * the reply.
     */
    public static void main(String[] args) {
        KKTUpdater.invokeCommandKKT("COM4", 0x046A, "");
    }

    /**
     * Sends one command and waits for its parsed reply. It returns null when the writer is stuck,
     * when the wait times out, or on any exception. Being static synchronized, calls from all
     * instances serialize on the class lock.
     */
    private synchronized static ComPacket invokeCommandKKT(String portName, int commandCode, String... params) {
        SerialPort serialPort = new SerialPort(portName);
        ComPacketReader comPacketReader = new ComPacketReader();
        try {
            PackageReader packageReader = new PackageReader(false, comPacketReader);
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            // The frame is built by UpdaterUtils.makeCommand from the command code, the byte 0x01
            // and the string parameters.
            SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort,
                    UpdaterUtils.makeCommand(commandCode, (byte) 0x01, params));
            serialWriterThread.start();

            // The writer gets 500 ms; if it is still alive it is interrupted and null is returned,
            // and the finally block still closes the port.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (serialWriterThread.isAlive()) {
                serialWriterThread.interrupt();
                return null;
            }

            // Polls until the reader holds a packet or 8000 ms pass. Each chunk is handed to
            // PackageReader as it arrives, so one packet may be built from several reads. An empty
            // read sleeps 100 ms so the loop does not spin.
            long timePoint = System.currentTimeMillis();
            while (comPacketReader.getResult() == null
                    && timePoint + kktStartTimeTimeOut > System.currentTimeMillis()) {

                byte[] data = serialPort.readBytes();

                if (data != null && data.length > 0) {
                    LOG.info(" read --> {}", new ByteArrayLog(data, data.length));
                    packageReader.write(data, data.length);
                } else {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            LOG.info(" read comPacket --> {}", comPacketReader.getResult());
            // After a timeout getResult() is still null, and that null is what the caller
            // receives.
            return comPacketReader.getResult();
        } catch (Exception e) {
            LOG.error("Error invokeCommandKKT {}", e);
        } finally {
            try {
                serialPort.closePort();
            } catch (SerialPortException e) {
                LOG.error("Error closePort {}", e);
            }

        }
        return null;
    }

    /**
     * Sends the single ENQ byte. Returns true only if the one read, taken 200 ms later, yields a
     * packet that tests as ACK; a reply arriving after that read counts as no answer. An empty
     * read, a stuck writer or any exception all give false.
     */
    private synchronized boolean pingKKT(String portName) {
        SerialPort serialPort = new SerialPort(portName);
        ComPacketReader comPacketReader = new ComPacketReader();
        try {
            PackageReader packageReader = new PackageReader(false, comPacketReader);
            serialPort.openPort();
            serialPort.setParams(SerialPort.BAUDRATE_57600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                    SerialPort.PARITY_NONE);

            SerialWriterThread serialWriterThread = new SerialWriterThread(serialPort, new byte[]{PackageReader.ENQ});
            serialWriterThread.start();

            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (serialWriterThread.isAlive()) {
                serialWriterThread.interrupt();
                return false;
            }

            byte[] data = serialPort.readBytes();
            if (data != null && data.length > 0) {
                LOG.info(" read --> {}", new ByteArrayLog(data, data.length));
                packageReader.write(data, data.length);
            } else {
                return false;
            }
            //ожидаем ACK
            return comPacketReader.getResult().testCommand(PackageReader.ACK);
        } catch (Exception e) {
            LOG.error("Error pingKKT {}", e);
        } finally {
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (SerialPortException e) {
                LOG.error("Error closePort {}", e);
            }
        }
        return false;
    }

    /**
     * Sends command 0x0013 and builds a DataTimeKKT from the first two values of the reply.
     * Returns null when there is no reply or when any exception occurs.
     */
    private DataTimeKKT getDataTimeKKT() {
        if (portName != null) {
            try {
                LOG.info("Make getDataTimeKKT");
                ComPacket dataTimePacket = KKTUpdater.invokeCommandKKT(portName, 0x0013, "");
                if (dataTimePacket == null) {
                    return null;
                }
                return new DataTimeKKT(dataTimePacket.getPacketValueByIndex(0), dataTimePacket.getPacketValueByIndex(1));
            } catch (Exception e) {
                LOG.error("Error getDataTimeKKT {}", e);
            }
        }
        return null;
    }

    /**
     * Sends command 0x0010 with the saved date and time as its two parameters. The reply is
     * ignored and failures are only logged. Nothing is sent when portName or dataTimeKKT is null.
     */
    private void startWorkKKT(DataTimeKKT dataTimeKKT) {
        if (portName != null && dataTimeKKT != null) {
            try {
                LOG.info("Make Start Work KKT");
                KKTUpdater.invokeCommandKKT(portName, 0x0010, dataTimeKKT.getDate(), dataTimeKKT.getTime());
            } catch (Exception e) {
                LOG.error("Error startWorkKKT {}", e);
            }
        }
    }


    /**
     * If stopComProxyAndAgentWin puts anything in element 0, that array is returned as is and no
     * attempt runs. Otherwise the loader runs up to four times, at 115200, 115200, 57600 and
     * 19200, with 3 s pauses in between.
     */
    private String[] updateFirmawareKKTwin(String firmawareName, String portNum, String agentServicePID) {
        LOG.info(" - Start updateFiles firmware on windows - ");
        String[] resultData = new String[3];
        String ksl_path = currentDir + File.separator + KSL_NAME_WIN;

        try {
            resultData = clientUpdater.stopComProxyAndAgentWin();
            if(resultData[0] != null){
                return resultData;
            }

            //начинаем с самой высокой скорости, при неудаче переходим ниже
            int exitStatus = loadFirmWare(ksl_path, firmawareName, portNum, baudRate115200);
            // Only exit code 1 leads to another attempt; any other non-zero code ends the attempts
            // and is reported as a load error. For example, codes 1, 1, 0 give SUCCESS after the
            // third run at 57600.
            if (exitStatus == 1) {
                Thread.sleep(3000);
                LOG.info("Second attempt");
                exitStatus = loadFirmWare(ksl_path, firmawareName, portNum, baudRate115200);
            }
            if (exitStatus == 1) {
                Thread.sleep(3000);
                LOG.info("Third attempt");
                exitStatus = loadFirmWare(ksl_path, firmawareName, portNum, baudRate57600);
            }
            if (exitStatus == 1) {
                Thread.sleep(3000);
                LOG.info("Last attempt");
                exitStatus = loadFirmWare(ksl_path, firmawareName, portNum, baudRate19200);
            }

            LOG.info(" - Firmware updateFiles end! Exit code: {} - ", exitStatus);

            // Result layout is status, error code, message; on success the code and message are
            // empty.
            if (exitStatus == 0) {
                resultData[0] = "SUCCESS";
                resultData[1] = "";
                resultData[2] = "";
                return resultData;
            } else {
                resultData[0] = "ERROR";
                resultData[1] = "1";
                resultData[2] = "ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА";
                return resultData;
            }

        } catch (Exception e) {
            // Any exception, including one from stopping the services, an interrupted pause, or a
            // loader that fails to start, gives a launch-error result with code "1".
            LOG.error(" - Error on start KSL {} - " + e);
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ЗАПУСКА KSL";
            return resultData;
        }
    }

    /**
     * Follows the Windows sequence, with three differences. The services are stopped with
     * currentDir, and the pauses are 5 s. First, KslCo is given read, write and execute
     * permission; the boolean results of these calls are not checked.
     */
    private String[] updateFirmawareKKTnix(String firmawareName, String portNum, String agentServicePID) {
        LOG.info(" - Start updateFiles firmware on Linux - ");

        String[] resultData = new String[3];
        String kslPath = currentDir + File.separator + KSL_NAME_NIX;

        File kslFile = new File(kslPath);
        kslFile.setExecutable(true);
        kslFile.setReadable(true);
        kslFile.setWritable(true);

        try {
            resultData = clientUpdater.stopComProxyAndAgentNix(currentDir);
            if(resultData[0] != null){
                return resultData;
            }

            //начинаем с самой высокой скорости, при неудаче переходим ниже
            int exitStatus = loadFirmWare(kslPath, firmawareName, portNum, baudRate115200);
            if (exitStatus == 1) {
                Thread.sleep(5000);
                LOG.info("Second attempt");
                exitStatus = loadFirmWare(kslPath, firmawareName, portNum, baudRate115200);
            }
            if (exitStatus == 1) {
                Thread.sleep(5000);
                LOG.info("Third attempt");
                exitStatus = loadFirmWare(kslPath, firmawareName, portNum, baudRate57600);
            }
            if (exitStatus == 1) {
                Thread.sleep(5000);
                LOG.info("Last attempt");
                exitStatus = loadFirmWare(kslPath, firmawareName, portNum, baudRate19200);
            }

            LOG.info(" - Firmware updateFiles end! Exit code: {} - ", exitStatus);

            if (exitStatus == 0) {
                resultData[0] = "SUCCESS";
                resultData[1] = "";
                resultData[2] = "";
                return resultData;
            } else {
                resultData[0] = "ERROR";
                resultData[1] = "1";
                resultData[2] = "ОШИБКА ЗАГРУЗКИ ПО ФИСКАЛЬНОГО РЕГИСТРАТОРА";
                return resultData;
            }

        } catch (Exception e) {
            LOG.error(" - Error on start KSL {} - " + e);
            resultData[0] = "ERROR";
            resultData[1] = "1";
            resultData[2] = "ОШИБКА ЗАПУСКА KSL";
            return resultData;
        }
    }

    /**
     * On Linux the first "/dev/" is removed, so /dev/ttyUSB0 becomes ttyUSB0. Elsewhere the first
     * three characters are dropped, so COM4 becomes 4. A Windows name shorter than three
     * characters throws StringIndexOutOfBoundsException, which the update methods turn into a
     * launch error.
     */
    private String getPortNumFromName(String portName) {
        if (isLinux()) {
            return portName.replaceFirst("/dev/", "");
        }
        //отбрасываем трёхсимвольный префикс имени порта
        return portName.substring(3);
    }

    /**
     * On Linux currentDir is prefixed with no separator added, so /opt/kkt/ plus update_kkt gives
     * /opt/kkt/update_kkt. currentDir therefore needs its trailing separator. On Windows the name
     * reaches the loader unchanged.
     */
    private String getFirmWareName(String firmWareName) {
        if (isLinux()) {
            return currentDir + firmWareName;
        }
        return firmWareName;
    }

    /**
     * Reads the device date and time first, while the loader does not yet hold the port, then
     * starts the loader. For COM4 at 115200 with firmware name update_kkt, the command is ksl_path
     * update_kkt -b3 -l -c4. Returns the loader's exit code. Exceptions from starting the process
     * propagate to the caller.
     */
    private int loadFirmWare(String ksl_path, String firmawareName, String portNum, String baudRateFlag) throws IOException, InterruptedException {
        currentKKTdataTime = getDataTimeKKT();
        LOG.info("KSL start... for {} {}", firmawareName, portNum);
        ProcessBuilder builder = new ProcessBuilder(
                ksl_path,
                getFirmWareName(firmawareName),
                //скорость загрузки
                baudRateFlag,
                "-l",
                //номер порта без префикса
                "-c" + getPortNumFromName(portNum)
        );

        Process p = builder.start();
        String line = "";
        // Reads the tool's standard output to the end and logs it line by line before waiting for
        // the exit code; the process streams are closed afterwards.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
             InputStream err = p.getErrorStream(); OutputStream in = p.getOutputStream()) {
            while ((line = reader.readLine()) != null) {
                LOG.info(line);
            }
            p.waitFor();
        }
        return p.exitValue();
    }

    /**
     * Deletes homePath/firmawareName if it exists and logs whether the delete worked. A missing
     * file is skipped silently; nothing is thrown or returned.
     */
    public static void deleteFirmwarefile(String homePath, String firmawareName) {
        File file = new File(homePath + File.separator + firmawareName);
        if (file.exists()) {
            LOG.info("Try delete firmware file : {}", firmawareName);
            if (file.delete()) {
                LOG.info("Firmware file deleted");
            } else {
                LOG.info("Can not delete firmware file");
            }
        }
    }
}
