/*
 * Extracts a zip archive into a folder by streaming each entry through one 8 KB buffer.
 */
package cc.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class XZip {

    // Extracts every entry of the zip file, folders included, under outFolder.
    public static void UnZipFolder(String zipFile, String outFolder) throws Exception {
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        ZipEntry entry;
        byte[] buffer = new byte[8192];
        // Entries come in archive order. A file can come before its folder's own entry, or with
        // none, so each file's parent folders are made first.
        while ((entry = in.getNextEntry()) != null) {
            // The entry name is resolved relative to outFolder.
            File file = new File(outFolder, entry.getName());
            if (entry.isDirectory()) {
                file.mkdirs();
                continue;
            }
            file.getParentFile().mkdirs();
            // Overwrites any file already at that path.
            OutputStream out = new FileOutputStream(file);
            int count;
            // read returns -1 at the end of the current entry, not of the whole archive.
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            out.close();
        }
        in.close();
    }
}
