// Stand-in for the ACTIV ContentPlatform's meta data: the universal field list (ids, code identifiers, types) and
// the tables.
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.contentplatform.contentgatewayapi.common.TableInfo;
import com.activfinancial.contentplatform.contentgatewayapi.common.UniversalFieldHelper;
import com.activfinancial.middleware.fieldtypes.FieldTypeEnum;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MetaData {
    private final Map<Integer, UniversalFieldHelper> fields = new LinkedHashMap<>();

    /**
     * This stub fixes the field list to these thirteen entries, and each entry's name is also its
     * description; the ACTIV API gets its meta data from the platform it connects to.
     */
    MetaData() {
        field(456, "Symbol", "FID_SYMBOL", FieldTypeEnum.FIELD_TYPE_TEXT_STRING, 32);
        field(311, "Name", "FID_NAME", FieldTypeEnum.FIELD_TYPE_TEXT_STRING, 64);
        field(671, "UTC Offset", "FID_UTC_OFFSET", FieldTypeEnum.FIELD_TYPE_SINT, 8);
        field(686, "DST Offset", "FID_DST_OFFSET", FieldTypeEnum.FIELD_TYPE_SINT, 8);
        field(1, "Bid", "FID_BID", FieldTypeEnum.FIELD_TYPE_TRATIONAL, 16);
        field(2, "Ask", "FID_ASK", FieldTypeEnum.FIELD_TYPE_TRATIONAL, 16);
        field(3, "Trade", "FID_TRADE", FieldTypeEnum.FIELD_TYPE_TRATIONAL, 16);
        field(4, "Trade Size", "FID_TRADE_SIZE", FieldTypeEnum.FIELD_TYPE_UINT, 8);
        field(5, "Trade Time", "FID_TRADE_TIME", FieldTypeEnum.FIELD_TYPE_TIME, 8);
        field(6, "Cumulative Volume", "FID_CUMULATIVE_VOLUME", FieldTypeEnum.FIELD_TYPE_UINT, 8);
        field(7, "Trade Date", "FID_TRADE_DATE", FieldTypeEnum.FIELD_TYPE_DATE, 8);
        field(8, "Open", "FID_OPEN", FieldTypeEnum.FIELD_TYPE_RATIONAL, 16);
        field(9, "Net Change", "FID_NET_CHANGE", FieldTypeEnum.FIELD_TYPE_SINT, 8);
    }

    private void field(int id, String name, String code, FieldTypeEnum type, int size) {
        fields.put(id, new UniversalFieldHelper(id, name, code, name, type.getId(), size));
    }

    public UniversalFieldHelper[] getUniversalFieldHelperArray(ContentGatewayClient client) {
        return fields.values().toArray(new UniversalFieldHelper[0]);
    }

    public UniversalFieldHelper getUniversalFieldHelper2(ContentGatewayClient client, int fieldId) {
        UniversalFieldHelper f = fields.get(fieldId);
        return f != null ? f : new UniversalFieldHelper(fieldId, "FID_UNDEFINED", "FID_UNDEFINED", "", FieldTypeEnum.FIELD_TYPE_UNKNOWN.getId(), 0);
    }

    /** Adds the tables the client may see to the list. */
    public void getTableInfoList(ContentGatewayClient client, short permissionLevel, List<TableInfo> tables) {
        tables.add(new TableInfo((char) 1, "TABLE_NO_US_LISTING"));
        tables.add(new TableInfo((char) 2, "TABLE_NO_US_OPTION"));
        tables.add(new TableInfo((char) 3, "TABLE_NO_FUTURE"));
        tables.add(new TableInfo('%', "TABLE_NO_EXCHANGE"));
    }
}
