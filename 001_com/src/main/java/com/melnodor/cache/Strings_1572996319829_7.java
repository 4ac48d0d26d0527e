/*
 * Holds the constants used by SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B for its class key,
 * field-types hash and no-arg constructor.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_7 {
  final static public String __70022_70022_ = "";
  
  final static public String __70022_B_F_D183_B8_E_D_D3107_D678547_E_D4_A_C4990_B_70022_ = "BFD183B8EDD3107D678547ED4AC4990B";
  
  final static public String __70022202_C_C_D675_E70624_F_A472_A84_D_B7253_B44_70022_ = "202CCD675E70624FA472A84DB7253B44";
}
