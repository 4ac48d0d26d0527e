package com.melnodor.sb.operator.activespaces3;

/** BeanInfo class for {@link ASPut} **/
public class ASPutBeanInfo extends ASCRUDBeanInfo {
}
