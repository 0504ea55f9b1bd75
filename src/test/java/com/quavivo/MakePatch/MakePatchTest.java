/*
 * Tests MakePatch end to end: it builds zip archives in a temporary folder, runs the tool in a
 * separate JVM with the test classpath, and checks the exit status, console text and resulting
 * patch archive. Each run call overwrites the output field, which later assertions read.
 */
package com.quavivo.MakePatch;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;
import java.util.zip.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MakePatchTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String output;

    /**
     * Entries alternate name and content, so "a.txt", "a" makes one entry; an odd count throws
     * when reading the missing content.
     */
    private File zip(String name, String... entries) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return file;
    }

    private int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), MakePatch.class.getName()));
        cmd.addAll(List.of(args));
        // Merging stderr into stdout lets error text reach output, and reading everything before
        // waitFor stops the child blocking on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    public void patchHoldsNewAndChangedFiles() throws Exception {
        File base = zip("base.zip", "same.txt", "same", "changed.txt", "old", "deleted.txt", "gone");
        File modded = zip("modded.zip", "same.txt", "same", "changed.txt", "new content",
                "dir/", "", "dir/added.txt", "added");
        File patch = new File(tmp.getRoot(), "patch.zip");
        int status = run(base.getPath(), modded.getPath(), patch.getPath());
        // Passing output as the message shows the tool's log if the status check fails.
        assertEquals(output, 0, status);
        Map<String, String> got = new TreeMap<>();
        try (ZipFile zf = new ZipFile(patch)) {
            for (ZipEntry e : Collections.list(zf.entries())) {
                got.put(e.getName(), new String(zf.getInputStream(e).readAllBytes()));
            }
        }
        // Unchanged same.txt, deleted.txt and the bare dir/ entry must all be absent; Map equality
        // compares entries, so TreeMap and Map.of match.
        assertEquals(Map.of("changed.txt", "new content", "dir/added.txt", "added"), got);
        assertTrue(output, output.contains("Add updated file changed.txt"));
        assertTrue(output, output.contains("Add new file dir/added.txt"));
        assertTrue(output, output.trim().endsWith("Patch " + patch.getPath() + " completed"));
    }

    @Test
    public void badArgumentsAndMissingBaseEndWithStatusOne() throws Exception {
        // Two arguments instead of the required three.
        assertEquals(1, run("a", "b"));
        assertTrue(output, output.startsWith("Args: <base> <modded> <destination-patch>"));
        File modded = zip("modded.zip", "a.txt", "a");
        // The base path names a file that was never created.
        assertEquals(1, run(new File(tmp.getRoot(), "none.zip").getPath(), modded.getPath(),
                new File(tmp.getRoot(), "patch.zip").getPath()));
        assertTrue(output, output.startsWith("IO Error"));
    }
}
