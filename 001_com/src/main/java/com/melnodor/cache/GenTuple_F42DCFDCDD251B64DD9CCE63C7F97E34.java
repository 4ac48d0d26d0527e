/*
 * Backs a seven-field tuple with one data-class object, and each typed getter and setter is routed
 * by field index to that object's slot for the field. The ints and the long each keep a separate
 * boolean null flag. The strings use Java null, and the timestamp at index 6 stores a sentinel
 * long to mean null. Setters call throwOnReadOnly before any write, and a successful set clears
 * the null state for that slot. copy and clone pass the data object's clone_3 result to a new
 * tuple. assign pulls every field from another tuple by position.
 */
package com.melnodor.cache;

import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.EvalUtil;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.TimestampOps;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Msg;

/**
 * Every switch relies on this index layout: 0 and 3 are ints, 1, 2 and 5 are strings, 4 is a long
 * and 6 is a timestamp. It matches the cycle/what/name/index/value/status/time schema picked by
 * the two-argument constructor.
 */
public class GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34 extends DataClassTupleBase implements Cloneable {
    
    /**
     * Holds all seven field values. setDataClass can replace it wholesale, so accessors read it
     * again on each call rather than caching it.
     */
    public SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B m_dataClass;
    
    @Override
    public void setIntImpl(Schema.Field field, int v) throws TupleException, NullValueException {
        // The read-only check comes before the switch, so a read-only tuple fails even for an
        // index this method would reject.
        throwOnReadOnly();
        try {
            // Keeps the EvalException catch below legal when no case throws it (CGUtil.pretendToThrow).
            if (false) throw new EvalException("");
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
            // Only indices 0 and 3 are ints. Clearing the flag matters because setNullImpl sets
            // only f0_null or f3_null and leaves the old value, so without it getIntImpl would
            // still throw.
            switch (field.getIndex()) {
            case 0: 
                dc.f0_value = v;
                dc.f0_null = false;
                break;
            case 3: 
                dc.f3_value = v;
                dc.f3_null = false;
                break;
            default:
                throw throwNoSuchField(field);
            }
        } catch (EvalException e) {
            // Rewraps EvalException so callers see only the TupleException the signature declares.
            throw new TupleException(e);
        }
    }
    
    @Override
    public void setLongImpl(Schema.Field field, long v) throws TupleException, NullValueException {
        throwOnReadOnly();
        try {
            // Keeps the EvalException catch below legal when no case throws it (CGUtil.pretendToThrow).
            if (false) throw new EvalException("");
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
            // Index 4 is the only long slot, so an int field given here lands in default rather
            // than being narrowed.
            switch (field.getIndex()) {
            case 4: 
                dc.f4_value = v;
                dc.f4_null = false;
                break;
            default:
                throw throwNoSuchField(field);
            }
        } catch (EvalException e) {
            throw new TupleException(e);
        }
    }
    
    @Override
    public void setStringImpl(Schema.Field field, CharSequence v) throws TupleException, NullValueException {
        // A null string goes to setNullImpl, which does its own read-only check before nulling the
        // slot.
        if (v == null) {
            setNullImpl(field);
            return;
        }
        throwOnReadOnly();
        try {
            // Keeps the EvalException catch below legal when no case throws it (CGUtil.pretendToThrow).
            if (false) throw new EvalException("");
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
            // Strings need no flag because null in f1, f2 or f5 is itself the marker. toString
            // takes a String snapshot, so later edits to a mutable CharSequence such as a
            // StringBuilder do not show up in the field.
            switch (field.getIndex()) {
            case 1: 
                dc.f1_value = v.toString();
                break;
            case 2: 
                dc.f2_value = v.toString();
                break;
            case 5: 
                dc.f5_value = v.toString();
                break;
            default:
                throw throwNoSuchField(field);
            }
        } catch (EvalException e) {
            throw new TupleException(e);
        }
    }
    
    @Override
    public void setTimestampImpl(Schema.Field field, Timestamp v) throws TupleException, NullValueException {
        // A null Timestamp object goes to setNullImpl, which writes the sentinel long into
        // f6_value.
        if (v == null) {
            setNullImpl(field);
            return;
        }
        throwOnReadOnly();
        try {
            // Keeps the EvalException catch below legal when no case throws it (CGUtil.pretendToThrow).
            if (false) throw new EvalException("");
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
            switch (field.getIndex()) {
            case 6: 
                // Only the raw long from getValue is kept; getTimestampImpl builds a new Timestamp
                // from it on each read.
                dc.f6_value = v.getValue();
                break;
            default:
                throw throwNoSuchField(field);
            }
        } catch (EvalException e) {
            throw new TupleException(e);
        }
    }
    
    @Override
    public void setTimestampImpl(Schema.Field field, long v) throws TupleException, NullValueException {
        throwOnReadOnly();
        try {
            // Keeps the EvalException catch below legal when no case throws it (CGUtil.pretendToThrow).
            if (false) throw new EvalException("");
            SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
            switch (field.getIndex()) {
            case 6: 
                dc.f6_value = v;
                break;
            default:
                throw throwNoSuchField(field);
            }
        } catch (EvalException e) {
            throw new TupleException(e);
        }
    }
    
    @Override
    public int getIntImpl(Schema.Field field) throws TupleException {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 0: 
            // For example, after setNullImpl on field 3 the flag is true, so this throws instead
            // of returning the stale f3_value.
            if (dc.f0_null) throwNullValueException(0);
            return dc.f0_value;
        case 3: 
            if (dc.f3_null) throwNullValueException(3);
            return dc.f3_value;
        default:
            throw throwNoSuchField(field);
        }
    }
    
    @Override
    public long getLongImpl(Schema.Field field) throws TupleException {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 4: 
            if (dc.f4_null) throwNullValueException(4);
            return dc.f4_value;
        default:
            throw throwNoSuchField(field);
        }
    }
    
    @Override
    public String getStringImpl(Schema.Field field) throws TupleException {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 1: 
            if (dc.f1_value == null) throwNullValueException(1);
            return dc.f1_value;
        case 2: 
            if (dc.f2_value == null) throwNullValueException(2);
            return dc.f2_value;
        case 5: 
            if (dc.f5_value == null) throwNullValueException(5);
            return dc.f5_value;
        default:
            throw throwNoSuchField(field);
        }
    }
    
    @Override
    public Timestamp getTimestampImpl(Schema.Field field) throws TupleException {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 6: 
            // The sentinel is tested before Timestamp_create, so a null field never becomes a
            // Timestamp object.
            if (dc.f6_value == -9223372036854775807L) throwNullValueException(6);
            return TimestampOps.Timestamp_create(dc.f6_value);
        default:
            throw throwNoSuchField(field);
        }
    }
    
    @Override
    public long getTimestampAsLongImpl(Schema.Field field) throws TupleException {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 6: 
            return dc.f6_value;
        default:
            throw throwNoSuchField(field);
        }
    }
    
    @Override
    public DataClassBase getDataClass() {
        return m_dataClass;
    }
    
    @Override
    public void setNullImpl(Schema.Field field) {
        throwOnReadOnly();
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        // For int and long slots only the flag flips and the old value stays. Strings drop to
        // null, and index 6 takes the sentinel. An unknown index falls into the empty default and
        // is ignored, whereas isNullImpl throws for it.
        switch (field.getIndex()) {
        case 0: 
            dc.f0_null = true;
            break;
        case 1: 
            dc.f1_value = null;
            break;
        case 2: 
            dc.f2_value = null;
            break;
        case 3: 
            dc.f3_null = true;
            break;
        case 4: 
            dc.f4_null = true;
            break;
        case 5: 
            dc.f5_value = null;
            break;
        case 6: 
            dc.f6_value = -9223372036854775807L;
            break;
        default:
        }
    }
    
    @Override
    public boolean isNullImpl(Schema.Field field) {
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dc = m_dataClass;
        switch (field.getIndex()) {
        case 0: 
            return dc.f0_null;
        case 1: 
            return dc.f1_value == null;
        case 2: 
            return dc.f2_value == null;
        case 3: 
            return dc.f3_null;
        case 4: 
            return dc.f4_null;
        case 5: 
            return dc.f5_value == null;
        case 6: 
            return dc.f6_value == -9223372036854775807L;
        default:
            // An unknown index raises a RuntimeException whose message carries the field name
            // passed through EvalUtil.wrap.
            throw new RuntimeException(Msg.format("isNull: invalid field: {0}", new Object[] { EvalUtil.wrap(field.getName()) }));
        }
    }
    
    @Override
    public DataClassTupleBase copy(boolean readOnly) throws CloneNotSupportedException {
        // clone_3's result is cast to the concrete class to become the new tuple's data. The copy
        // reuses this tuple's env, schema and capture manager but takes its read-only state from
        // the argument.
        SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B b = (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B) m_dataClass.clone_3();
        return new GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(getEnv(), getSchema(), b, readOnly, getCaptureManager());
    }
    
    @Override
    public DataClassTupleBase clone() throws CloneNotSupportedException {
        // Passes the current read-only state, so cloning a read-only tuple yields another
        // read-only one.
        return copy(isReadOnly());
    }
    
    @Override
    public void setDataClass(DataClassBase dataClass) {
        // The cast makes a data object of any other class fail here with ClassCastException, not
        // later inside an accessor.
        m_dataClass = (SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B) dataClass;
    }
    
    @Override
    public void assign(Tuple x) throws EvalException, TupleException {
        // A null source resets this tuple through clear instead of copying anything.
        if (x == null) {
            clear();
            return;
        }
        // Copies by position, not by name, so x must follow the same index layout. For ints and
        // the long the null flag is copied first, and the value is read only when the flag is
        // false, so the old value stays otherwise.
        m_dataClass.f0_null = x.isNull(0);
        if (!m_dataClass.f0_null) m_dataClass.f0_value = x.getInt(0);
        if (x.isNull(1)) 
            m_dataClass.f1_value = null;
        else
            m_dataClass.f1_value = x.getString(1);
        if (x.isNull(2)) 
            m_dataClass.f2_value = null;
        else
            m_dataClass.f2_value = x.getString(2);
        m_dataClass.f3_null = x.isNull(3);
        if (!m_dataClass.f3_null) m_dataClass.f3_value = x.getInt(3);
        m_dataClass.f4_null = x.isNull(4);
        if (!m_dataClass.f4_null) m_dataClass.f4_value = x.getLong(4);
        if (x.isNull(5)) 
            m_dataClass.f5_value = null;
        else
            m_dataClass.f5_value = x.getString(5);
        // The timestamp is copied as a raw long with no isNull test, unlike the other six fields.
        m_dataClass.f6_value = x.getTimestampAsLong(6);
    }
    
    public GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(RuntimeEnv env, CaptureManager cm) {
        // Uses the seven-field schema from Schemas_1572996319829_12, a new empty data object and a
        // writable tuple.
        this(env, Schemas_1572996319829_12.Schemas0._207_E43_E04_D_B5733_E895_C3_A_B2_D5837_E9_A_, new SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B(), false, cm);
    }
    
    public GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(RuntimeEnv env, Schema schema, CaptureManager cm) {
        this(env, schema, new SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B(), false, cm);
    }
    
    public GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(RuntimeEnv env, Schema schema, boolean readOnly, CaptureManager cm) {
        this(env, schema, new SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B(), readOnly, cm);
    }
    
    public GenTuple_F42DCFDCDD251B64DD9CCE63C7F97E34(RuntimeEnv env, Schema schema, SharedDataClass_BFD183B8EDD3107D678547ED4AC4990B dataClass, boolean readOnly, CaptureManager cm) {
        // The base class is set up first; only then is the data object attached.
        super(env, schema, readOnly, cm);
        m_dataClass = dataClass;
    }
}
