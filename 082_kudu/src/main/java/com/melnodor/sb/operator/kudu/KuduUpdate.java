package com.melnodor.sb.operator.kudu;

/**
 * Kudu operator implementation for TIBCO StreamBase&reg;.
 *
 */
public class KuduUpdate extends KuduWriteBase {

    private static final long serialVersionUID = 1L;

    /**
     * Instance field initializers run before the constructor body, so these names are already set
     * when setDisplayName uses them.
     */
    protected String OPERATOR_SHORT_NAME = "Kudu Update";
    protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for Apache Kudu Update";

    /**
     * Create Kudu operator. Sets the display names.
     */
    public KuduUpdate() {
        setDisplayName(OPERATOR_NAME);
        setShortDisplayName(OPERATOR_SHORT_NAME);
    }

    @Override
    public OperationEnum getOperation()
    {
        // This is the only behavior that differs from the other write operators.
        return OperationEnum.UPDATE;
    }
}
