/*
 * Exposes the CRUD base's bean properties and adds none for updates.
 */
package com.melnodor.sb.operator.cassandra;

public class CassandraUpdateBeanInfo extends CassandraCRUDBeanInfo {

}
