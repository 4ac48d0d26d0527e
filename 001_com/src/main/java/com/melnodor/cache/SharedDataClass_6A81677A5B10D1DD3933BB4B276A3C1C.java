/*
 * Holds one record of five values as public fields on a DataClassBase subclass: three strings, a
 * boolean kept as a byte, and a timestamp kept as a long. compareTo and hashCodeImpl both walk f0
 * through f4 in declaration order, so both follow the same field sequence. clear and assignThis
 * write every field and then call changed() once. The class key, field-types hash and constructor
 * defaults come from Strings_1572996319829_28, and the schema from Schemas_1572996319829_29.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;
import com.melnodor.sb.expr.util.BoolUtil;
import com.melnodor.sb.expr.util.StrUtil;
import com.melnodor.sb.expr.util.TimestampUtil;
import com.melnodor.sb.internal.CloneableData;

public class SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C extends DataClassBase {
  
  /**
   * Returns a constant whose text is the same hex string that ends this class's name.
   */
  @Override
  public String getClassKey() {
    return Strings_1572996319829_28.__700226_A81677_A5_B10_D1_D_D3933_B_B4_B276_A3_C1_C_70022_;
  }
  
  /**
   * Orders field by field: the first non-zero field comparison decides, and later fields only
   * break ties. Because of the cast, o must be this same class; any other type throws
   * ClassCastException.
   */
  @Override
  public final int compareTo(final Object o) {
    
    // The same instance returns 0 at once, without reading any field.
    if (this == o) {
      return 0;
    }
    
    final SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C that = (SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C) o;
    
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
    
    // compare field 3:boolean
    {
      // The boolean is compared through its byte form, not as a Java boolean.
      final int rc = BoolUtil.compareTo(this.f3_value, that.f3_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // compare field 4:timestamp
    {
      final int rc = TimestampUtil.compareTo(this.f4_value, that.f4_value);
      if (rc != 0) {
        return rc;
      }
    }
    
    // Reached only when all five field comparisons return 0.
    return 0;
  }
  
  @Override
  public void clear() {
    this.f0_value = null;
    this.f1_value = null;
    this.f2_value = null;
    // Both resets match the field initializers below, so a cleared record holds the same values as
    // a newly built one.
    this.f3_value = 2;
    this.f4_value = -9223372036854775807L;
    // Called once, after every field is written.
    changed();
  }
  
  /**
   * One instance is shared by every object of this class and is handed out by getUtilClasses.
   */
  public static final UtilClasses utilClasses = new UtilClasses();
  
  /**
   * Folds each field's hash into a running total that is multiplied by 97 before each add, in
   * field order; int overflow wraps silently. For example, field hashes 1, 2, 0, 0, 0 give 1, then
   * 99, 9603, 931491 and finally 90354627.
   */
  @Override
  public int hashCodeImpl() {
    
    int hash = 0;
    // hash the field: 0:string
    hash = hash * 97 + StrUtil.hashCode(this.f0_value);
    // hash the field: 1:string
    hash = hash * 97 + StrUtil.hashCode(this.f1_value);
    // hash the field: 2:string
    hash = hash * 97 + StrUtil.hashCode(this.f2_value);
    // hash the field: 3:boolean
    hash = hash * 97 + BoolUtil.hashCode(this.f3_value);
    // hash the field: 4:timestamp
    hash = hash * 97 + TimestampUtil.hashCode(this.f4_value);
    
    return hash;
  }
  
  @Override
  public boolean equals(final Object other) {
    return super.equals(other);
  }
  
  @Override
  public Schema getSanitizedSchema() {
    return Schemas_1572996319829_29.Schemas0._5_F7483_F954_D_B_D_C36_F14_D32_B_F_C2_B_F5_C08_;
  }
  
  public String getFieldTypesHash() {
    return Strings_1572996319829_28.__700225072_F_C_A017555_A9167_D9_D_F_D4112_C8007_70022_;
  }
  
  /**
   * clone and clone_3 both go to the inherited clone_2, so either path builds the copy the same
   * way.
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
  public byte f3_value = 2;
  public long f4_value = -9223372036854775807L;
  
  public SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C(final String name, final String version) {
    super(name, version);
  }
  
  public SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C() {
    // Passes the holder's constant for both name and version.
    super(Strings_1572996319829_28.__70022_70022_, Strings_1572996319829_28.__70022_70022_);
  }
  
  /**
   * Copies every field from data_, which must be this same class or the cast throws. String fields
   * end up sharing the source's references.
   */
  @Override
  public void assignThis(final IDataClassBase data_) {
    final SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C src =
        (SharedDataClass_6A81677A5B10D1DD3933BB4B276A3C1C) data_;
    this.f0_value = src.f0_value;
    this.f1_value = src.f1_value;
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
   * Equals the five instance fields declared above.
   */
  @Override
  public int getFieldCount() {
    return 5;
  }
  
  @Override
  public boolean combinedUtils() {
    return true;
  }
}
