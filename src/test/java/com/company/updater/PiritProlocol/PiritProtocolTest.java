package com.company.updater.PiritProlocol;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.company.updater.UpdaterUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class PiritProtocolTest {

    @Test
    void commandFrameIsReadBackWithItsIdAndCommand() {
        byte[] frame = UpdaterUtils.makeCommand(0x10, (byte) 0x01, "010125", "120000");

        assertArrayEquals(bytes("\u0002PIRI\u000110010125\u001C120000\u001C\u000305"), frame);
        ComPacketReader reader = new ComPacketReader();
        new PackageReader(true, reader).write(frame, frame.length);
        assertEquals(ComPacket.STATUS.END, reader.getResult().getStatus());
        assertEquals((byte) 0x01, reader.getResult().getPacketId().byteValue());
        assertEquals("10", reader.getResult().getPacketCommand());
    }

    @Test
    void replyFieldsAreReadByIndex() {
        byte[] reply = bytes("\u0002\u00011300010125\u001C120000\u001C\u000304");
        ComPacketReader reader = new ComPacketReader();
        new PackageReader(false, reader).write(reply, reply.length);

        ComPacket packet = reader.getResult();
        assertEquals("00", packet.getErrorCodeValue());
        assertEquals("010125", packet.getPacketValueByIndex(0));
        assertEquals("120000", packet.getPacketValueByIndex(1));
        assertEquals("120000", packet.getSerialNumberValue());
        assertEquals("120000", new ComPacket(bytes("\u0006\u0002\u00011300010125\u001C120000\u001C\u000304"))
                .getPacketValueByIndex(1));
        assertEquals("", new ComPacket(bytes("\u0002\u00011300010125\u001C\u000304")).getSerialNumberValue());
    }

    @Test
    void frameCutOffForThirtySecondsIsDroppedBeforeTheNextOne() throws Exception {
        ComPacketReader reader = new ComPacketReader();
        PackageReader packageReader = new PackageReader(false, reader);
        byte[] cutOff = bytes("\u0002\u00011300");
        packageReader.write(cutOff, cutOff.length);
        Field lastPacketTime = PackageReader.class.getDeclaredField("lastPacketTime");
        lastPacketTime.setAccessible(true);
        lastPacketTime.set(packageReader, System.currentTimeMillis() - 31_000);

        byte[] reply = bytes("\u0002\u00021000\u000303");
        packageReader.write(reply, reply.length);

        assertEquals((byte) 0x02, reader.getResult().getPacketId().byteValue());
        assertEquals("10", reader.getResult().getPacketCommand());
        assertEquals(reply.length, reader.getResult().getPacketBody().length);
    }

    @Test
    void tcpFrameEndsAtItsLengthWhenSplitOrWithoutPayload() {
        List<ComPacket> packets = new ArrayList<>();
        PackageReader packageReader = new PackageReader(false, packets::add);
        byte[] header = tcpHeader(44);
        packageReader.write(header, header.length);
        packageReader.write(new byte[4], 4);
        byte[] emptyAndAck = new byte[41];
        System.arraycopy(tcpHeader(40), 0, emptyAndAck, 0, 40);
        emptyAndAck[40] = PackageReader.ACK;
        packageReader.write(emptyAndAck, emptyAndAck.length);

        assertEquals(3, packets.size());
        assertEquals(ComPacket.STATUS.ENDTCP, packets.get(0).getStatus());
        assertNotNull(packets.get(0).getTcpHeader());
        assertEquals(44, packets.get(0).getPacketBody().length);
        assertEquals(40, packets.get(1).getPacketBody().length);
        assertEquals(ComPacket.STATUS.END, packets.get(2).getStatus());
    }

    private static byte[] tcpHeader(int length) {
        byte[] header = new byte[40];
        header[0] = PackageReader.TCP;
        header[2] = (byte) length;
        return header;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(US_ASCII);
    }
}
