/*
 * Holds an empty-string constant and two 32-character hex-string constants, as public static final
 * fields with no behaviour.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_23 {
  final static public String __70022_70022_ = "";
  
  final static public String __700223_F_F_D74288_E76037_A5624637_D45_F7_A30_B_70022_ = "3FFD74288E76037A5624637D45F7A30B";
  
  final static public String __70022_B38353_F13_D34_B92_A97_B_A629_B5_A95372_F_70022_ = "B38353F13D34B92A97BA629B5A95372F";
}
