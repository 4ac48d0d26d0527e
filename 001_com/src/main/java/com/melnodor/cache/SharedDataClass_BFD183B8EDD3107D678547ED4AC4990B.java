/*
 * Holds one record of seven values as public fields on a DataClassBase subclass. Two ints (f0, f3)
 * and one long (f4) each carry a paired null flag; the rest are three strings and a timestamp kept
 * as a long. compareTo and hashCodeImpl walk the fields in declaration order, passing each numeric
 * value together with its flag to IntUtil or LongUtil. clear and assignThis write the fields and
 * then call changed() once. Identity strings come from Strings_1572996319829_7, and the schema
 * comes from Schemas_1572996319829_8.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.expr.util.IntUtil;
import com.melnodor.sb.expr.util.LongUtil;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.expr.util.TimestampUtil;
import com.melnodor.sb.internal.CloneableData;

public class SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B extends DataClassBase {
  
  /**
   * Returns a constant whose text is the same hex string that ends this class's name.
   */
  @Override
  public String getClassKey() {
    return Strings_1572996319829_7.__70022_B_F_D183_B8_E_D_D3107_D678547_E_D4_A_C4990_B_70022_;
  }
  
  /**
   * Fields are compared in the order f0 to f6, and the first non-zero comparison decides. The
   * argument must be this class, or the cast throws ClassCastException.
   */
  @Override
  public final int compareTo(final Object o) {
    
    if (this == o) {
      return 0;
    }
    
    final SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B that = (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B) o;
    
    // compare field 0:int
    {
      // Each side's int travels together with its own f0_null flag.
      final int rc = IntUtil.compareTo(this.f0_value, this.f0_null, that.f0_value, that.f0_null);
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
      final int rc = IntUtil.compareTo(this.f3_value, this.f3_null, that.f3_value, that.f3_null);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 4:long
    {
      // The long is compared with its flag through LongUtil, not IntUtil.
      final int rc = LongUtil.compareTo(this.f4_value, this.f4_null, that.f4_value, that.f4_null);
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
    
    // compare field 6:timestamp
    {
      final int rc = TimestampUtil.compareTo(this.f6_value, that.f6_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // Only reached when all seven comparisons tie.
    return 0;
  }
  
  /**
   * The three numeric fields are reset by setting their flags alone; their value fields keep their
   * old contents. Strings are set to null, and the timestamp gets its initial value back.
   */
  @Override
  public void clear() {
    this.f0_null = true;
    this.f1_value = null;
    this.f2_value = null;
    this.f3_null = true;
    this.f4_null = true;
    this.f5_value = null;
    this.f6_value = -9223372036854775807L;
    changed();
  }
  
  public static final UtilClasses utilClasses = new UtilClasses();
  
  /**
   * Multiplies the running total by 97 and adds each field's hash, f0 to f6, wrapping on int
   * overflow. For example, if every field hashes to 0 except f6 hashing to 5, the result is 5,
   * because each earlier step leaves the total at 0.
   */
  @Override
  public int hashCodeImpl() {
    
    int hash = 0;
    // hash the field: 0:int
    hash = hash * 97 + IntUtil.hashCode(this.f0_value, this.f0_null);
    // hash the field: 1:string
    hash = hash * 97 + StrUtil.hashCode(this.f1_value);
    // hash the field: 2:string
    hash = hash * 97 + StrUtil.hashCode(this.f2_value);
    // hash the field: 3:int
    hash = hash * 97 + IntUtil.hashCode(this.f3_value, this.f3_null);
    // hash the field: 4:long
    hash = hash * 97 + LongUtil.hashCode(this.f4_value, this.f4_null);
    // hash the field: 5:string
    hash = hash * 97 + StrUtil.hashCode(this.f5_value);
    // hash the field: 6:timestamp
    hash = hash * 97 + TimestampUtil.hashCode(this.f6_value);
    
    return hash;
  }
  
  @Override
  public boolean equals(final Object other) {
    return super.equals(other);
  }
  
  /**
   * Returns a shared Schema constant from Schemas_1572996319829_8.
   */
  @Override
  public Schema getSanitizedSchema() {
    return Schemas_1572996319829_8.Schemas0.__E_B_F60_C2871_D93_F_D5_D9_D_D471_A_E45_E44_E5_;
  }
  
  public String getFieldTypesHash() {
    return Strings_1572996319829_7.__70022202_C_C_D675_E70624_F_A472_A84_D_B7253_B44_70022_;
  }
  
  /**
   * Both clone paths delegate to the inherited clone_2.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return clone_2();
  }
  
  @Override
  public CloneableData clone_3() throws CloneNotSupportedException {
    return clone_2();
  }
  
  /**
   * Each nullable numeric is a value and flag pair that starts as 0 and true; the same pattern
   * holds for f3 and f4 below.
   */
  public int f0_value = 0;
  public boolean f0_null = true;
  public String f1_value = null;
  public String f2_value = null;
  public int f3_value = 0;
  public boolean f3_null = true;
  public long f4_value = 0;
  public boolean f4_null = true;
  public String f5_value = null;
  /**
   * The timestamp is kept as a long, and clear writes this same starting value.
   */
  public long f6_value = -9223372036854775807L;
  
  public SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B(final String name, final String version) {
    super(name, version);
  }
  
  public SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B() {
    // Uses one holder constant for both name and version.
    super(Strings_1572996319829_7.__70022_70022_, Strings_1572996319829_7.__70022_70022_);
  }
  
  /**
   * Copies every value and every null flag from data_, which must be this class or the cast
   * throws. Keeping each pair together preserves the flag that goes with each value.
   */
  @Override
  public void assignThis(final IDataClassBase data_) {
    final SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B src =
        (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B) data_;
    this.f0_value = src.f0_value;
    this.f0_null = src.f0_null;
    this.f1_value = src.f1_value;
    this.f2_value = src.f2_value;
    this.f3_value = src.f3_value;
    this.f3_null = src.f3_null;
    this.f4_value = src.f4_value;
    this.f4_null = src.f4_null;
    this.f5_value = src.f5_value;
    this.f6_value = src.f6_value;
    changed();
  }
  
  @Override
  public UtilClasses getUtilClasses() {
    return utilClasses;
  }
  
  /**
   * Counts declared instance fields: seven values plus three null flags gives 10.
   */
  @Override
  public int getFieldCount() {
    return 10;
  }
  
  @Override
  public boolean combinedUtils() {
    return true;
  }
}
