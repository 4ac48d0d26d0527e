// Stand-in for the ACTIV ContentPlatform's table numbers.
package com.activfinancial.contentplatform.contentgatewayapi.consts;

public class TableNumbers {
    public final char TABLE_NO_US_LISTING = 1;
    public final char TABLE_NO_US_OPTION = 2;
    public final char TABLE_NO_FUTURE = 3;
    public final char TABLE_NO_EXCHANGE = '%';
}
