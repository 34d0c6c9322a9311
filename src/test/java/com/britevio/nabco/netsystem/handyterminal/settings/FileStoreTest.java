/*
 * Writes bytes that cover 0x00, 0x7F, 0x80 and 0xFF to a .nab file in a temporary directory, then
 * reads them back through FileStore. This checks that the file exists afterwards and that negative
 * byte values come back unchanged.
 */
package com.britevio.nabco.netsystem.handyterminal.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileStoreTest {

    @Test
    public void nabFileWrittenIsReadBackUnchanged() throws Exception {
        File dir = Files.createTempDirectory("nab").toFile();
        byte[] data = {0x01, (byte) 0xFF, 0x00, 0x7F, (byte) 0x80, 0x2A};
        FileStore store = FileStore.getInstance();
        assertTrue(store.writeBytes(dir.getPath(), "unit.nab", data));
        assertTrue(store.exists2(new File(dir, "unit.nab").getPath()));
        assertArrayEquals(data, store.readBytes(dir.getPath(), "unit.nab", false, null));
    }
}
