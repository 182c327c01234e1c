package com.company.updater.PiritProlocol;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.updater.UpdaterUtils;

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
    }

    private static byte[] bytes(String text) {
        return text.getBytes(US_ASCII);
    }
}
