/*
 * Holds the constants used by SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C for its class key,
 * field-types hash and no-arg constructor.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_28 {
  final static public String __70022_70022_ = "";
  
  final static public String __700226_A81677_A5_B10_D1_D_D3933_B_B4_B276_A3_C1_C_70022_ = "6A81677A5B10D1DD3933BB4B276A3C1C";
  
  final static public String __700225072_F_C_A017555_A9167_D9_D_F_D4112_C8007_70022_ = "5072FCA017555A9167D9DFD4112C8007";
}
