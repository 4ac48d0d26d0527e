/*
 * Holds the constants used by SharedDataClass_9F854160EC998496C0F019ACA3E737EE for its class key,
 * field-types hash and no-arg constructor.
 */
package com.melnodor.cache;

final public class Strings_1572996319829_6 {
  final static public String __70022_70022_ = "";
  
  final static public String __700229_F854160_E_C998496_C0_F019_A_C_A3_E737_E_E_70022_ = "9F854160EC998496C0F019ACA3E737EE";
  
  final static public String __70022_E8_B_E_C91_A79_F110727_E226_B919_A_F6801_A_70022_ = "E8BEC91A79F110727E226B919AF6801A";
}
