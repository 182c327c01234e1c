/*
 * Listener that keeps only the latest packet passed to command, replacing any earlier one.
 */
package com.company.updater.PiritProlocol;

public class ComPacketReader implements PackageReaderListener {

    private ComPacket result;

    public ComPacket getResult() {
        return result;
    }

    @Override
    public void command(final ComPacket result) {
        this.result = result;
    }
}
