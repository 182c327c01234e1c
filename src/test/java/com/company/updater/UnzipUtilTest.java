/*
 * Checks UnzipUtil.subFolderUnZip on an archive holding a nested entry, an entry that climbs out
 * with .. and a top-level file. Only the first and last come back, in archive order, and they are
 * extracted under clientUpdateData in the given folder.
 */
package com.company.updater;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipUtilTest {

    @TempDir
    Path home;

    @Test
    void nestedEntriesAreExtractedAndEntriesOutsideAreSkipped() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("update.zip")))) {
            for (String name : new String[]{"agent/libs/lib.jar", "../outside.txt", "ComProxy.jar"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own name, so reading a file shows which entry landed
                // at which path.
                zip.write(name.getBytes(UTF_8));
            }
        }

        String[] names = UnzipUtil.subFolderUnZip("update.zip", home.toString());

        assertArrayEquals(new String[]{"agent/libs/lib.jar", "ComProxy.jar"}, names);
        assertEquals("agent/libs/lib.jar",
                new String(Files.readAllBytes(home.resolve("clientUpdateData/agent/libs/lib.jar")), UTF_8));
        // The .. entry would resolve beside the archive in home, and it must not exist there.
        assertFalse(Files.exists(home.resolve("outside.txt")));
    }
}
