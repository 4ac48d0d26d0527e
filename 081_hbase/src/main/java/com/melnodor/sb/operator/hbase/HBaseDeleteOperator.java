package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

public class HBaseDeleteOperator extends HBaseCommonCRUDOperator {
	private String displayName = "TIBCO StreamBase Adapter for Apache HBase";
	private String shortDisplayName = "HBase Delete";
	private String rowIdFieldName = "rowId";
	
    /**
     * Standard Operator constructor.
     *
     */
    public HBaseDeleteOperator() {
        super();
        this.setDisplayName(displayName);
        this.setShortDisplayName(shortDisplayName);
        this.setDisplayDescription("The HBase Delete operator allows a StreamBase application to delete rows from a " +
                "specified HBase table.");
    }
    
    public URL getIconResource(Operator.IconKind iconKind) {
        switch (iconKind) {
        case CANVAS_OVERLAY_ICON:
            return this.getClass().getResource("Delete_48x48.png");
        case PALETTE_ICON_LARGE:
            return this.getClass().getResource("Delete_32x32.png");
        case PALETTE_ICON_SMALL:
            return this.getClass().getResource("Delete_16x16.png");
        }
        return null;
    }

	/**
	 * Create the HBase Delete manager.
	 * 
	 * @return the HBase Delete manager
	 */
	@Override
	public HBaseCommonManager createManager() {
		return new HBaseDeleteManager();
	}
	
    /**
     * Ensure appropriate settings in the Delete tab are defined.
     * 
     * @throws TypecheckException
     *             thrown if errors found
     */    
    @Override
    public void typecheck() throws TypecheckException {
    	final Schema inputSchema = this.getInputSchema(0);
    	this.setOutputSchema(0, inputSchema);
        super.typecheck();
        
    	if(Util.isEmpty(rowIdFieldName) || !inputSchema.hasField(rowIdFieldName)) {
    		throw new Operator.PropertyTypecheckException(this, "rowIdFieldName", "The Row Id Field Name must have a value and the field must exist in the inbound schema.");
    	}
    }

    /**
     * Delete the input tuple from the specified HBase table.
     * 
     * @param inputPort
     *            always 0
     * @param tuple
     *            row to delete
     */    
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		if(((HBaseDeleteManager)this.manager).delete(tuple)) {
			final Tuple out = this.getRuntimeOutputSchema(0).createTuple();
			for(int i = 0; i < out.getSchema().getFieldCount(); ++i) {
				out.setField(i, tuple.getField(i));
			}
			this.sendOutput(0, out);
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
