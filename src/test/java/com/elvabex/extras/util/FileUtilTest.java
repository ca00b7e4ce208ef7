/*
 * Round-trip tests for FileUtil in a temporary folder made for each test. Binary and text files
 * are written and read back, and a text write either replaces or appends. listFiles walks
 * subdirectories and can skip excluded names, and copying and deleting a directory tree are
 * checked.
 */
package com.elvabex.extras.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void binaryFileRoundTrip() throws Exception {
        byte[] bytes = new byte[5000];
        for (int i = 0; i < bytes.length; i++) {
            // The cast wraps the index, so the 5000 bytes cycle through all 256 byte values.
            bytes[i] = (byte) i;
        }
        File f = new File(tmp.getRoot(), "data.bin");
        FileUtil.writeBinaryFile(f, bytes);
        assertArrayEquals(bytes, FileUtil.readBinaryFile(f));
    }

    @Test
    public void textFileWriteAppendRead() throws Exception {
        String f = new File(tmp.getRoot(), "text.txt").getPath();
        FileUtil.writeTextFile(f, "first");
        // The extra true appends, and the next write without it replaces the contents, as the two
        // reads show.
        FileUtil.writeTextFile(f, " second", true);
        assertEquals("first second", FileUtil.readTextFile(f));
        FileUtil.writeTextFile(f, "over");
        assertEquals("over", FileUtil.readTextFile(f));
        char[] longText = new char[1300];
        Arrays.fill(longText, 'x');
        // readText is also called directly on a Reader, here with 1300 characters.
        assertEquals(new String(longText), FileUtil.readText(new StringReader(new String(longText))));
    }

    @Test
    public void listFilesRecursesAndSkipsExcludedDirectories() throws Exception {
        File root = tmp.newFolder("root");
        File a = new File(root, "a.txt");
        File b = new File(root, "sub/deeper/b.txt");
        File c = new File(root, "skip/c.txt");
        for (File f : new File[] {a, b, c}) {
            f.getParentFile().mkdirs();
            FileUtil.writeTextFile(f.getPath(), f.getName());
        }
        List<File> listed = FileUtil.listFiles(root.getPath(), Arrays.asList("skip"));
        // Sets are compared because the listing order is not asserted. c is absent because its
        // directory is excluded, while b shows that the walk goes two levels down.
        assertEquals(new HashSet<File>(Arrays.asList(a, b)), new HashSet<File>(listed));
        // The count is 3 without exclusions, so the directories sub, deeper and skip are not
        // listed themselves.
        assertEquals(3, FileUtil.listFiles(root.getPath()).size());
    }

    @Test
    public void copyFileAndDeleteDirectory() throws Exception {
        File dir = tmp.newFolder("tree");
        File source = new File(dir, "nested/more/source.txt");
        source.getParentFile().mkdirs();
        FileUtil.writeTextFile(source.getPath(), "content");
        File target = new File(dir, "target.txt");
        FileUtil.copyFile(source, target);
        assertEquals("content", FileUtil.readTextFile(target.getPath()));
        // The directory still holds files in two nested levels, so this checks removal of a
        // non-empty tree.
        FileUtil.deleteDirectory(dir);
        assertFalse(dir.exists());
    }
}
