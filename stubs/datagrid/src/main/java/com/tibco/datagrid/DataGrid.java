// Stand-in for the data grid entry point: connects to a data grid of this process through a realm URL (http or https).
package com.tibco.datagrid;

import java.util.Properties;

public final class DataGrid {
    private DataGrid() {
    }

    public static Connection connect(String realmURL, String gridName, Properties properties) throws DataGridException {
        if (realmURL == null || !realmURL.matches("https?://[^/\\s]+.*")) {
            throw new DataGridException("Invalid realm URL: " + realmURL);
        }
        return new Connection(Grid.get(gridName == null ? "_default" : gridName));
    }
}
