/*
 * Maps an artifact's type, name and version, or a generated temporary name, to a file under the
 * artifact cache directory, and works on that file. Each part of the name is encoded so that it
 * stays one path level. Creating, streaming and removing the file are handed to the
 * ArtifactFileSprite looked up by the relative path and the full path, and IOExceptions come back
 * as ArtifactException. MD5 checksums of the file contents drive exists(String) and sameData. The
 * cache directory is read inside a transaction: the caller's transaction if one is active,
 * otherwise a short one opened just for that read.
 */
package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.Transaction;
import com.melnodor.sb.util.Util;
import com.tibco.ep.sb.ads.ArtifactException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileOwnerAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArtifactFile
{
    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactFile.class);

    /**
     * Temporary files go in this subdirectory of the cache directory, as built by
     * constructTempFilePath.
     */
    final static String TEMP_DIRECTORY_NAME = "temp";
    /**
     * exists(String) compares the caller's hex string against a digest made with this algorithm,
     * so the caller must supply a checksum from the same algorithm.
     */
    private final static String CHECKSUM_MESSAGE_DIGEST_ALGORITHM = "MD5";

    /**
     * BEGIN makes attachTempFileForStream choose a new temp path, while CONTINUE and END reattach
     * to the path from an earlier call; streamFile passes the mode on to the sprite.
     */
    enum StreamMode
    {
        BEGIN,
        CONTINUE,
        END,
        ABORT,
    }

    /**
     * calculateChecksum reads at most this many bytes per call.
     */
    private static int CHECKSUM_BUFFER_SIZE = 4096;
    /**
     * getSafeFileName substitutes these entities, and none of them contains a slash or backslash,
     * so an encoded part never adds a directory level.
     */
    final static String ENCODED_DOT = "&#46;";
    final static String ENCODED_LESS_THAN = "&lt;";
    final static String ENCODED_GREATER_THAN = "&gt;";
    final static String ENCODED_COLON = "&#58;";
    final static String ENCODED_QUOTE = "&quot;";
    final static String ENCODED_SLASH = "&#47;";
    final static String ENCODED_BACK_SLASH = "&#92;";
    final static String ENCODED_VERTICAL_BAR = "&#124;";
    final static String ENCODED_QUESTION_MARK = "&#63;";
    final static String ENCODED_ASTERISK = "&#42;";

    /**
     * Every constructor calls this, so an ArtifactFile can be built both inside and outside a
     * transaction.
     */
    private static String getArtifactCacheDirectory()
    {
        if (Transaction.isActive())
            return ArtifactService.getArtifactService().getArtifactCacheDirectory();
        else
        {
            // The anonymous transaction stores the result in its own field; getDirectoryPath runs
            // execute() first, so run() has set the field by the time it is returned.
            return new Transaction("Retrieve path to the artifact cache directory")
            {
                String m_artifactCachePath;

                @Override
                protected void run() throws Rollback
                {
                    m_artifactCachePath = ArtifactService.getArtifactService().getArtifactCacheDirectory();
                }

                String getDirectoryPath()
                {
                    execute();
                    return m_artifactCachePath;
                }
            }.getDirectoryPath();
        }
    }

    /**
     * Each part is encoded on its own, then the parts are joined with '/'. For example, type "a",
     * name "x:y", version "1.0" gives "a/x&#58;y/1.0". The dot in "1.0" is kept, because only a
     * whole "." or ".." part is replaced.
     */
    private static String constructFilePath(String type, String name, String version)
    {
        StringBuilder sb = new StringBuilder();
        {
            sb.append(getSafeFileName(type));
            sb.append('/');
            sb.append(getSafeFileName(name));
            sb.append('/');
            sb.append(getSafeFileName(version));
        }
        return sb.toString();
    }

    /**
     * Generate the filename to use for a temporary file.  The
     * temporary name is constructed from a random UUID inside the
     * temp directory.
     * @return The name of the temporary file.
     */
    static String constructTempFilePath()
    {
        StringBuilder sb = new StringBuilder();
        {
            sb.append(TEMP_DIRECTORY_NAME);
            sb.append('/');
            // A random UUID gives each upload its own name, and the path is joined with '/', which
            // keeps the backslash assertion in attachTempFileForStream true.
            sb.append(UUID.randomUUID().toString());
        }
        return sb.toString();
    }

    /**
     * A null argument throws NullPointerException. "." and ".." become encoded dots, so a part
     * cannot name the current or parent directory. Each character in the set < > : " / \ | ? * is
     * replaced by its entity, so one part never adds path levels. For example, "a/b" becomes
     * "a&#47;b".
     */
    private static String getSafeFileName(String fileName)
    {
        // unsupported path cases to translate
        if (fileName.equals(".") == true)
            return ENCODED_DOT;

        // Only the whole strings "." and ".." are replaced, so "..." matches neither test and
        // passes through the loop unchanged, because '.' is not in the encoded set.
        if (fileName.equals("..") == true)
            return ENCODED_DOT + ENCODED_DOT;

        // check each character to determine if it is supported
        StringBuilder safePath = new StringBuilder();
        {
            char[] chars = fileName.toCharArray();
            // For example, "a<b?" becomes "a&lt;b&#63;"; all other characters, including '.' and
            // spaces, are copied as they are.
            for (int i = 0; i < chars.length; i++)
            {
                char c = chars[i];
                if (c == '<')
                {
                    safePath.append(ENCODED_LESS_THAN);
                }
                else if (c == '>')
                {
                    safePath.append(ENCODED_GREATER_THAN);
                }
                else if (c == ':')
                {
                    safePath.append(ENCODED_COLON);
                }
                else if (c == '"')
                {
                    safePath.append(ENCODED_QUOTE);
                }
                else if (c == '/')
                {
                    safePath.append(ENCODED_SLASH);
                }
                else if (c == '\\')
                {
                    safePath.append(ENCODED_BACK_SLASH);
                }
                else if (c == '|')
                {
                    safePath.append(ENCODED_VERTICAL_BAR);
                }
                else if (c == '?')
                {
                    safePath.append(ENCODED_QUESTION_MARK);
                }
                else if (c == '*')
                {
                    safePath.append(ENCODED_ASTERISK);
                }
                else
                {
                    safePath.append(c);
                }
            }
        }
        return safePath.toString();
    }

    /**
     * Writes the stream into a new temp path and then requests removal on commit. If the write
     * fails, it tries to remove the partial file; a failure of that removal is ignored so that the
     * caller gets the original exception.
     */
    static ArtifactFile createTempFile(InputStream data) throws ArtifactException
    {
        ArtifactFile tempFile = new ArtifactFile(constructTempFilePath());
        try
        {
            tempFile.createFile(data);
            tempFile.removeOnCommit();
        }
        catch (ArtifactException e)
        {
            try
            {
                tempFile.removeFile();
            }
            catch (ArtifactException e1)
            {
                // ignore
            }
            throw e;
        }

        return tempFile;
    }

    static ArtifactFile attachTempFileForStream(StreamMode mode, String tempFilePath)
    {
        ArtifactFile tempFile;
        // BEGIN only picks a new path and requests removal on commit; no file is created here,
        // since the data arrives through later streamFile calls.
        if (mode == StreamMode.BEGIN)
        {
            assert(tempFilePath.length() == 0);

            // Grab a new temp file
            tempFile = new ArtifactFile(constructTempFilePath());
            tempFile.removeOnCommit();
        }
        else
        {
            // The other modes require the non-empty, '/'-separated path returned from the BEGIN
            // step.
            assert(mode == StreamMode.CONTINUE || mode == StreamMode.END);
            assert(tempFilePath.length() > 0);
            assert(!tempFilePath.contains("\\"));

            // attach to the temp file used to upload the data
            tempFile = new ArtifactFile(tempFilePath);
        }
        return tempFile;
    }

    /**
     * Restrict permissions on the designated file to its owner where POSIX
     * file attributes are supported.
     * @param datafile The cached artifact file for which file permissions are to be altered.
     * @throws IOException Exception occurring during permission assignment.
     */
    static void setPermissions(Path datafile) throws IOException
    {
        // On a file system without a POSIX attribute view, this method leaves the file's
        // permissions as they are.
        if (Files.getFileAttributeView(datafile, PosixFileAttributeView.class) != null)
            ArtifactFile.setFilePermissionsPosix(datafile);
    }

    private static void setFilePermissionsPosix(Path datafile) throws IOException
    {
        assert(File.separatorChar == '/') : "attempting to set POSIX file attributes on non-UNIX system";

        // Files.setPosixFilePermissions replaces the whole permission set, so the owner keeps
        // read, write and execute, while group and others end up with no access.
        Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
        perms.add(PosixFilePermission.OWNER_READ);
        perms.add(PosixFilePermission.OWNER_WRITE);
        perms.add(PosixFilePermission.OWNER_EXECUTE);
        Files.setPosixFilePermissions(datafile, perms);
    }

    /**
     * aclView.setAcl replaces the whole ACL, so afterwards the file owner's single ALLOW entry is
     * the only one; that entry gives read, write, attribute, ACL and delete rights.
     */
    private static void setFilePermissionsAcl(Path datafile) throws IOException
    {
        assert(File.separatorChar == '\\') : "attempting to set ACL-based file attributes on non-Windows system";

        FileOwnerAttributeView ownerView = Files.getFileAttributeView(datafile, FileOwnerAttributeView.class);
        assert(ownerView != null);

        AclFileAttributeView aclView = Files.getFileAttributeView(datafile, AclFileAttributeView.class);
        assert(aclView != null);

        Set<AclEntryPermission> permissions = EnumSet.of(
                AclEntryPermission.READ_DATA, AclEntryPermission.READ_NAMED_ATTRS,
                AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_ACL,
                AclEntryPermission.SYNCHRONIZE, AclEntryPermission.WRITE_DATA,
                AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.WRITE_ATTRIBUTES,
                AclEntryPermission.WRITE_ACL,
                AclEntryPermission.DELETE);

        AclEntry.Builder builder = AclEntry.newBuilder();
        builder.setPrincipal(ownerView.getOwner());
        builder.setType(AclEntryType.ALLOW);
        builder.setPermissions(permissions);

        AclEntry ownerEntry = builder.build();
        List<AclEntry> ownerReadOnly = new ArrayList<AclEntry>();
        ownerReadOnly.add(ownerEntry);
        aclView.setAcl(ownerReadOnly);
    }

    /**
     * The parts are encoded one by one, so name "x:y" turns into "x&#58;y" in the relative path
     * stored in m_artifactFile.
     */
    public ArtifactFile(String type, String name, String version)
    {
        m_artifactFile = constructFilePath(type, name, version);
        // Paths.get joins the cache directory with the relative path and treats its '/' as a
        // separator.
        m_fileSystemPath = Paths.get(getArtifactCacheDirectory(), m_artifactFile);
    }

    /**
     * The path is used without encoding; it is meant for relative paths that are already safe,
     * such as those from constructTempFilePath.
     */
    ArtifactFile(String filePath)
    {
        m_artifactFile = filePath;
        m_fileSystemPath = Paths.get(getArtifactCacheDirectory(), m_artifactFile);
    }

    String getArtifactFile()
    {
        return m_artifactFile;
    }

    public Path getFileSystemPath()
    {
        return m_fileSystemPath;
    }

    boolean exists()
    {
        return m_fileSystemPath.toFile().exists();
    }

    /**
     * Returns false both when the file is missing and when its checksum cannot be computed; the
     * hex strings are compared ignoring case, so upper- and lower-case input both match.
     */
    boolean exists(String checkSumHex)
    {
        if (exists() == false)
            return false;

        try
        {
            return calculateHexChecksum().equalsIgnoreCase(checkSumHex);
        }
        catch (ArtifactException e)
        {
            m_logger.debug("Unable to calculate checksum on artifact data file {}", getFileSystemPath());
            return false;
        }
    }

    void createFile(InputStream data) throws ArtifactException
    {
        ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
        try
        {
            sprite.createFile(data);
        }
        catch (IOException e)
        {
            throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
        }        
    }

    /**
     * try-with-resources closes the source stream. createFile(InputStream) throws only
     * ArtifactException, so an IOException here can only come from closing the stream. A missing
     * source becomes an ArtifactException without a cause.
     */
    void createFile(ArtifactFile sourceFile) throws ArtifactException
    {
        try (InputStream inputStream = new FileInputStream(sourceFile.getFileSystemPath().toString()))
        {
            createFile(inputStream);
        }
        catch (FileNotFoundException e)
        {
            throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath
                    + " because the source file " + sourceFile.getFileSystemPath().toString() + " does not exist.");
        }
        catch (IOException e)
        {
            assert(false);
        }
    }

    /**
     * Each call passes one string chunk and its mode to the sprite for this path, and an
     * IOException becomes an ArtifactException.
     */
    void streamFile(StreamMode mode, String data) throws ArtifactException
    {
        ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
        try
        {
            sprite.streamFile(mode, data);
        }
        catch (IOException e)
        {
            throw new ArtifactException("Unable to create artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
        }        
    }

    void removeFile() throws ArtifactException
    {
        ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
        try
        {
            m_logger.debug("Removing artifact data file {}", getFileSystemPath());
            sprite.deleteFile();
        }
        catch (IOException e)
        {
            throw new ArtifactException("Unable to remove artifact file " + m_fileSystemPath + ": " + e.getMessage(), e);
        }
    }

    void removeOnCommit()
    {
        ArtifactFileSprite sprite = ArtifactFileSprite.getOrCreate(m_artifactFile, m_fileSystemPath.toString());
        sprite.deleteFileOnCommit();
    }

    /**
     * Both files must exist. Both hex strings come from the same conversion, so a case-sensitive
     * compare is enough here.
     */
    boolean sameData(ArtifactFile otherFile) throws ArtifactException
    {
        assert(exists());
        assert(otherFile.exists());
        return calculateHexChecksum().equals(otherFile.calculateHexChecksum());
    }

    String calculateHexChecksum() throws ArtifactException
    {
        return Util.toHexString(calculateChecksum());
    }

    private byte[] calculateChecksum() throws ArtifactException
    {
        try
        {
            MessageDigest messageDigest = MessageDigest.getInstance(CHECKSUM_MESSAGE_DIGEST_ALGORITHM);
            try (InputStream inputStream = Files.newInputStream(m_fileSystemPath))
            {
                try (DigestInputStream digestInputStream = new DigestInputStream(inputStream, messageDigest))
                {
                    // reading through the digest stream updates the digest
                    byte[] buffer = new byte[CHECKSUM_BUFFER_SIZE + 1];
                    // The loop body is empty because the reads themselves feed the digest. A
                    // 10000-byte file is read in chunks of at most 4096 bytes until read returns
                    // -1.
                    while (digestInputStream.read(buffer, 0, CHECKSUM_BUFFER_SIZE) != -1)
                    {
                    }

                    // MessageDigest.digest() returns 16 bytes for MD5, which calculateHexChecksum
                    // turns into a 32-character hex string.
                    return messageDigest.digest();
                }
            }
        }
        catch (IOException | NoSuchAlgorithmException e)
        {
            // A missing algorithm and an I/O failure are both reported as ArtifactException, with
            // the cause attached.
            throw new ArtifactException("Unable to calculate checksum for artifact file " + m_fileSystemPath.toString() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The relative path is the key used with ArtifactFileSprite, and the absolute path below is
     * the file on disk.
     */
    private final String m_artifactFile;
    private final Path m_fileSystemPath;
}
