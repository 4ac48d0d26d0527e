package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

/**
 * Immutable class holding two items related to the source definition of a table:
 * <pre>
 * 1) the {@link TableSourceType} - which distinguishes the 4 possible types of table source.
 * 2) a {@link Path} to the shared table source - where applicable.
 * 
 * </pre>
 * This is a read-only data structure.
 *
 */
public class TableSourceDefinition {

    private final TableSourceType type ;
    private final Path path; 
    
    /**
     * Creates an instance of TableSourceDefinition.
     * 
     * @param type the kind of table source.
     * @param tablePath the path to the table source, where applicable.
     */
    public TableSourceDefinition(TableSourceType type, Path tablePath) {
        // No null checks are made. The path is null for source types that have no shared table.
        this.type = type;
        this.path = tablePath;
    }
    
    /** 
     * The {@link TableSourceType} of a table.
     */
    public TableSourceType getType()
    {
        return type;
    }
    
    /**
     * The path to the table source; may be null where not applicable.
     */
    public Path getPath()
    {
        return path;
    }
    
    @Override
    public String toString()
    {
        return Msg.format("TableSourceDefinition({0},{1})", type, path);
    }
}
