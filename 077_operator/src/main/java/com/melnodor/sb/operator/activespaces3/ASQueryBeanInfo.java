package com.melnodor.sb.operator.activespaces3;

/** BeanInfo class for {@link ASQuery} **/
public class ASQueryBeanInfo extends ASBaseBeanInfo {
}
