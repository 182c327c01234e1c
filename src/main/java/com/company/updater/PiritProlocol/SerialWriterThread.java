/*
 * Writes one byte array to a jssc SerialPort when run and logs it through ByteArrayLog. On a
 * SerialPortException it logs the failure, closes the port and sets the interrupt flag.
 */
package com.company.updater.PiritProlocol;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialWriterThread extends Thread {
    private final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private SerialPort serialPort;

    private String strData;

    private byte[] byteData = null;

    public void setStrData(final String data) {
        this.strData = data;
    }

    public void setByteData(final byte[] data) {
        this.byteData = data;
    }

    public SerialWriterThread(final SerialPort serialPort) {
        this.serialPort = serialPort;
        byteData = new byte[0];
    }

    /**
     * dataToSend must not be null, because run reads its length for the log line.
     */
    public SerialWriterThread(final SerialPort serialPort, final byte[] dataToSend) {
        this.serialPort = serialPort;
        byteData = dataToSend;
    }

    @Override
    public void run() {
        try {
            serialPort.writeBytes(byteData);
            LOG.info(" send <-- {}", new ByteArrayLog(byteData, byteData.length));
        } catch (final SerialPortException e) {
            LOG.error("Error write port {}", serialPort.getPortName(), e);
            try {
                if (serialPort.isOpened()) {
                    serialPort.closePort();
                }
            } catch (final SerialPortException e1) {
                LOG.error("Error close port {}", serialPort.getPortName());
            } finally {
                try {
                    // Runs whatever the branch above did, so the port gets a second close attempt
                    // whose failure is only logged.
                    serialPort.closePort();
                } catch (final SerialPortException e1) {
                    LOG.error("Error close port {}", serialPort.getPortName());
                }
            }
            // Flags whichever thread executes run, which is this one when started with start().
            Thread.currentThread().interrupt();
        }
    }
}
