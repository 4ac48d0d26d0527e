/*
 * Defines a write operator whose getOperation reports INSERT, and sets its display names when
 * constructed.
 */
package com.melnodor.sb.operator.kudu;

public class KuduInsert extends KuduWriteBase {

	private static final long serialVersionUID = 1L;

	/**
	 * These are instance fields, so they are set after super() returns and before the setters
	 * below read them.
	 */
	protected String OPERATOR_SHORT_NAME = "Kudu Insert";
	protected String OPERATOR_NAME = "TIBCO StreamBase Adapter for Apache Kudu Insert";

	public KuduInsert() {
		super();
		setDisplayName(OPERATOR_NAME);
		setShortDisplayName(OPERATOR_SHORT_NAME);
	}

	@Override
	public OperationEnum getOperation() {
		return OperationEnum.INSERT;
	}

}
