/*
 * Holds one record of five values as public fields on a DataClassBase subclass: four strings and
 * an int f1 paired with the flag f1_null. It has no timestamp field. compareTo and hashCodeImpl
 * walk f0 through f4 in declaration order, passing the int with its flag to IntUtil. clear and
 * assignThis write the fields and then call changed() once. Identity strings come from
 * Strings_1572996319829_18, and the schema comes from Schemas_1572996319829_19.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.expr.util.IntUtil;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.internal.CloneableData;

public class SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 extends DataClassBase {
  
  /**
   * Returns a constant whose text is the same hex string that ends this class's name.
   */
  @Override
  public String getClassKey() {
    return Strings_1572996319829_18.__70022_D_A_D_D973_C1_A_C094_E_D8_E_E8_B_A4_E_F9_A_C8591_70022_;
  }
  
  /**
   * The first non-zero field comparison, from f0 to f4, decides the order. o must be this class,
   * or the cast throws ClassCastException.
   */
  @Override
  public final int compareTo(final Object o) {
    
    if (this == o) {
      return 0;
    }
    
    final SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 that = (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591) o;
    
    // compare field 0:string
    {
      final int rc = StrUtil.compareTo(this.f0_value, that.f0_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 1:int
    {
      // Value and flag from each side go together, so IntUtil sees both.
      final int rc = IntUtil.compareTo(this.f1_value, this.f1_null, that.f1_value, that.f1_null);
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
    
    // compare field 3:string
    {
      final int rc = StrUtil.compareTo(this.f3_value, that.f3_value);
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
    
    // Reached only when all five fields compare equal.
    return 0;
  }
  
  @Override
  public void clear() {
    this.f0_value = null;
    // Sets only the flag; f1_value keeps its previous number.
    this.f1_null = true;
    this.f2_value = null;
    this.f3_value = null;
    this.f4_value = null;
    changed();
  }
  
  /**
   * Shared by every object of this class.
   */
  public static final UtilClasses utilClasses = new UtilClasses();
  
  @Override
  public int hashCodeImpl() {
    
    // Running hash: the total is multiplied by 97 and the next field's hash is added, f0 to f4,
    // wrapping on int overflow. For example, hashes 0, 3, 0, 0, 1 give 3, then 291, 28227 and
    // finally 2738020.
    int hash = 0;
    // hash the field: 0:string
    hash = hash * 97 + StrUtil.hashCode(this.f0_value);
    // hash the field: 1:int
    hash = hash * 97 + IntUtil.hashCode(this.f1_value, this.f1_null);
    // hash the field: 2:string
    hash = hash * 97 + StrUtil.hashCode(this.f2_value);
    // hash the field: 3:string
    hash = hash * 97 + StrUtil.hashCode(this.f3_value);
    // hash the field: 4:string
    hash = hash * 97 + StrUtil.hashCode(this.f4_value);
    
    return hash;
  }
  
  @Override
  public boolean equals(final Object other) {
    return super.equals(other);
  }
  
  @Override
  public Schema getSanitizedSchema() {
    // Returns a shared Schema constant from Schemas_1572996319829_19.
    return Schemas_1572996319829_19.Schemas0.__A04_A01_B64_C51_D4_C4_C_D_C7878_A26_C_B_A6_A3_;
  }
  
  public String getFieldTypesHash() {
    return Strings_1572996319829_18.__700224_E4118_E417_F_F4_D3_A74291_F19_D7_F6_E_A_D_E_70022_;
  }
  
  /**
   * Both clone methods route to the inherited clone_2.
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
  /**
   * Read together with f1_null. The pair starts as 0 and true.
   */
  public int f1_value = 0;
  public boolean f1_null = true;
  public String f2_value = null;
  public String f3_value = null;
  public String f4_value = null;
  
  public SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591(final String name, final String version) {
    super(name, version);
  }
  
  public SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591() {
    // Supplies one holder constant as both the name and the version.
    super(Strings_1572996319829_18.__70022_70022_, Strings_1572996319829_18.__70022_70022_);
  }
  
  /**
   * Copies each field, including f1_null, from data_, which must be this class or the cast throws.
   */
  @Override
  public void assignThis(final IDataClassBase data_) {
    final SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591 src =
        (SharedDataClass_DADD973C1AC094ED8EE8BA4EF9AC8591) data_;
    this.f0_value = src.f0_value;
    this.f1_value = src.f1_value;
    this.f1_null = src.f1_null;
    this.f2_value = src.f2_value;
    this.f3_value = src.f3_value;
    this.f4_value = src.f4_value;
    changed();
  }
  
  @Override
  public UtilClasses getUtilClasses() {
    return utilClasses;
  }
  
  /**
   * Counts declared instance fields: five values plus f1_null gives 6.
   */
  @Override
  public int getFieldCount() {
    return 6;
  }
  
  @Override
  public boolean combinedUtils() {
    return true;
  }
}
