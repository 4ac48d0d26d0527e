/*
 * Writes files and directory trees into a ZipOutputStream and extracts a ZipInputStream into a
 * directory. addDirectoryToZipOutputStream walks a tree recursively, writing a directory entry and
 * then one entry per child, and hands each regular file to addFileToZipOutputStream; both turn
 * backslashes in entry names into forward slashes first. unzip checks or creates the destination,
 * then streams each entry to disk, and passes every entry name through resolveEntry so that it
 * must map inside the destination.
 */
package com.melnodor.liveview.util.zip;

import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtils
{
    public static void addFileToZipOutputStream(File file, ZipOutputStream zos, String pathInJar)
            throws IOException
    {
        pathInJar = makeSurePathDoesNotHaveBackslashes(pathInJar);

        ZipEntry ze = new ZipEntry(pathInJar);
        // putNextEntry closes any entry still open, so a caller can add files back to back; this
        // method closes only its own input file and leaves zos open.
        zos.putNextEntry(ze);

        FileInputStream fis = new FileInputStream(file);
        try
        {
            IOUtils.copyStream(fis, zos);
        } finally
        {
            fis.close();
        }
    }

    public static void addDirectoryToZipOutputStream(File rootDir, ZipOutputStream zos, String pathInJar, FileFilter optionalFileFilter)
        throws IOException
    {
        pathInJar = makeSurePathDoesNotHaveBackslashes(pathInJar);
        // A null path means the root of the tree: no directory entry is written, and children are
        // named by their bare file names.
        if(pathInJar != null)
        {
            // The trailing slash is what marks a zip entry as a directory.
            ZipEntry ze = new ZipEntry(pathInJar + '/');
            zos.putNextEntry(ze);
        }

        File[] files;
        if(optionalFileFilter == null)
            files = rootDir.listFiles();
        else
            files = rootDir.listFiles(optionalFileFilter);
        // listFiles returns null when rootDir is not a directory or cannot be read.
        if(files == null)
            throw new IOException(MessageFormat.format("Cannot list directory: {0}", rootDir.getAbsolutePath()));
        for(File file : files)
        {
            String newPathInJar;
            if(pathInJar != null)
                newPathInJar = pathInJar + '/' + file.getName();
            else
                newPathInJar = file.getName();
            // The same filter is passed down, so a subdirectory it rejects is skipped with
            // everything below it; e.g. pathInJar "lib" and child "a.jar" give the entry
            // "lib/a.jar".
            if(file.isDirectory())
                addDirectoryToZipOutputStream(file, zos, newPathInJar, optionalFileFilter);
            else
                addFileToZipOutputStream(file, zos, newPathInJar);
        }
    }

    public static void unzip(ZipInputStream zis, File destDir)
        throws IOException
    {
        if(destDir.exists())
        {
            if(!destDir.isDirectory())
                throw new IOException(MessageFormat.format("Not a directory:  {0}", destDir.getAbsolutePath()));
        }
        else
        {
            // The result of mkdirs is not used; the exists check that follows decides whether
            // creation failed.
            destDir.mkdirs();
            if(!destDir.exists())
                throw new IOException(MessageFormat.format("Failed to create zip output directory: {0}", destDir.getAbsolutePath()));
        }

        FileOutputStream out = null;
        try
        {
            ZipEntry ze;

            while((ze=zis.getNextEntry()) != null)
            {
                String entryName = ze.getName();
                // Directory entries end in a slash; e.g. "conf/" becomes "conf" and is created
                // under destDir.
                if(entryName.endsWith("/"))
                {
                    entryName = entryName.substring(0, entryName.length() - 1);
                    File subdir = resolveEntry(destDir, entryName);
                    subdir.mkdirs();
                }
                else
                {
                    out = new FileOutputStream(resolveEntry(destDir, entryName));
                    try
                    {
                        // After getNextEntry the stream yields only the current entry's bytes, so
                        // the copy stops at the entry boundary.
                        IOUtils.copyStream(zis, out);
                    } finally
                    {
                        Util.close(out);
                    }
                }
            }
        } finally
        {
            // zis is handed to Util.close whether extraction succeeds or throws, so the caller
            // should not reuse it.
            Util.close(zis);
        }
    }

    // Rejects entries whose path would land outside the destination directory
    private static File resolveEntry(File destDir, String entryName)
        throws IOException
    {
        File target = new File(destDir, entryName);
        String destPath = destDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // Appending the separator stops a sibling with a shared prefix from passing: with destDir
        // /out, a target of /output/x starts with "/out" but not with "/out/", so it is rejected.
        if(!targetPath.equals(destPath) && !targetPath.startsWith(destPath + File.separator))
            throw new IOException(MessageFormat.format("Zip entry outside of target directory: {0}", entryName));
        return target;
    }

    private static String makeSurePathDoesNotHaveBackslashes(String path)
    {
        if(path == null)
            return null;
        // Turns Windows separators into the slashes that zip entry names use, e.g. "a\b" becomes
        // "a/b".
        return path.replace('\\', '/');
    }

}
