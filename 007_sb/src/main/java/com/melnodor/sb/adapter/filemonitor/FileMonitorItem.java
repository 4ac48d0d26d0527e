package com.melnodor.sb.adapter.filemonitor;

import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.google.common.base.Joiner;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One monitored path with its event flags, duplicate-suppression state and the set of absolute
 * file paths seen under it. Items built by createChild start with an empty file set.
 */
class FileMonitorItem {
    private Tuple tuple;
    private Path path;
    private boolean create;
    private boolean delete;
    private boolean modifed;
    private boolean subDirectories;
    private boolean ignoreDuplicateUpdates;
    private int ignoreDuplicateUpdatesMilliseconds;
    private boolean outputFileNamesOnMonitor;
    private WatchKey watchKey;
    private Timestamp lastUpdateTime;
    private String lastUpdateKind;
    private Path lastUpdatePath;
    private HashSet<Path> files = new HashSet<>();

    /**
     * lastUpdateTime and lastUpdatePath start null, so isDuplidateUpdate returns false until
     * setLastUpdateInfo is called.
     */
    public FileMonitorItem(Tuple tuple, Path path, boolean create, boolean delete, boolean modifed, boolean subDirectories, boolean ignoreDuplicateUpdates, int ignoreDuplicateUpdatesMilliseconds, boolean outputFileNamesOnMonitor) {
        this.tuple = tuple;
        this.path = path;
        this.create = create;
        this.delete = delete;
        this.modifed = modifed;
        this.subDirectories = subDirectories;
        this.watchKey = null;
        this.ignoreDuplicateUpdates = ignoreDuplicateUpdates;
        this.ignoreDuplicateUpdatesMilliseconds = ignoreDuplicateUpdatesMilliseconds;
        this.outputFileNamesOnMonitor = outputFileNamesOnMonitor;
        this.lastUpdateTime = null;
        this.lastUpdateKind = "";
        this.lastUpdatePath = null;
    }

    /**
     * The child shares this item's tuple but gets its own empty file set and no watch key.
     */
    public FileMonitorItem createChild(Path path) {
        // Create child WatchItems with the outputFileNames set to false so only report parent.
        return new FileMonitorItem(this.tuple, path, this.create, this.delete, this.modifed, this.subDirectories, this.ignoreDuplicateUpdates, this.ignoreDuplicateUpdatesMilliseconds, false);
    }

    public Tuple getTuple(){
        return this.tuple;
    }

    public Path getPath(){
        return this.path;
    }
    
    public boolean getCreate(){
        return this.create;
    }
    
    public boolean getDelete(){
        return this.delete;
    }
    
    public boolean getModified(){
        return this.modifed;
    }
    
    public boolean getSubDirectories(){
        // If the user wants sub directories and the base path is a directory then this will return true.
        return ((this.subDirectories == true && this.isDirectory() == true) ? true : false);
    }
    
    /**
     * All three notify flags false marks the item as a request to stop monitoring its path rather
     * than to watch it.
     */
    public boolean isRemoveCommand() {
        return (this.create == false && this.delete == false && this.modifed == false ? true : false);
    }
    
    public boolean shouldIgnoreDuplicateUpdates() {
        return this.ignoreDuplicateUpdates;
    }
    
    public boolean shouldOutputFileNamesOnMonitor() {
        return this.outputFileNamesOnMonitor;
    }
    
    public void setLastUpdateInfo(Timestamp time, String kind, Path path) {
        this.lastUpdateTime = time;
        this.lastUpdateKind = kind;
        this.lastUpdatePath = path;
    }
    
    /**
     * This only compares against the single last recorded event and ignores the
     * ignoreDuplicateUpdates flag. The caller decides whether to call it and must record each
     * accepted event with setLastUpdateInfo. Example: last event at 1000 ms, window 500. An
     * identical event at 1400 gives a gap of 400 and is a duplicate. At 1500 the gap is 500, which
     * is not below the window, so it is accepted. A window of 0 never matches while the clock
     * moves forward.
     */
    public boolean isDuplidateUpdate(String kind, Path path) {
        if (this.lastUpdateTime == null || this.lastUpdatePath == null) {
            return false;
        }
        
        // Check if this is a duplicate by looking at the time difference between this event
        // and the last event and is the same kind and path as the last event it is considered 
        // a duplicate and true is returned.
        long timeGap = Timestamp.now().toMsecs() - this.lastUpdateTime.toMsecs();
        if (kind.equals(this.lastUpdateKind) && path.equals(this.lastUpdatePath) && timeGap < this.ignoreDuplicateUpdatesMilliseconds) {
            return true;
        }
        
        return false;
    }
    
    /**
     * This returns an empty array when no flag is set, which is the same case isRemoveCommand
     * reports.
     */
    public WatchEvent.Kind<?>[] getPathEventModifiers() {
        ArrayList<WatchEvent.Kind<?>> events = new ArrayList<WatchEvent.Kind<?>>();
        if (this.getCreate() == true) {
            events.add(StandardWatchEventKinds.ENTRY_CREATE);
        }

        if (this.getDelete() == true) {
            events.add(StandardWatchEventKinds.ENTRY_DELETE);
        }

        if (this.getModified() == true) {
            events.add(StandardWatchEventKinds.ENTRY_MODIFY);
        }
        
        return events.toArray(new WatchEvent.Kind[0]);
    }
    
    public WatchKey getWatchKey(){
        return this.watchKey;
    }
    
    public void setWatchKey(WatchKey watchKey) {
        this.watchKey = watchKey;
    }
    
    /**
     * Symbolic links are not followed, so a link to a directory, or a path that does not exist,
     * counts as not a directory.
     */
    public boolean isDirectory() {
        return Files.isDirectory(this.getPath(), LinkOption.NOFOLLOW_LINKS);
    }
    
    /**
     * A path that is not a directory must have a parent, because getParent is dereferenced without
     * a check.
     */
    public Path getDirectory() {
        // If the path is a directory return the absolute path.
        if (Files.isDirectory(this.getPath(), LinkOption.NOFOLLOW_LINKS) == true) {
            return this.getPath().toAbsolutePath();
        }
        
        // If the path is not a directory then return the parent directory for the file.
        return this.getPath().getParent().toAbsolutePath();
    }
    
    /**
     * Example: create and modify set gives "Create,Modify".
     */
    public String getMonitorString() {
        ArrayList<String> monitorTypes = new ArrayList<String>();
        if (this.getCreate() == true) {
            monitorTypes.add("Create");
        }
        
        if (this.getDelete() == true) {
            monitorTypes.add("Delete");
        }
        
        if (this.getModified() == true) {
            monitorTypes.add("Modify");
        }
        
        return Joiner.on(',').join(monitorTypes);
    }
    
    /**
     * The watch key, once no other item shares it, is cancelled before its map entry is dropped, so
     * no further events arrive for it. The fileMonitorItems map is keyed by the path exactly as
     * stored in this item.
     */
    public void cancel(Path cancelPath, HashMap<WatchKey, List<FileMonitorItem>> watchKeyPathWatchItems, HashMap<Path, FileMonitorItem> fileMonitorItems) {
        // Only process a cancel if this WatchItem's path and the cancelPath match.
        if (this.getPath().equals(cancelPath)) {
            // Remove any watch keys from the system for canceled paths, if they exist and no other
            // item watches through them.
            if (this.getWatchKey() != null) {
                List<FileMonitorItem> items = watchKeyPathWatchItems.get(this.getWatchKey());
                if (items != null) {
                    items.remove(this);
                }
                if (items == null || items.isEmpty()) {
                    this.getWatchKey().cancel();
                    watchKeyPathWatchItems.remove(this.getWatchKey());
                }
            }
                
            fileMonitorItems.remove(this.getPath());
        }
    }
    
    /**
     * Only the immediate entries of the directory are read, not nested ones. An IOException
     * partway through keeps the entries already added.
     */
    public void addDirectoryFiles(Path directory) {
        // Add the absolute paths of all non-directory entries of the given directory to the set.
        try (DirectoryStream<Path> directoryStream = Files.newDirectoryStream(directory)) {
            for (Path checkPath : directoryStream) {
                if (Files.isDirectory(checkPath, LinkOption.NOFOLLOW_LINKS) == false) {
                    // Add the absolute path to the list.
                    this.files.add(checkPath.toAbsolutePath());
                }
            }
        } catch (IOException e) {
            // Ignored; the set keeps whatever was collected.
        }
    }
    
    /**
     * Entries are stored in absolute form, matching addDirectoryFiles.
     */
    public void addFile(Path file) {
        Path filePath = file.toAbsolutePath();
        if (this.files.contains(filePath) == false) {
            this.files.add(filePath);
        }
    }
    
    /**
     * The path is not made absolute here, so callers must pass the absolute form to match stored
     * entries.
     */
    public boolean removeFile(Path filePath) {
        if (this.files.contains(filePath) == true) {
            this.files.remove(filePath);
            return true;
        }
        
        return false;
    }
    
    public int getFileCount() {
        return this.files.size();
    }
    
    /**
     * The monitored path is compared as stored, while the file set holds absolute paths. A
     * relative checkPath can therefore match the first test but not the second.
     */
    public boolean isMonitoring(Path checkPath) {
        if (checkPath.equals(this.path) == true) {
            return true;
        }
        
        return this.files.contains(checkPath);
    }
}
