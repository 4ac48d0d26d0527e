/*
 * Lists the data kinds that MDP3 schema fields and groups are classified into.
 */
package com.melnodor.sb.adapter.mdp3;

public enum MDPDataType { UINT8, UINT16, UINT32, UINT64, INT8, INT16, INT32, INT64, DOUBLE, CHAR, STRING, UTCTIMESTAMP, LOCALMKTDATE, MMY, GROUP }
