/*
 * Receives each packet PackageReader completes, one-byte and error packets included.
 */
package com.company.updater.PiritProlocol;

public interface PackageReaderListener {
    void command(final ComPacket result);
}
