package com.melnodor.sb.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.BaseIr;
import com.melnodor.sb.ir.DataConstructIr;
import com.melnodor.sb.util.LocatedString;

/**
 * Simple common supertype for all data in a StreamBase application.
 */
public abstract class DataImpl extends ItemImpl implements Data {

    // Valid only if this data was constructed from an IR
    private final DataConstructIr dataConstruct;

    protected DataImpl(final App app, final DataConstructIr dataConstruct) {
        // dataConstruct must be non-null here, and the name and description are taken from it.
        super(app, dataConstruct.name().getLocated(), dataConstruct.description().get());
        this.dataConstruct = dataConstruct;
    }

    /*
     * Creates data that is not backed by an IR.
     */
    public DataImpl(final App app, final LocatedString name, final String description) {
        super(app, name, description);
        this.dataConstruct = null;
    }

    @Override
    public abstract Schema[] getDataSchemas();


    @Override
    public boolean canBeTransformedIntoParallelOperator() {
        // The default is false. Subclasses that can become a parallel operator override this.
        return false;
    }

    /**
     * Return the originating IR or null
     */
    public DataConstructIr getDataConstruct() {
        return this.dataConstruct;
    }

    /**
     * Get the parameters from the originating IR, if any.  Throw if called on data that
     * wasn't created with an IR.
     */
    public BaseIr getDataParams() {
        // Throws NullPointerException for data built without an IR, because dataConstruct is null.
        return this.dataConstruct.dataParams().get();
    }
}
