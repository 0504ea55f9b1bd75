/*
 * Builds a patch zip from every non-directory entry of the modded archive that is missing from the
 * base archive or differs from it in size, compressed size or CRC. Entries are walked in the
 * modded archive's order, matched by name in the base archive, and streamed into the output
 * archive. Entries that exist only in the base archive are not recorded.
 */
package com.quavivo.MakePatch;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class MakePatch {
    public static void main(String[] args) {
        // All three paths are required; any arguments after the third are ignored.
        if(args.length < 3) {
            System.err.println("Args: <base> <modded> <destination-patch>");
            System.exit(1);
        }
        try {
            ZipFile basefile = new ZipFile(args[0]);
            ZipFile moddedfile = new ZipFile(args[1]);
            ZipOutputStream destfile = new ZipOutputStream(new FileOutputStream(args[2]));
            Enumeration<? extends ZipEntry> modentries = moddedfile.entries();

            while(modentries.hasMoreElements()) {
                ZipEntry modent = modentries.nextElement();
                if(modent.isDirectory()) {
                    continue;
                }
                // Lookup is by exact entry name, so a null result means the modded archive adds
                // this file.
                ZipEntry origent = basefile.getEntry(modent.getName());
                boolean copy = true;
                if(origent == null) {
                    System.out.println("Add new file " + modent.getName());
                }
                // Same sizes and CRC: treat as unchanged and leave it out of the patch
                else if((origent.getSize() == modent.getSize()) && 
                    (origent.getCompressedSize() == modent.getCompressedSize()) &&
                    (origent.getCrc() == modent.getCrc())) {
                    copy = false;
                }
                else {
                    System.out.println("Add updated file " + modent.getName());
                }
                if(copy) {
                    InputStream in = moddedfile.getInputStream(modent);
                    byte[] buf = new byte[4096];
                    // The copy constructor carries over the entry's name, time, method, CRC and
                    // uncompressed size.
                    ZipEntry newent = new ZipEntry(modent);
                    // Data is recompressed, so the source's compressed size may not match
                    newent.setCompressedSize(-1);
                    destfile.putNextEntry(newent);
                    int len;
                    // read returns -1 at the end of the entry's data, which ends the loop.
                    while((len=in.read(buf)) > 0) {
                        destfile.write(buf, 0, len);
                    }
                    in.close();
                    destfile.closeEntry();
                }
            }
            basefile.close();
            moddedfile.close();
            destfile.close();
        } catch (IOException iox) {
            System.err.println("IO Error: " + iox.getMessage());
            System.exit(1);
        }
        // Reached only when every entry was processed without an IOException.
        System.out.println("Patch " + args[2] + " completed");
        System.exit(0);
    }    


}
