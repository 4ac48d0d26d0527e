/*
 * Holds an empty constant and a message pattern whose {0} marks where a field goes.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_4 {
  final static public String __70022_70022_ = "";
  
  final static public String __70022is_Null_0_2invalid_2field_0_2_7007B0_7007D_70022_ = "isNull: invalid field: {0}";
}
