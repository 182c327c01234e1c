package com.company.updater;

import com.company.updater.PiritProlocol.PackageReader;
import com.company.updater.softwareUpdater.ClientUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Platform checks and the device protocol's framing shared by the updaters.
 */
public class UpdaterUtils {

    private static final Logger LOG = LoggerFactory.getLogger(UpdaterUtils.class);

    // Ссылка TinyCore на директорию расширений
    private static final String TCE_DIR_LINK = "/etc/sysconfig/tcedir";
    // Пароль связи с ККТ
    private static final String KKT_PASSWORD = "PIRI";

    public static boolean isLinux() {
        // The os.name check ignores case, so "Linux" and "linux" both match.
        return System.getProperty("os.name").toLowerCase().contains("linux");
    }

    /**
     * TinyCore is recognised by the service's local install folder.
     */
    public static boolean isTinyCore() {
        // Both conditions are needed: a Linux host without the service's local install folder is
        // not treated as TinyCore.
        return isLinux() && new File(ClientUpdater.getLocalServicePath()).exists();
    }

    /**
     * Folder the TinyCore link points to; "" when there is no such link.
     */
    public static String getTceDir() {
        File tceDir = new File(TCE_DIR_LINK);
        try {
            // getCanonicalPath resolves the link to the folder it points to. A missing link or an
            // I/O error both give "".
            return tceDir.exists() ? tceDir.getCanonicalPath() : "";
        } catch (IOException e) {
            LOG.error("Error get tce dir {}", e);
            return "";
        }
    }

    /**
     * Request frame: STX, password, packetId, command as two hex digits, each param followed by
     * FS, ETX, then the XOR of every byte after STX up to ETX as two hex digits.
     */
    public static byte[] makeCommand(int commandCode, byte packetId, String... params) {
        // Example: makeCommand(0x10, 0x01, "010125", "120000") gives STX, the password, 0x01,
        // "10", "010125", FS, "120000", FS, ETX, "05".
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(PackageReader.STX);
        writeText(frame, KKT_PASSWORD);
        frame.write(packetId);
        // The code must fit in 0..0xFF. %02X prints 0x100 as three digits, which would shift every
        // later byte.
        writeText(frame, String.format("%02X", commandCode));
        for (String param : params) {
            writeText(frame, param);
            // Every param, the last one included, is followed by FS. With no params, ETX follows
            // the command directly.
            frame.write(PackageReader.FS);
        }
        frame.write(PackageReader.ETX);
        // STX входит в массив, поэтому исключаем его из контрольной суммы повторным XOR
        byte crc = (byte) (byteCrc(frame.toByteArray()) ^ PackageReader.STX);
        // The mask turns the byte into 0..255, so it always prints as exactly two hex digits.
        writeText(frame, String.format("%02X", crc & 0xFF));
        return frame.toByteArray();
    }

    private static void writeText(ByteArrayOutputStream frame, String text) {
        byte[] bytes = text.getBytes(Charset.forName("cp866"));
        frame.write(bytes, 0, bytes.length);
    }

    /**
     * XOR of all bytes; an empty array gives 0.
     */
    public static byte byteCrc(byte[] bytes) {
        byte crc = 0;
        for (byte b : bytes) {
            crc ^= b;
        }
        return crc;
    }

    /**
     * Only the first length bytes are printed, separated by single spaces with none at the end.
     * length must not exceed bytes.length, and 0 gives "".
     */
    public static String bytesToHex(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02X ", bytes[i]));
        }
        return hex.toString().trim();
    }
}
