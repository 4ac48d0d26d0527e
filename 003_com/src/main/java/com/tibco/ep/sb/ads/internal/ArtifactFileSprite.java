package com.tibco.ep.sb.ads.internal;

import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.KeyField;
import com.kabira.platform.annotation.Managed;
import com.kabira.platform.swbuiltin.TransactionNotifier;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties the changes to an artifact data file to the transaction that makes them. A file that is
 * written or deleted is first set aside: the transaction's commit discards that copy, its
 * rollback puts it back. The sprite lives as long as its file; ArtifactFile keys it by the path
 * relative to the artifact cache directory.
 */
@Managed
@Key(name = "ByFile", fields = "m_artifactFile", unique = true)
class ArtifactFileSprite {

    private static final Logger m_logger = LoggerFactory.getLogger(ArtifactFileSprite.class);

    static ArtifactFileSprite getOrCreate(String artifactFile, String filePath) {
        KeyManager<ArtifactFileSprite> km = new KeyManager<>();
        KeyQuery<ArtifactFileSprite> kq = km.createKeyQuery(ArtifactFileSprite.class, "ByFile");
        KeyFieldValueList fvl = new KeyFieldValueList();
        fvl.add("m_artifactFile", artifactFile);
        kq.defineQuery(fvl);
        KeyFieldValueList path = new KeyFieldValueList();
        path.add("m_filePath", filePath);
        return kq.getOrCreateSingleResult(LockMode.WRITELOCK, path);
    }

    private ArtifactFileSprite(@KeyField(fieldName = "m_artifactFile") String artifactFile,
            @KeyField(fieldName = "m_filePath") String filePath) {
        m_artifactFile = artifactFile;
        m_filePath = filePath;
    }

    /**
     * Writes the file (replacing any earlier one) and restricts it to its owner. A failed write
     * leaves the earlier file in place.
     */
    void createFile(InputStream data) throws IOException {
        Path path = Paths.get(m_filePath);
        Files.createDirectories(path.getParent());
        Path saved = setAside(path);
        try {
            Files.copy(data, path);
            ArtifactFile.setPermissions(path);
        } catch (IOException e) {
            restore(path, saved);
            throw e;
        }
        whenDone(() -> remove(saved), () -> restore(path, saved));
    }

    /**
     * Removes the file, together with this sprite.
     */
    void deleteFile() throws IOException {
        Path path = Paths.get(m_filePath);
        Path saved = setAside(path);
        whenDone(() -> remove(saved), () -> restore(path, saved));
        ManagedObject.delete(this);
    }

    /**
     * Removes the file, and this sprite, when the transaction ends; used for temp files, which
     * are of no use after it whether it commits or rolls back.
     */
    void deleteFileOnCommit() {
        Path path = Paths.get(m_filePath);
        Runnable drop = () -> {
            remove(path);
            if (!ManagedObject.isEmpty(this)) {
                ManagedObject.delete(this);
            }
        };
        whenDone(drop, drop);
    }

    /**
     * Writes one chunk of a file sent in pieces: BEGIN starts the file, CONTINUE appends, END
     * restricts it to its owner, and ABORT removes it. The sender decoded the bytes as
     * ISO-8859-1, so they are encoded back with it.
     */
    void streamFile(ArtifactFile.StreamMode mode, String data) throws IOException {
        Path path = Paths.get(m_filePath);
        switch (mode) {
        case BEGIN:
            Files.createDirectories(path.getParent());
            Files.write(path, data.getBytes(StandardCharsets.ISO_8859_1));
            break;
        case CONTINUE:
            Files.write(path, data.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.APPEND);
            break;
        case END:
            ArtifactFile.setPermissions(path);
            break;
        default:
            Files.deleteIfExists(path);
            ManagedObject.delete(this);
        }
    }

    /**
     * Moves an existing file to a new name beside it, or returns null when there is none.
     */
    private static Path setAside(Path path) throws IOException {
        if (!Files.exists(path)) {
            return null;
        }
        Path saved = path.resolveSibling(path.getFileName() + "." + UUID.randomUUID() + ".saved");
        Files.move(path, saved);
        return saved;
    }

    private static void restore(Path path, Path saved) {
        try {
            Files.deleteIfExists(path);
            if (saved != null) {
                Files.move(saved, path);
            }
        } catch (IOException e) {
            m_logger.warn("Unable to restore artifact file {}: {}", path, e.getMessage());
        }
    }

    private static void remove(Path path) {
        try {
            if (path != null) {
                Files.deleteIfExists(path);
            }
        } catch (IOException e) {
            m_logger.warn("Unable to remove artifact file {}: {}", path, e.getMessage());
        }
    }

    /**
     * Runs the first action when the current transaction commits, the second when it rolls
     * back; outside a transaction the change is final at once.
     */
    private static void whenDone(Runnable onCommit, Runnable onRollback) {
        if (!Transaction.isActive()) {
            onCommit.run();
            return;
        }
        FileChanges changes = FileChanges.CURRENT.computeIfAbsent(Transaction.getIdentifier(), FileChanges::new);
        changes.m_commit.add(onCommit);
        changes.m_rollback.add(0, onRollback);
    }

    /**
     * The file changes of one transaction. A rollback undoes them in reverse order, so a file
     * changed twice gets its first content back.
     */
    private static final class FileChanges extends TransactionNotifier {
        static final Map<String, FileChanges> CURRENT = new ConcurrentHashMap<>();

        private final String m_transaction;
        private final List<Runnable> m_commit = new ArrayList<>();
        private final List<Runnable> m_rollback = new ArrayList<>();

        FileChanges(String transaction) {
            m_transaction = transaction;
        }

        @Override
        public void onCommit() {
            CURRENT.remove(m_transaction);
            m_commit.forEach(Runnable::run);
        }

        @Override
        public void onRollback() {
            CURRENT.remove(m_transaction);
            m_rollback.forEach(Runnable::run);
        }
    }

    private final String m_artifactFile;
    private final String m_filePath;
}
