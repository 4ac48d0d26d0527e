package com.melnodor.sb.util;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.EntityType;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.sbd.StreamBaseNode;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * Utility class to easily truncate a table from something that doesn't have direct ability to 
 * issue SQL requests.
 */
public class TruncateTable {
    
    /**
     * @param node  the StreamBaseNode of the container that should be talked to
     * @param tableString  a comma-separated list of table paths, or "--all" to truncate all the tables defined in the container
     * @return a list of the reported error messages
     */
    public static List<String> truncateTable(final StreamBaseNode node, final String tableString) throws Exception 
{
        final List<String> result= new ArrayList<String>();

        String[] tables= null;
        if ("--all".equalsIgnoreCase(tableString)) {
            // "--all" is matched case-insensitively. Any other value is treated as a
            // comma-separated list of paths.
            tables= node.listEntities("default", EntityType.TABLE_CONCRETE.toString(),
                    7, CaptureTransformStrategy.FLATTEN);
        } else {
            tables= Util.split(",", tableString).toArray(new String[]{});
        }

        for (int i= 0; i < tables.length; i++) {
            try {
                truncateOneTable(node, tables[i]);
            } catch (Exception ex) { 
                result.add(Msg.format("Table {0} could not be truncated: ", tables[i]) + ex.getMessage());
            }
        }
        return result;
    }

    private static void truncateOneTable(final StreamBaseNode node, final String tablePath) throws StreamBaseException 
{
        final Path path = new Path(tablePath);
        final String tableName = path.getLastComponent();
        final Path modulePath = path.getAllButLastComponent();

        Module mod;
        // A bare table name with no module part is looked up in the "default" module.
        if (modulePath.getNumComponents() < 1) {
            mod = node.getContainerManager().getModule(new Path("default"));
        } else {
            mod = node.getContainerManager().getModule(modulePath);
        }

        // The lock is held over both the lookup and the delete. The finally block releases it even
        // when the table is missing.
        final Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
            final RuntimeTable table = mod.getTable(tableName, CaptureTransformStrategy.RAW);
            if (table == null) {
                throw new StreamBaseException(Msg.format("No such table {0}", Util.quote(tableName)));
            }
            table.deleteAll(QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);

        } finally {
            l.unlock();
        }
    }
}
