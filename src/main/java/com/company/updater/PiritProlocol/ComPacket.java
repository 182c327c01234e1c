/*
 * Holds one frame as read by PackageReader: its raw bytes with the reader's status, packet id,
 * two-character command and optional TCP header. The value getters scan the body for STX and a
 * closing ETX or FS and decode the bytes between as cp866 text, returning an empty string when the
 * markers are missing. checkTcpCrc checks the byte at offset 10 of a TCP frame, and equals and
 * hashCode compare the body by content together with every other field.
 */
package com.company.updater.PiritProlocol;

import com.company.updater.UpdaterUtils;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComPacket {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    public enum STATUS {PACKET, END, TCP, ENDTCP, ERROR}

    private byte[] packetBody;

    private STATUS status;

    private Byte packetId;

    private String packetCommand;

    private TcpHeader tcpHeader;

    private Long pauseAfterSend;

    /**
     * Used for ready-made frames: status END with no id, command or TCP header.
     */
    public ComPacket(final byte[] packetBody) {
        this(packetBody, ComPacket.STATUS.END, null, null, null);
    }

    public ComPacket(final byte[] packetBody, final STATUS status, final Byte packetId, final String packetCommand,
                     final TcpHeader tcpHeader) {
        this.packetBody = packetBody;
        this.status = status;
        this.packetId = packetId;
        this.packetCommand = packetCommand;
        this.tcpHeader = tcpHeader;
    }

    /**
     * True only for a one-byte body equal to the given byte, such as the lone ENQ or ACK packets
     * PackageReader pushes; a null body throws NullPointerException.
     */
    public boolean testCommand(final byte shortCommand) {
        return ((packetBody.length == 1) && (packetBody[0] == shortCommand));
    }

    public void setPacketBody(final byte[] packetBody) {
        this.packetBody = packetBody;
    }

    public byte[] getPacketBody() {
        return packetBody;
    }

    /**
     * Scans to the first ETX or FS, keeping the last STX seen before it, then skips the five bytes
     * after STX; for example STX at 0 and FS at 9 yield bytes 6 to 8. When no STX precedes the
     * terminator, or the terminator is fewer than six positions after it, the result stays empty.
     */
    public String getPacketValue() {
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        for (int i = 0; i < packetBody.length; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            } else if ((b == PackageReader.ETX) || (b == PackageReader.FS)) {
                etxIndex = i;
                break;
            }
        }
        final int skipFirst = 5;
        if (((etxIndex - skipFirst) > stxIndex) && (stxIndex >= 0)) {
            final byte[] value = new byte[etxIndex - stxIndex - skipFirst - 1];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            try {
                result = new String(value, "cp866");
            } catch (final UnsupportedEncodingException ex) {
                LOG.error("", ex);
            }
        }
        return result;
    }

    /**
     * Same marker scan as getPacketValue, but returns the two bytes that start four positions
     * after STX; for example STX at 0 and ETX at 8 yield bytes 4 and 5. The terminator must lie at
     * least four positions after STX, otherwise the result is empty.
     */
    public String getErrorCodeValue() {
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        for (int i = 0; i < packetBody.length; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            } else if ((b == PackageReader.ETX) || (b == PackageReader.FS)) {
                etxIndex = i;
                break;
            }
        }

        final int skipFirst = 3;
        if (((etxIndex - skipFirst) > stxIndex) && (stxIndex >= 0)) {
            final byte[] value = new byte[2];
            System.arraycopy(packetBody, stxIndex + skipFirst + 1, value, 0, value.length);
            try {
                result = new String(value, "cp866");
            } catch (final UnsupportedEncodingException ex) {
                LOG.error("", ex);
            }
        }
        return result;
    }

    /**
     * Returns the bytes between the first and second FS, ignoring STX and ETX; FS at 7 and 12 give
     * bytes 8 to 11.
     */
    public String getSerialNumberValue() {
        String result = "";
        int stxIndex = -1;
        int startFsIndex = -1;
        int endFsIndex = -1;
        for (int i = 0; i < packetBody.length; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            } else if (b == PackageReader.FS) {
                startFsIndex = i;
                break;
            }
        }

        for (int i = startFsIndex + 1; i < packetBody.length; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.FS) {
                endFsIndex = i;
                break;
            }
        }

        // The value lies between the first two FS; with fewer than two FS it is empty.
        final byte[] value = new byte[Math.max(0, endFsIndex - startFsIndex - 1)];
        System.arraycopy(packetBody, startFsIndex + 1, value, 0, value.length);
        try {
            result = new String(value, "cp866");
        } catch (final UnsupportedEncodingException ex) {
            LOG.error("", ex);
        }
        return result;
    }

    /**
     * For number n of 1 or more, FS bytes between STX and the first ETX are counted, and once the
     * (n+1)th FS is seen the bytes between the nth and (n+1)th FS are decoded. With FS at 10 and
     * 15 as the first two, number 1 yields bytes 11 to 14. A missing field leaves the result
     * empty.
     */
    public String getPacketValueByIndex(final int number) {
        if (number == 0) {
            return getPacketValue();
        }
        String result = "";
        int stxIndex = -1;
        int etxIndex = -1;
        int fsIndexPrevios = 0;
        int fsIndexNext = 6;
        int indexNumber = 0;

        for (int i = 0; i < packetBody.length; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.STX) {
                stxIndex = i;
            } else if (b == PackageReader.ETX) {
                etxIndex = i;
                break;
            }
        }

        for (int i = stxIndex; i < etxIndex; i++) {
            final byte b = packetBody[i];
            if (b == PackageReader.FS) {
                fsIndexPrevios = fsIndexNext;
                fsIndexNext = i;
                indexNumber++;
            }
            // Stays true for every byte up to the next FS, so the same field is copied again on
            // each of them with the same bounds.
            if ((indexNumber - 1) == number) {
                final byte[] value = new byte[fsIndexNext - fsIndexPrevios - 1];
                // fsIndexPrevios already holds an absolute index in the body.
                System.arraycopy(packetBody, fsIndexPrevios + 1, value, 0, value.length);
                try {
                    result = new String(value, "cp866");
                } catch (final UnsupportedEncodingException e) {
                    LOG.error("Error get value {} from packet: {}", number, this);
                }
            } else if (b == PackageReader.ETX) {
                etxIndex = i;
                break;
            }
        }

        return result;
    }

    public STATUS getStatus() {
        return status;
    }

    public Byte getPacketId() {
        return packetId;
    }

    public String getPacketCommand() {
        return packetCommand;
    }

    public void setTcpHeader(final TcpHeader tcpHeader) {
        this.tcpHeader = tcpHeader;
    }

    public TcpHeader getTcpHeader() {
        return tcpHeader;
    }

    /**
     * Reads the expected checksum from offset 10, zeroes offsets 10 and 11 in the stored body
     * itself, then computes UpdaterUtils.byteCrc over the whole body. The zeroing stays, so
     * getPacketBody afterwards shows both bytes cleared. A null body, or one of 11 bytes or fewer,
     * counts as valid.
     */
    public boolean checkTcpCrc() {
        boolean result = true;
        if ((packetBody != null) && (packetBody.length > 11)) {
            final byte expectedCrc = packetBody[10];
            packetBody[11] = 0x00;
            packetBody[10] = 0x00;
            final byte actualCrc = UpdaterUtils.byteCrc(packetBody);
            result = (expectedCrc == actualCrc);
        }
        return result;
    }

    public Long getPauseAfterSend() {
        return pauseAfterSend;
    }

    public void setPauseAfterSend(final Long pauseAfterSend) {
        this.pauseAfterSend = pauseAfterSend;
    }

    @Override
    public String toString() {
        int id = 0;
        if (packetId != null) {
            // Masks to the unsigned value, so id byte 0xFF prints as 255, not -1.
            id = packetId & 0b11111111;
        }
        return "ComPacket{Id=" + id 
                + ", command=" + packetCommand 
                + ", status=" + status 
                + ", tcpHeader=" + tcpHeader 
                + " - " + new ByteArrayLog(packetBody)
                + "}";
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ComPacket)) {
            return false;
        }

        final ComPacket packet = (ComPacket) o;

        // Compares the body by content, matching Arrays.hashCode below, so packets with equal
        // bytes and fields are equal even when their arrays are different objects.
        if (!Arrays.equals(packetBody, packet.packetBody)) {
            return false;
        }
        if (status != packet.status) {
            return false;
        }
        if (packetId != null ? !packetId.equals(packet.packetId) : packet.packetId != null) {
            return false;
        }
        if (packetCommand != null ? !packetCommand.equals(packet.packetCommand) : packet.packetCommand != null) {
            return false;
        }
        if (tcpHeader != null ? !tcpHeader.equals(packet.tcpHeader) : packet.tcpHeader != null) {
            return false;
        }
        return pauseAfterSend != null ? pauseAfterSend.equals(packet.pauseAfterSend) : packet.pauseAfterSend == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same six fields that equals compares; since body and pause are settable,
        // changing them after a packet is put in a hash set or map changes its hash.
        int result = Arrays.hashCode(packetBody);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (packetId != null ? packetId.hashCode() : 0);
        result = 31 * result + (packetCommand != null ? packetCommand.hashCode() : 0);
        result = 31 * result + (tcpHeader != null ? tcpHeader.hashCode() : 0);
        result = 31 * result + (pauseAfterSend != null ? pauseAfterSend.hashCode() : 0);
        return result;
    }
}
