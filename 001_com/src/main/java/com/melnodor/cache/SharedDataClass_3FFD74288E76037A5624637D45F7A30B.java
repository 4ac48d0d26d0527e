/*
 * Holds three values (a string, a bool kept as a byte and a long timestamp) and supplies ordering,
 * hashing and copying for them. compareTo and hashCodeImpl walk the slots in the same f0, f1, f2
 * order, each through a type-specific helper. clear and assignThis both finish by calling
 * changed() after all slots are written. The slot layout matches the schema that
 * getSanitizedSchema returns.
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

public class SharedDataClass_3FFD74288E76037A5624637D45F7A30B extends DataClassBase {
    
    public String f0_value = null;
    /**
     * The bool is stored as a byte and compared and hashed through BoolUtil; it starts at 2, the
     * same value clear restores.
     */
    public byte f1_value = (byte) 2;
    /**
     * Starts at the same long that GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34 treats as a null
     * timestamp, and clear restores it.
     */
    public long f2_value = -9223372036854775807L;
    
    public static final UtilClasses utilClasses = new UtilClasses() ;
    
    @Override
    public String getClassKey() {
        return "3FFD74288E76037A5624637D45F7A30B";
    }
    
    @Override
    public final int compareTo(Object o) {
        if (this == o) return 0;
        // The cast means comparing against any other type throws ClassCastException. Slots are
        // compared in order and the first nonzero result wins; for example, equal f0 strings fall
        // through to the f1 comparison.
        SharedDataClass_3FFD74288E76037A5624637D45F7A30B rhs = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B) o;
        int ret;
        
        ret = StrUtil.compareTo(f0_value, rhs.f0_value);
        if (ret != 0) return ret;
        
        ret = BoolUtil.compareTo(f1_value, rhs.f1_value);
        if (ret != 0) return ret;
        
        ret = TimestampUtil.compareTo(f2_value, rhs.f2_value);
        if (ret != 0) return ret;
        
        return 0;
    }
    
    public void clear() {
        f0_value = null;
        f1_value = (byte) 2;
        f2_value = -9223372036854775807L;
        changed();
    }
    
    @Override
    public int hashCodeImpl() {
        int result = StrUtil.hashCode(f0_value);
        // Folds each slot in with multiplier 97 in compareTo's order, giving (h0*97 + h1)*97 + h2.
        result = 97 * result + BoolUtil.hashCode(f1_value);
        result = 97 * result + TimestampUtil.hashCode(f2_value);
        return result;
    }
    
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }
    
    @Override
    public Schema getSanitizedSchema() {
        return Schemas_1572996319829_24._1_E_E4274_B7_D26_A2_B91_A0720_D_F2_E2_D2216_;
    }
    
    @Override
    public String getFieldTypesHash() {
        return "B38353F13D34B92A97BA629B5A95372F";
    }
    
    @Override
    public void assignThis(IDataClassBase x) {
        // Copies all three slots from another object of this exact class; the String reference is
        // shared, not duplicated.
        SharedDataClass_3FFD74288E76037A5624637D45F7A30B rhs = (SharedDataClass_3FFD74288E76037A5624637D45F7A30B) x;
        f0_value = rhs.f0_value;
        f1_value = rhs.f1_value;
        f2_value = rhs.f2_value;
        changed();
    }
    
    @Override
    public UtilClasses getUtilClasses() {
        return utilClasses;
    }
    
    @Override
    public int getFieldCount() {
        return 3;
    }
    
    @Override
    public boolean combinedUtils() {
        return true;
    }
    
    public SharedDataClass_3FFD74288E76037A5624637D45F7A30B(String debugClassName, String packageName) {
        super(debugClassName, packageName);
    }
    
    public SharedDataClass_3FFD74288E76037A5624637D45F7A30B() {
        super("", "");
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // clone and clone_3 both delegate to clone_2, so they return the same kind of result.
        return clone_2();
    }
    
    public CloneableData clone_3() throws CloneNotSupportedException {
        return clone_2();
    }
}
