/*
 * Splits a byte stream into packets with a state machine kept across write calls. In an idle state
 * (ERROR, END, ENDTCP) each byte picks the next mode: STX starts a framed packet, ENQ, ACK and any
 * other byte become one-byte packets, and 0x45 starts a TCP frame. Completed packets go to the
 * listener through pushPacket, which clears the accumulated body, while write returns a snapshot
 * of whatever is still pending.
 */
package com.company.updater.PiritProlocol;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageReader {

    private static final Logger LOG = LoggerFactory.getLogger(PackageReader.class);

    public static final byte STX = 0x02;

    public static final byte ETX = 0x03;

    public static final byte ACK = 0x06;

    public static final byte NAK = 0x15;

    public static final byte CANCEL_DC3 = 0x13;

    public static final byte FS = 0x1C;

    public static final byte EOT = 0x04;

    public static final byte ENQ = 0x05;

    public static final byte TCP = 0x45;

    private PackageReaderListener listener;

    /**
     * Starts as ERROR so the first byte is treated as a start byte.
     */
    private ComPacket.STATUS status = ComPacket.STATUS.ERROR;

    private Byte crc;

    private Byte packetId;

    private String packetCommand = "";

    private boolean isEtx = false;

    /**
     * Holds the 0x45 byte at index 0 and the next 39 header bytes; it is reused for each TCP
     * frame, and TcpHeader takes its own copy.
     */
    private byte[] tcpHeaderSource = new byte[40];

    private int tcpHeaderIndex;

    private TcpHeader tcpHeader;

    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    private long lastPacketTime = 0;

    private int tcpLen;

    private boolean virtual;

    private String prefix;

    public PackageReader(final boolean virtual, final PackageReaderListener listener) {
        this.virtual = virtual;
        this.listener = listener;
    }

    /**
     * Returns only the bytes after the last pushed packet, so a packet completed by the final byte
     * leaves an empty body with status END or ENDTCP in the result.
     */
    public ComPacket write(final byte[] stream, final int length) {
        // More than 30 seconds since the last call discards any half-read packet and returns to
        // idle; a zero lastPacketTime makes the first call take this branch too.
        if ((System.currentTimeMillis() - lastPacketTime) > 30_000) {
            status = ComPacket.STATUS.ERROR;
            packetId = null;
            packetCommand = "";
            prefix = "";
            body.reset();
        }
        lastPacketTime = System.currentTimeMillis();
        // A TCP frame whose header came in an earlier call keeps it until the frame ends.
        if (status != ComPacket.STATUS.TCP) {
            tcpHeader = null;
        }
        for (int i = 0; i < length; i++) {
            final byte b = stream[i];
            body.write(b);
            if ((status == ComPacket.STATUS.ERROR) || (status == ComPacket.STATUS.END) || (status == ComPacket.STATUS.ENDTCP)) {
                if (b == STX) {
                    tcpHeader = null;
                    tcpHeaderIndex = 0;
                    isEtx = false;
                    status = ComPacket.STATUS.PACKET;
                } else if ((b == ENQ) || (b == ACK)) {
                    status = ComPacket.STATUS.END;
                    pushPacket();
                } else if (b == TCP) { //ip4
                    status = ComPacket.STATUS.TCP;
                    tcpHeader = null;
                    tcpHeaderIndex = 0;
                    tcpHeaderSource[tcpHeaderIndex] = b;
                } else {
                    status = ComPacket.STATUS.ERROR;
                    pushPacket();
                }
            } else if (status == ComPacket.STATUS.PACKET) {
                parsePacket(b);
            } else if (status == ComPacket.STATUS.TCP) {
                parseTCP(b);
            }
        }
        return new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader);
    }

    private void pushPacket() {
        if (listener != null) {
            try {
                listener.command(new ComPacket(body.toByteArray(), status, packetId, packetCommand, tcpHeader));
            } catch (final Throwable e) {
                LOG.error("", e);
            }
        }
        packetId = null;
        packetCommand = "";
        prefix = "";
        body.reset();
    }

    /**
     * After STX come, in order: four prefix bytes when virtual, the id byte, two command
     * characters and body bytes up to ETX. After ETX the first byte is kept as crc and the second
     * completes the packet; every byte, markers included, is already in body.
     */
    private void parsePacket(final byte b) {
        if (b == ETX) {
            isEtx = true;
            crc = null;
        } else if (isEtx) {
            if (crc == null) {
                crc = b;
            } else {
                status = ComPacket.STATUS.END;
                pushPacket();
            }
        } else if (virtual && (prefix == null)) {
            // prefix is null only before the first packet and empty after pushPacket or a timeout;
            // both paths collect exactly four characters.
            prefix = "" + (char) b;
        } else if (virtual && (prefix != null) && (prefix.length() < 4)) {
            prefix = prefix + "" + (char) b;
        } else if (packetId == null) {
            packetId = b;
        } else {
            if ((packetCommand == null) || packetCommand.isEmpty()) {
                packetCommand = "" + (char) b;
            } else if (packetCommand.length() == 1) {
                packetCommand = packetCommand + "" + (char) b;
            }
        }
    }

    /**
     * Fills the 40-byte header first, then reads the bytes that remain until the header length
     * field is reached; a frame of the header alone ends with its last header byte.
     */
    private void parseTCP(final byte b) {
        tcpHeaderIndex++;
        if (tcpHeaderIndex < tcpHeaderSource.length) {
            tcpHeaderSource[tcpHeaderIndex] = b;
            if (tcpHeaderIndex == (tcpHeaderSource.length - 1)) {
                tcpHeader = new TcpHeader(tcpHeaderSource);
                tcpLen = tcpHeader.getLen();
            }
        }
        if (tcpHeader != null) {
            // The frame ends once the byte count, tcpHeaderIndex + 1, reaches the length field:
            // with a length of 52 the header is done at the 40th byte and the frame at the 52nd.
            if (tcpHeaderIndex >= (tcpLen - 1)) {
                status = ComPacket.STATUS.ENDTCP;
                pushPacket();
            }
        }
    }
}
