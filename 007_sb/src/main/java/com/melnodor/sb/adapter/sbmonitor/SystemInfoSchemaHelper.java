/*
 * Defines the tuple layout for one system-statistics sample, with a nested list of per-collector
 * garbage-collection tuples, and fills such a tuple from a SystemInfo object. Field names, schemas
 * and field indexes are static and fixed when the class loads. createSystemTuple copies the scalar
 * statistics directly. It then asks getGCInfoMethod for the reflective accessors, which are looked
 * up once and cached. When SystemInfo offers no collector data, the tuple is returned without the
 * collector list.
 */
package com.melnodor.sb.adapter.sbmonitor;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.monitor.SystemInfo;
import com.melnodor.sb.util.Msg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;

public class SystemInfoSchemaHelper 
{

    //Adding GC class info
    private static boolean hasGCInfoMethod = true;
    /**
     * hasGCInfoMethod starts true and is cleared after a failed reflective lookup, so later calls
     * return null at once instead of retrying; these four Method fields cache what the lookup
     * finds and are shared by every call to createSystemTuple.
     */
    private static Method GCInfoMethod = null;
    private static Method GCInfoGetNameMethod = null;
    private static Method GCInfoGetCountMethod = null;
    private static Method GCInfoGetTimeMethod = null;

    /**
     * Names of the fields in both schemas below; the index constants are looked up by these names,
     * so renaming one changes the output field name without breaking the indexes.
     */
    public static final String TIME = "time";
    public static final String CLIENTCOUNT = "ClientCount";
    public static final String DEQUEUECLIENTCOUNT = "dequeueClientCount";
    public static final String FREEMEMORY = "freeMemory";
    public static final String MAXMEMORY = "maxMemory"; 
    public static final String TIMERUNNING = "timeRunning";
    public static final String TOTALMEMORY = "totalMemory";
    public static final String TOTALNUMBERTHREADS = "totalNumberThreads";
    public static final String USEDMEMORY = "usedMemory";
    public static final String GCCOLLECTORS = "gcCollectors";
    public static final String GCNAME = "name";
    public static final String GCCOUNT = "count";
    public static final String GCTIMEMS = "timeMS";

    /**
     * Returns the cached getGCollectors accessor or performs the lookup on first use; a null
     * result means collector data is unavailable and callers must skip it.
     */
    private static Method getGCInfoMethod()
    {
        if (null != GCInfoMethod)
        {
            return GCInfoMethod;
        }
        if (!hasGCInfoMethod)
        {
            return null;
        }
        try
        {
            GCInfoMethod = SystemInfo.class.getMethod("getGCollectors");
            // getClasses lists only public member classes, and the nested class is matched by its
            // binary name, where '$' separates outer and nested class; its three getters are
            // stored for use on each element returned by getGCollectors.
            Class<?>[] cls = SystemInfo.class.getClasses();
            for (Class<?> Clazz : cls)
            {
                if ("com.melnodor.sb.monitor.SystemInfo$GCInfo".equals(Clazz.getName()))
                {
                    GCInfoGetNameMethod = Clazz.getMethod("getName");
                    GCInfoGetCountMethod = Clazz.getMethod("getGCCount");
                    GCInfoGetTimeMethod = Clazz.getMethod("getGCTimeMS");
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any reflection failure, such as the accessor not existing, marks the feature absent
            // for the rest of the run and is logged only at debug level.
            hasGCInfoMethod = false;
            Msg.debug("Using SystemInfo class prior to getGCollectors");
            // running with older version of SystemInfo
            return null;
        }

        return GCInfoMethod;
    }
    //End GC stuff

    public static final Schema.Field[] GC_FIELDS =
    {
        new Schema.Field(GCNAME, CompleteDataType.forString()),
        new Schema.Field(GCCOUNT, CompleteDataType.forLong()),
        new Schema.Field(GCTIMEMS, CompleteDataType.forLong())
    };

    /**
     * GC_SCHEMA must stay above FIELDS, which embeds it as the element type of the gcCollectors
     * list; static initializers run in textual order, so moving it below would pass null into that
     * field definition.
     */
    public static Schema GC_SCHEMA = new Schema(null, GC_FIELDS);

    /**
     * Indexes are resolved by name once at class load, so reordering GC_FIELDS needs no change
     * here.
     */
    public static final int IDX_GCNAME = GC_SCHEMA.getFieldIndex(GCNAME);
    public static final int IDX_GCCOUNT = GC_SCHEMA.getFieldIndex(GCCOUNT);
    public static final int IDX_GCTIMEMS = GC_SCHEMA.getFieldIndex(GCTIMEMS);


    public static final Schema.Field[] FIELDS =
    {
        new Schema.Field(TIME, CompleteDataType.forTimestamp()), 
        new Schema.Field(TIMERUNNING, CompleteDataType.forInt()),
        new Schema.Field(CLIENTCOUNT, CompleteDataType.forInt()),
        new Schema.Field(DEQUEUECLIENTCOUNT, CompleteDataType.forInt()),
        new Schema.Field(TOTALNUMBERTHREADS, CompleteDataType.forInt()),
        new Schema.Field(TOTALMEMORY, CompleteDataType.forLong()),
        new Schema.Field(FREEMEMORY, CompleteDataType.forLong()),
        new Schema.Field(MAXMEMORY, CompleteDataType.forLong()),
        new Schema.Field(USEDMEMORY, CompleteDataType.forLong()),
        new Schema.Field(GCCOLLECTORS, CompleteDataType.forList(CompleteDataType.forTuple(SystemInfoSchemaHelper.GC_SCHEMA))),
    };

    /**
     * SCHEMA must be assigned before the index constants below, which read it during the same
     * static initialization.
     */
    public static Schema SCHEMA = new Schema(null, FIELDS);

    public static final int IDX_FIELD_TIME = SCHEMA.getFieldIndex(TIME);
    public static final int IDX_FIELD_CLIENTCOUNT = SCHEMA.getFieldIndex(CLIENTCOUNT);
    public static final int IDX_FIELD_DEQUEUECLIENTCOUNT = SCHEMA.getFieldIndex(DEQUEUECLIENTCOUNT);
    public static final int IDX_FIELD_FREEMEMORY = SCHEMA.getFieldIndex(FREEMEMORY);
    public static final int IDX_FIELD_MAXMEMORY = SCHEMA.getFieldIndex(MAXMEMORY);
    public static final int IDX_FIELD_TIMERUNNING = SCHEMA.getFieldIndex(TIMERUNNING);
    public static final int IDX_FIELD_TOTALMEMORY = SCHEMA.getFieldIndex(TOTALMEMORY);
    public static final int IDX_FIELD_TOTALNUMBERTHREADS = SCHEMA.getFieldIndex(TOTALNUMBERTHREADS);
    public static final int IDX_FIELD_USEDMEMORY = SCHEMA.getFieldIndex(USEDMEMORY);
    public static final int IDX_GCCOLLECTORS =  SCHEMA.getFieldIndex(GCCOLLECTORS);

    /**
     * Returns an empty tuple of the static SCHEMA; createSystemTuple instead builds from a
     * caller-supplied schema.
     */
    public static Tuple createTuple ()
    {
        return SCHEMA.createTuple();
    }

    /**
     * 
     * @param runtimeSchema - to handle the multiple returned schema types 
     */
    public static Tuple createSystemTuple (Schema runtimeSchema, Timestamp ts, SystemInfo sy ) throws TupleException
    {
        // The indexes come from SCHEMA, not runtimeSchema, so runtimeSchema must place these
        // fields at the same positions or the setters write the wrong fields.
        Tuple tuple = runtimeSchema.createTuple();
        tuple.setTimestamp(IDX_FIELD_TIME, ts);
        tuple.setInt( IDX_FIELD_CLIENTCOUNT, sy.getClientCount());
        tuple.setInt( IDX_FIELD_DEQUEUECLIENTCOUNT, sy.getDequeueClientCount());
        tuple.setLong( IDX_FIELD_FREEMEMORY, sy.getFreeMemory());
        tuple.setLong( IDX_FIELD_MAXMEMORY, sy.getMaxMemory());
        tuple.setInt( IDX_FIELD_TIMERUNNING, sy.getTimeRunning());
        tuple.setLong( IDX_FIELD_TOTALMEMORY, sy.getTotalMemory());
        tuple.setInt( IDX_FIELD_TOTALNUMBERTHREADS, sy.getTotalNumberThreads());
        tuple.setLong( IDX_FIELD_USEDMEMORY, sy.getUsedMemory());

        //Adding GC information
        Method cm = getGCInfoMethod();
        // With no accessor the gcCollectors field is never set and the tuple carries only the
        // scalar statistics.
        if (null != cm)
        {
            try 
            {
                // Each element of the returned collection is a nested GC info object; its name,
                // count and time are read through the cached getters and copied into a fresh
                // GC_SCHEMA tuple.
                Collection<Object> gcs = (Collection<Object>) cm.invoke(sy);
                ArrayList<Tuple> gcList = new ArrayList<Tuple>();
                for (Object myGCInfo : gcs)
                {
                    Tuple subT = GC_SCHEMA.createTuple();
                    String name = (String) GCInfoGetNameMethod.invoke(myGCInfo);
                    subT.setString(IDX_GCNAME, name);

                    // invoke boxes a primitive long return into a Long, which this cast unboxes.
                    long count = (Long) GCInfoGetCountMethod.invoke(myGCInfo);
                    subT.setLong(IDX_GCCOUNT, count);

                    long timeMS = (Long) GCInfoGetTimeMethod.invoke(myGCInfo);
                    subT.setLong(IDX_GCTIMEMS, timeMS);

                    gcList.add(subT);
                }
                // The list is stored only after every collector converted, so a failure partway
                // through leaves the field unset rather than partly filled.
                tuple.setList(IDX_GCCOLLECTORS, gcList);
            } 
            catch (Exception e) 
            {
                // A failing reflective call or cast is logged at debug level and the tuple is
                // still returned with its scalar fields set.
                Msg.debug(e);
                return tuple;
            }

        }


        return tuple;
    }
}
