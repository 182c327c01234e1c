/*
 * Wraps a byte array and a count of leading bytes for logging. toString renders them only when the
 * logger asks: ASCII text after a bar, then a bar and the hex form from UpdaterUtils.bytesToHex.
 * getSimpleString gives the hex form alone.
 */
package com.company.updater.PiritProlocol;

import com.company.updater.UpdaterUtils;

import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ByteArrayLog {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private byte[] byteArray;

    /**
     * Count of leading bytes rendered; above the array length, the ASCII String constructor throws
     * IndexOutOfBoundsException.
     */
    private int read;

    /**
     * Logs the whole array; a null array prints "null".
     */
    public ByteArrayLog(final byte[] byteArray) {
        this(byteArray, (byteArray == null) ? 0 : byteArray.length);
    }

    public ByteArrayLog(final byte[] byteArray, final int read) {
        this.byteArray = byteArray;
        this.read = read;
    }

    @Override
    public String toString() {
        try {
            return (byteArray == null)
                    ? "null"
                    : '|' + new String(byteArray, 0, read, "ASCII") + " | " + UpdaterUtils.bytesToHex(byteArray, read);
        } catch (final UnsupportedEncodingException e) {
            return "Error logging of command " + e + " " + UpdaterUtils.bytesToHex(byteArray, read);
        }
    }

    public String getSimpleString() {
        return (byteArray == null)
                ? "null"
                : UpdaterUtils.bytesToHex(byteArray, read);
    }
}
