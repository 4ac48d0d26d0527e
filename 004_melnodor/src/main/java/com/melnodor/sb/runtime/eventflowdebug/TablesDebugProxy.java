package com.melnodor.sb.runtime.eventflowdebug;

import com.melnodor.sb.runtime.Module;

/**
 * This is a utility class for accessing a module's tables at runtime.
 *
 */
public class TablesDebugProxy {

    private final Module fModule;

    public TablesDebugProxy(Module module) {
        fModule = module;
    }


    /**
     * Returns an array of Strings containing the fully qualified names of this module's tables.
     * @return an array of Strings containing the fully qualified names of this module's tables
     */
    public String[] getTableNames() {
        return fModule.getFullyQualifiedTableNames();
    }


    /**
     * Each call builds a new proxy and repeats the table lookup. An unknown name throws
     * RuntimeException from the TableDebugProxy constructor.
     */
    public TableDebugProxy getTableProxy(String tableName) {
        return new TableDebugProxy(fModule, tableName);
    }

}
