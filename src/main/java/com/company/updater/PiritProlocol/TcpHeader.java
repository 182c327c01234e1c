/*
 * Parses a 40-byte header into a length, IPv4 addresses, ports and two 32-bit counters, reading
 * every multi-byte field low byte first, and keeps its own copy of the bytes. asResponce rewrites
 * that copy into a reply header by swapping source and destination and setting both counters to 1.
 */
package com.company.updater.PiritProlocol;

import java.util.Arrays;

public class TcpHeader {
    private int len;

    private int srcPort;

    private int dstPort;

    private String srcIp;

    private String dstIp;

    private Long seqNo;

    private Long arcNo;

    private byte[] headBody = new byte[40];

    /**
     * b must hold at least 40 bytes: the length sits at offset 2, addresses at 12 and 16, ports at
     * 20 and 22, counters at 24 and 28.
     */
    public TcpHeader(final byte[] b) {
        System.arraycopy(b, 0, headBody, 0, headBody.length);
        len = readInt(b, 2);
        srcPort = readInt(b, 20);
        dstPort = readInt(b, 22);
        srcIp = readIpAddr(b, 12);
        dstIp = readIpAddr(b, 16);
        seqNo = readLong(b, 24);
        arcNo = readLong(b, 28);
    }

    /**
     * Bytes 0x34 then 0x12 give 0x1234, or 4660.
     */
    private int readInt(final byte[] source, final int addr) {
        return (source[addr] & 0xFF) | ((source[addr + 1] & 0xFF) << 8);
    }

    /**
     * The long casts on the upper bytes keep the value unsigned: 0xFF at addr + 3 gives
     * 4278190080, not a negative int.
     */
    private long readLong(final byte[] source, final int addr) {
        return (source[addr] & 0xFF)
                | ((long) (source[addr + 1] & 0xFF) << 8)
                | ((source[addr + 2] & 0xFF) << 16)
                | ((long) (source[addr + 3] & 0xFF) << 24);
    }

    private void writeLong(final byte[] source, final int addr, final long value) {
        source[addr] = (byte) (value & 0xFF);
        source[addr + 1] = (byte) ((value >> 8) & 0xFF);
        source[addr + 2] = (byte) ((value >> 16) & 0xFF);
        source[addr + 3] = (byte) ((value >> 24) & 0xFF);
    }

    private String readIpAddr(final byte[] source, final int addr) {
        return "" + (source[addr] & 0xFF) + '.' + (source[addr + 1] & 0xFF)
                + '.' + (source[addr + 2] & 0xFF) + '.' + (source[addr + 3] & 0xFF);
    }

    public int getLen() {
        return len;
    }

    public Long getSeqNo() {
        return seqNo;
    }

    public Long getArcNo() {
        return arcNo;
    }

    public int getDstPort() {
        return dstPort;
    }

    public String getDstIp() {
        return dstIp;
    }

    public byte[] getBody() {
        return headBody;
    }

    public byte[] asResponce() {
        byte[] result = this.headBody;
        // Copies are taken first because the swap writes into the same ranges it reads. The array
        // changed and returned is headBody itself, so getBody then shows the reply while the
        // parsed fields keep the original values.
        byte[] sourceHost = Arrays.copyOfRange(result, 12, 16);
        byte[] sourcePort = Arrays.copyOfRange(result, 20, 22);
        byte[] destinationHost = Arrays.copyOfRange(result, 16, 20);
        byte[] destinationPort = Arrays.copyOfRange(result, 22, 24);

        System.arraycopy(sourceHost, 0, result, 16, 4);
        System.arraycopy(sourcePort, 0, result, 22, 2);
        System.arraycopy(destinationHost, 0, result, 12, 4);
        System.arraycopy(destinationPort, 0, result, 20, 2);

        // writing SeqNo
        writeLong(result, 24, 1L);
        // writing ArcNo
        writeLong(result, 28, 1L);
        return result;
    }

    @Override
    public String toString() {
        return "TcpHeader{" + "len=" + len + ", srcPort=" + srcPort + ", dstPort=" + dstPort + ", srcIp=" + srcIp + ", dstIp=" + dstIp + ", seqNo=" + seqNo + ", arcNo=" + arcNo + '}';
    }
}
