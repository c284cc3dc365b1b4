package com.telletix.oncall.common.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility tools to manipulate files and directories
 *
 */
public class FileTools {
    private static final Logger logger = LoggerFactory.getLogger(FileTools.class);

    /**
     * Also works on a plain file, where listFiles returns null. Returns false for a missing path
     * or when the final delete fails, and the final delete fails if any child could not be
     * removed.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            // listFiles returns null for plain files or on I/O errors
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        // The result is ignored; the final delete of the path reports the outcome.
                        deleteDirectory(f);
                    } else {
                        f.delete();
                    }
                }
            }
        }
        return (path.delete());
    }

    /**
     * Unzip a zip file.
     *
     * @param zipFile  The file to unzip
     * @param destDir  Directory in which to unzip the files
     */
    public static long unzipToDir(File zipFile, File destDir) {
        long checksum = 0;
        ZipInputStream zis = null;
        BufferedOutputStream dest = null;

        // create DIR_OUT if it does not exist
        if (!destDir.exists()) {
            // The mkdirs result is ignored; a failure shows up later as a logged exception.
            destDir.mkdirs();
        }

        logger.info("Extracting: " + zipFile.getAbsolutePath() + " to " + destDir.getAbsolutePath());

        try {
            // Open zip input stream...
            FileInputStream fis = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(fis));

            // ... and read all of the entries in the zipfile
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File entryFile = new File(destDir, entry.getName());

                // Skip entries that would resolve outside the destination directory
                if (!entryFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
                    logger.warn("Skipping entry outside destination: " + entry.getName());
                    continue;
                }

                // Skip existing entries
                if (entryFile.exists()) {
                    continue;
                }

                if (entry.isDirectory()) {
                    // Just create directory
                    entryFile.mkdirs();
                    continue;
                }
                logger.debug("Extracting: " + entry);
                int BUFFER = 2048;
                byte data[] = new byte[BUFFER];
                // Ensure required path exists (in case entry doesn't specify
                // directory
                File entryFileParent = entryFile.getParentFile();
                // For a top-level entry such as "a.txt" the parent equals destDir, so nothing is
                // created.
                if (!entryFileParent.equals(destDir)) {
                    // .. and isn't some weird file
                    if (!entryFileParent.exists()) {
                        entryFileParent.mkdirs();
                    }
                }
                // Write files
                FileOutputStream fos = new FileOutputStream(entryFile);
                dest = new BufferedOutputStream(fos, BUFFER);
                int count;
                // read returns -1 at the end of the current entry, not the end of the archive.
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                // flush/close
                dest.flush();
                dest.close();
            }
            zis.close();
            // Cleared so the finally block does not close it a second time.
            zis = null;

        }
        catch (Exception e) {
            // Any failure stops extraction, but entries already written stay on disk. The failure
            // is rethrown so callers can tell a partial extraction from a complete one.
            logger.warn("Exception unzipping: " + zipFile.getAbsolutePath(), e);
            throw new RuntimeException("Exception unzipping: " + zipFile.getAbsolutePath(), e);
        } finally {
            // Closes streams left open when an exception interrupted an entry.
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    logger.warn("Exception closing dest during unzipping: "
                            + destDir.getAbsolutePath(), e);
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    logger.warn("Exception closing zipfile during unzipping: "
                            + zipFile.getAbsolutePath(), e);
                }
            }
        }
        return checksum;
    }
}
