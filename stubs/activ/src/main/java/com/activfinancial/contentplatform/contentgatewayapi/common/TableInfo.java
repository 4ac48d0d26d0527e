// Stand-in for the ACTIV ContentPlatform's table information: a table's number and name.
package com.activfinancial.contentplatform.contentgatewayapi.common;

public class TableInfo {
    public char tableNumber;
    public String tableName;

    public TableInfo(char tableNumber, String tableName) {
        this.tableNumber = tableNumber;
        this.tableName = tableName;
    }
}
