/*
 * Holds the string constants that SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 reads for its
 * class key, its field-types hash and its no-arg constructor.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_18 {
  final static public String __70022_70022_ = "";
  
  final static public String __70022_D_A_D_D973_C1_A_C094_E_D8_E_E8_B_A4_E_F9_A_C8591_70022_ = "DADD973C1AC094ED8EE8BA4EF9AC8591";
  
  final static public String __700224_E4118_E417_F_F4_D3_A74291_F19_D7_F6_E_A_D_E_70022_ = "4E4118E417FF4D3A74291F19D7F6EADE";
}
