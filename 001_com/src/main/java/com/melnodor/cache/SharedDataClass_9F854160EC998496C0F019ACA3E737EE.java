/*
 * Holds one record of eight values as public fields on a DataClassBase subclass: six strings, an
 * int paired with the presence flag f3_null, and a timestamp kept as a long. compareTo and
 * hashCodeImpl walk f0 through f7 in declaration order, and for the int they pass both the value
 * and its flag to IntUtil. clear and assignThis write the fields and then call changed() once.
 * Identity strings come from Strings_1572996319829_6, and the schema comes from
 * Schemas_1572996319829_9.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.expr.util.IntUtil;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.expr.util.TimestampUtil;
import com.melnodor.sb.internal.CloneableData;

public class SharedDataClass_9F854160EC998496C0F019ACA3E737EE extends DataClassBase {
  
  /**
   * Returns a constant whose text is the same hex string that ends this class's name.
   */
  @Override
  public String getClassKey() {
    return Strings_1572996319829_6.__700229_F854160_E_C998496_C0_F019_A_C_A3_E737_E_E_70022_;
  }
  
  /**
   * Fields are compared in declaration order, and the first non-zero result is returned. o must be
   * this class, or the cast throws ClassCastException.
   */
  @Override
  public final int compareTo(final Object o) {
    
    // A self-comparison skips every field read.
    if (this == o) {
      return 0;
    }
    
    final SharedDataClass_9F854160EC998496C0F019ACA3E737EE that = (SharedDataClass_9F854160EC998496C0F019ACA3E737EE) o;
    
    // compare field 0:string
    {
      final int rc = StrUtil.compareTo(this.f0_value, that.f0_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 1:string
    {
      final int rc = StrUtil.compareTo(this.f1_value, that.f1_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 2:string
    {
      final int rc = StrUtil.compareTo(this.f2_value, that.f2_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 3:int
    {
      // Both sides pass their value together with their f3_null flag, so IntUtil sees the int and
      // its flag as one unit.
      final int rc = IntUtil.compareTo(this.f3_value, this.f3_null, that.f3_value, that.f3_null);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 4:string
    {
      final int rc = StrUtil.compareTo(this.f4_value, that.f4_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 5:string
    {
      final int rc = StrUtil.compareTo(this.f5_value, that.f5_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 6:string
    {
      final int rc = StrUtil.compareTo(this.f6_value, that.f6_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 7:timestamp
    {
      final int rc = TimestampUtil.compareTo(this.f7_value, that.f7_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // Returned only when every one of the eight comparisons was 0.
    return 0;
  }
  
  @Override
  public void clear() {
    this.f0_value = null;
    this.f1_value = null;
    this.f2_value = null;
    // Only the flag is set here; f3_value keeps whatever it last held. Compare and hash always
    // pass the flag along with it.
    this.f3_null = true;
    this.f4_value = null;
    this.f5_value = null;
    this.f6_value = null;
    this.f7_value = -9223372036854775807L;
    // Runs once, after all fields are reset.
    changed();
  }
  
  /**
   * A single instance is shared across all objects of this class.
   */
  public static final UtilClasses utilClasses = new UtilClasses();
  
  @Override
  public int hashCodeImpl() {
    
    // Running hash: each step multiplies the total by 97 and adds the next field's hash, f0 to f7,
    // wrapping on int overflow. For the int, the value and f3_null are hashed together.
    int hash = 0;
    // hash the field: 0:string
    hash = hash * 97 + StrUtil.hashCode(this.f0_value);
    // hash the field: 1:string
    hash = hash * 97 + StrUtil.hashCode(this.f1_value);
    // hash the field: 2:string
    hash = hash * 97 + StrUtil.hashCode(this.f2_value);
    // hash the field: 3:int
    hash = hash * 97 + IntUtil.hashCode(this.f3_value, this.f3_null);
    // hash the field: 4:string
    hash = hash * 97 + StrUtil.hashCode(this.f4_value);
    // hash the field: 5:string
    hash = hash * 97 + StrUtil.hashCode(this.f5_value);
    // hash the field: 6:string
    hash = hash * 97 + StrUtil.hashCode(this.f6_value);
    // hash the field: 7:timestamp
    hash = hash * 97 + TimestampUtil.hashCode(this.f7_value);
    
    return hash;
  }
  
  @Override
  public boolean equals(final Object other) {
    return super.equals(other);
  }
  
  /**
   * Returns a shared Schema constant held in Schemas_1572996319829_9.
   */
  @Override
  public Schema getSanitizedSchema() {
    return Schemas_1572996319829_9.Schemas0._561_A973_F_B0_F4_A37_A9619_A239_C_C9_A_E994_;
  }
  
  public String getFieldTypesHash() {
    return Strings_1572996319829_6.__70022_E8_B_E_C91_A79_F110727_E226_B919_A_F6801_A_70022_;
  }
  
  /**
   * Both clone entry points route to the inherited clone_2.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return clone_2();
  }
  
  @Override
  public CloneableData clone_3() throws CloneNotSupportedException {
    return clone_2();
  }
  
  public String f0_value = null;
  public String f1_value = null;
  public String f2_value = null;
  /**
   * Read together with f3_null below. The pair starts as 0 and true.
   */
  public int f3_value = 0;
  public boolean f3_null = true;
  public String f4_value = null;
  public String f5_value = null;
  public String f6_value = null;
  /**
   * The timestamp is kept as a long, and clear resets it to this same starting value.
   */
  public long f7_value = -9223372036854775807L;
  
  public SharedDataClass_9F854160EC998496C0F019ACA3E737EE(final String name, final String version) {
    super(name, version);
  }
  
  public SharedDataClass_9F854160EC998496C0F019ACA3E737EE() {
    // Passes one holder constant as both the name and the version.
    super(Strings_1572996319829_6.__70022_70022_, Strings_1572996319829_6.__70022_70022_);
  }
  
  /**
   * Copies each value field and the f3_null flag from data_, which must be this class or the cast
   * throws. Strings are copied as shared references.
   */
  @Override
  public void assignThis(final IDataClassBase data_) {
    final SharedDataClass_9F854160EC998496C0F019ACA3E737EE src =
        (SharedDataClass_9F854160EC998496C0F019ACA3E737EE) data_;
    this.f0_value = src.f0_value;
    this.f1_value = src.f1_value;
    this.f2_value = src.f2_value;
    this.f3_value = src.f3_value;
    this.f3_null = src.f3_null;
    this.f4_value = src.f4_value;
    this.f5_value = src.f5_value;
    this.f6_value = src.f6_value;
    this.f7_value = src.f7_value;
    changed();
  }
  
  @Override
  public UtilClasses getUtilClasses() {
    return utilClasses;
  }
  
  /**
   * Counts declared instance fields, flags included: eight values plus f3_null gives 9.
   */
  @Override
  public int getFieldCount() {
    return 9;
  }
  
  @Override
  public boolean combinedUtils() {
    return true;
  }
}
