/*
 * Tests path routing and the file helpers. ResourceRouter maps "#B#" paths to asset names and
 * "#S#" paths onto the external storage root, and throws a RuntimeException for a path with
 * neither mark; ResourceWriter, ResourceReader and FileUtils report failure with false or null
 * rather than throwing. Keychain paths sit in a .t7s folder on external storage, count as internal
 * storage, and the folder exists after the call.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(HostRunner.class)
public class FilesTest {

    @Before
    public void setUp() {
        Launch.start();
    }

    @Test
    public void pathsForAssetsStorageAndKeychain() {
        String root = ResourceRouter.getExternalStorageDirectory();
        assertTrue(root.endsWith("/"));
        assertEquals("img/a.png", ResourceRouter.getPath("#B#img/a.png"));
        // The mark is replaced by a root that already ends in "/", so the result holds a double
        // slash.
        assertEquals(root + "/save/a.dat", ResourceRouter.getPath("#S#/save/a.dat"));
        assertThrows(RuntimeException.class, () -> ResourceRouter.getPath("img/a.png"));

        String key = ResourceRouter.getKeyChainPath("k.dat");
        assertEquals(Environment.getExternalStorageDirectory() + "/.t7s/k.dat", key);
        assertTrue(ResourceRouter.isInternalStorage(key));
        assertTrue(new File(Environment.getExternalStorageDirectory(), ".t7s").isDirectory());
    }

    @Test
    public void writeReadAndLoadBitmap() throws Exception {
        byte[] data = {1, 2, 3, 4};
        assertTrue(ResourceWriter.writeFile("#S#/save/d.bin", data));
        // A missing parent folder gives false instead of creating it.
        assertFalse(ResourceWriter.writeFile("#S#/nodir/d.bin", data)); // no such folder: false, not a throw
        assertArrayEquals(data, ResourceReader.readFile("#S#/save/d.bin"));
        assertTrue(ResourceWriter.writeFile(ResourceRouter.getKeyChainPath("k.bin"), data));
        assertArrayEquals(data, ResourceReader.readFile(ResourceRouter.getKeyChainPath("k.bin")));
        // A missing file gives null from both storage and assets.
        assertNull(ResourceReader.readFile("#S#/save/none.bin"));
        assertNull(ResourceReader.readFile("#B#none.bin"));

        try (FileOutputStream out = new FileOutputStream(ResourceRouter.getPath("#S#/pic.png"))) {
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertNotNull(ResourceReader.loadBitmap("#S#/pic.png"));
        assertNull(ResourceReader.loadBitmap("#B#none.png"));
        // A path without a mark throws even from loadBitmap, which otherwise gives null.
        assertThrows(RuntimeException.class, () -> ResourceReader.loadBitmap("/tmp/pic.png"));
    }

    @Test
    public void fileUtilsExistsMkdirRenameCopyAndRemove() {
        assertTrue(FileUtils.mkdir("#S#/dir"));
        // mkdir gives false when the folder already exists.
        assertFalse(FileUtils.mkdir("#S#/dir"));
        assertTrue(ResourceWriter.writeFile("#S#/dir/a.txt", "hello".getBytes()));
        assertTrue(FileUtils.exists("#S#/dir/a.txt"));
        assertFalse(FileUtils.exists("#B#none.txt"));

        assertTrue(FileUtils.renameFile("#S#/dir/a.txt", "#S#/dir/b.txt"));
        assertFalse(FileUtils.exists("#S#/dir/a.txt"));
        assertTrue(FileUtils.copyFile("#S#/dir/b.txt", "#S#/c.txt"));
        assertArrayEquals("hello".getBytes(), ResourceReader.readFile("#S#/c.txt"));
        // An asset path cannot be a copy target, and a missing source from either place gives
        // false.
        assertFalse(FileUtils.copyFile("#S#/dir/b.txt", "#B#c.txt"));
        assertFalse(FileUtils.copyFile("#B#none.txt", "#S#/d.txt"));
        assertFalse(FileUtils.copyFile("#S#/none.txt", "#S#/d.txt"));

        assertTrue(FileUtils.removeFile("#S#/c.txt"));
        // Removing an already removed file gives false.
        assertFalse(FileUtils.removeFile("#S#/c.txt"));
        assertTrue(FileUtils.mkdir("#S#/dir/sub"));
        // removeDirectory takes a folder holding both a file and a subfolder.
        assertTrue(FileUtils.removeDirectory("#S#/dir"));
        assertFalse(FileUtils.exists("#S#/dir"));
    }
}
