/*
 * Runs one set of checks against two ZipFileHandler classes. zip writes archives into a
 * TemporaryFolder from name and content pairs. goodZip adds a directory entry, a nested file and a
 * file whose parent folders have no entries. assertUnzipped checks the resulting tree. Each test
 * unzips from a File and from a file: URL, checks the archive is not still open, and reuses a
 * handler for a File after a URL. It also expects an entry named "../evil.txt" to be refused and
 * not written outside the target folder.
 */
package com.velratro.android.security.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both ZipFileHandler classes unzip from a file and from a file: URL, let the archive go, unzip a
 * file given after a URL, and refuse a zip slip.
 */
public class ZipFileHandlerTest {
    /**
     * The rule creates fresh folders for each test and deletes them afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments come in pairs: the name at i and its content at i+1. A null content writes an
     * entry with no bytes, which is how "defs/" becomes a directory entry.
     */
    private File zip(String... namesAndContents) throws IOException {
        File zip = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return zip;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private void assertUnzipped(File out) throws IOException {
        assertTrue(new File(out, "defs").isDirectory());
        assertEquals("md5 list", read(new File(out, "defs/malware.txt")));
        assertEquals("top", read(new File(out, "top.txt")));
        assertEquals("deep", read(new File(out, "a/b/c.txt")));
    }

    /** True while this process holds the file open (read from /proc/self/fd). */
    private static boolean isOpen(File file) throws IOException {
        // Each entry in /proc/self/fd links to a file this process has open. getCanonicalPath
        // resolves the link, so it can be compared with the archive's own canonical path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
                return true;
            }
        }
        return false;
    }

    private File goodZip() throws IOException {
        // a/b has no entry of its own, as ZipOutputStream writes it.
        return zip("defs/", null, "defs/malware.txt", "md5 list", "top.txt", "top", "a/b/c.txt", "deep");
    }

    @Test
    public void utilHandlerUnzipsFileAndUrlAndRefusesSlip() throws Exception {
        File fromFile = tmp.newFolder();
        File zip = goodZip();
        // unZip returns true on success.
        assertTrue(new ZipFileHandler().unZip(zip, fromFile.getPath()));
        assertUnzipped(fromFile);
        // The archive must be released once unZip returns.
        assertFalse(isOpen(zip));

        // One handler is kept for the URL unzip and the File unzip after it, to check the first
        // call leaves it usable.
        ZipFileHandler handler = new ZipFileHandler();
        File fromUrl = tmp.newFolder();
        assertTrue(handler.unZip(goodZip().toURI().toURL(), fromUrl.getPath()));
        assertUnzipped(fromUrl);
        File again = tmp.newFolder();
        // A file given after a URL must still be read from the file.
        assertTrue(handler.unZip(zip("file.txt", "from file"), again.getPath()));
        assertEquals("from file", read(new File(again, "file.txt")));

        // Named "out" inside the temporary root, so "../evil.txt" would land beside it in that
        // root.
        File out = tmp.newFolder("out");
        // unZip returns false for the escaping entry, and the next line checks that nothing was
        // written where it points.
        assertFalse(new ZipFileHandler().unZip(zip("../evil.txt", "x"), out.getPath()));
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void otherHandlerUnzipsFileAndUrlAndRefusesSlip() throws Exception {
        // Written with the full name because the other class has the same simple name in this
        // test's package.
        com.velratro.android.zipfilehandler.ZipFileHandler handler =
                new com.velratro.android.zipfilehandler.ZipFileHandler();
        File fromFile = tmp.newFolder();
        File zip = goodZip();
        // The same sequence as the first test, run against the second class.
        assertTrue(handler.unZip(zip, fromFile.getPath()));
        assertUnzipped(fromFile);
        assertFalse(isOpen(zip));

        File fromUrl = tmp.newFolder();
        assertTrue(handler.unZip(goodZip().toURI().toURL(), fromUrl.getPath()));
        assertUnzipped(fromUrl);
        File again = tmp.newFolder();
        assertTrue(handler.unZip(zip("file.txt", "from file"), again.getPath()));
        assertEquals("from file", read(new File(again, "file.txt")));

        File out = tmp.newFolder("out");
        assertFalse(new com.velratro.android.zipfilehandler.ZipFileHandler()
                .unZip(zip("../evil.txt", "x"), out.getPath()));
        assertFalse(new File(out.getParentFile(), "evil.txt").exists());
    }
}
