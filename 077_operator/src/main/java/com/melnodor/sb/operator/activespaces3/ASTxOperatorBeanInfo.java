/*
 * Hides the status port and result set properties, since the operator fixes both itself.
 */
package com.melnodor.sb.operator.activespaces3;

/** BeanInfo class for {@link ASTxOperator} **/
public class ASTxOperatorBeanInfo extends ASBaseBeanInfo {
    @Override
    protected boolean needsStatusPortProperty() {
        return false;
    }

    @Override
    protected boolean needsResultSetProperty() {
        return false;
    }
}
