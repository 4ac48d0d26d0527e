/*
 * Inherits every base property descriptor unchanged, so columnsSchema and enableStatusPort stay
 * visible.
 */
package com.melnodor.sb.operator.cassandra;

public class CassandraQueryBeanInfo extends CassandraBaseBeanInfo {
}
