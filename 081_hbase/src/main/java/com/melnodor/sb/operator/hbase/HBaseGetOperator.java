package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

public class HBaseGetOperator extends HBaseReadCommonOperator {
	private String displayName = "TIBCO StreamBase Adapter for Apache HBase";
	private String shortDisplayName = "HBase Get";
	private String rowIdFieldName = "rowId";
	
    /**
     * Standard Operator constructor.
     *
     */
    public HBaseGetOperator() {
        super();
        this.setDisplayName(displayName);
        this.setShortDisplayName(shortDisplayName);
        this.setDisplayDescription("The HBase Get operator allows a StreamBase application to extract rows by ID from a connected HBase database.");
    }
    
    public URL getIconResource(Operator.IconKind iconKind) {
        switch (iconKind) {
        case CANVAS_OVERLAY_ICON:
            return this.getClass().getResource("Get_48x48.png");
        case PALETTE_ICON_LARGE:
            return this.getClass().getResource("Get_32x32.png");
        case PALETTE_ICON_SMALL:
            return this.getClass().getResource("Get_16x16.png");
        }
        return null;
    }

	/**
	 * Create the HBase Get manager.
	 * 
	 * @return the HBase Get manager
	 */
	@Override
	public HBaseCommonManager createManager() {
		return new HBaseGetManager();
	}

    /**
     * Ensure appropriate settings in the Get tab are defined.
     * 
     * @throws TypecheckException
     *             thrown if errors found
     */    
	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		
		final Schema inputSchema = this.getInputSchema(0);
    	if(Util.isEmpty(rowIdFieldName) || !inputSchema.hasField(rowIdFieldName)) {
    		throw new Operator.PropertyTypecheckException(this, "rowIdFieldName", "The Row Id Field Name must have a value and the field must exist in the inbound schema.");
    	}
	}
	
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if(this.columnFilterType == HBaseReadCommonOperator.ColumnFilterType.COLUMNS) {
			((HBaseGetManager)this.manager).get(tuple, this.columnFilters);
		} else {
			((HBaseGetManager)this.manager).get(tuple, this.columnFilterMinRange, this.columnFilterMinRangeInclusive,
					this.columnFilterMaxRange, this.columnFilterMaxRangeInclusive);
		}
	}
	
	/**
	 * Return the row id field name.
	 * 
	 * @return the name of the field to use as the row id.
	 */
	public String getRowIdFieldName() {
		return rowIdFieldName;
	}

	/**
	 * Define the row id field name.
	 * 
	 * @param rowIdFieldName
	 * 		set the name of the field to use as the row id.
	 */
	public void setRowIdFieldName(String rowIdFieldName) {
		this.rowIdFieldName = rowIdFieldName == null ? null : rowIdFieldName.trim();
	}

}
