/*
 * Represents a record type with no fields on top of DataClassBase. Any two instances compare as
 * equal, the hash is 0, the field count is 0 and the schema is the empty schema. clear and
 * assignThis reset or copy nothing and only call changed(). All instances share one static
 * UtilClasses object.
 */
package com.melnodor.cache;

import com.melnodor.sb.Schema;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.dataclass.activevoice.IDataClassBase;
import com.melnodor.sb.dataclass.activevoice.UtilClasses;

public class SharedDataClass_59ADB24EF3CDBE0297F05B395827453F extends DataClassBase
{
    private static final long serialVersionUID = 414616400930602961L;

    /**
     * Constructs a SharedDataClass_59ADB24EF3CDBE0297F05B395827453F
     **/
    public SharedDataClass_59ADB24EF3CDBE0297F05B395827453F(String path, String partition)
    {
        super(path, partition);
        
    }
    public SharedDataClass_59ADB24EF3CDBE0297F05B395827453F()
    {
        super("","");
        
    }

    public String getClassKey()
    {
        // Returns the same 32-character hex string that appears in the class name.
        return "59ADB24EF3CDBE0297F05B395827453F";
    }

    public final int compareTo(Object other)
    {
        if (this == other)
            return 0;

        // The cast throws ClassCastException when other is a different type, so comparing across
        // types fails instead of returning 0.
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F dc = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)other;
        
        return 0;
    }
    
    public void clear(){
        changed();
    }
    
    public int hashCodeImpl()
    {
        return 0;
    }


    public Schema getSanitizedSchema(){
        return Schema.EMPTY_SCHEMA;
    }

    public String getFieldTypesHash(){
        return "D41D8CD98F00B204E9800998ECF8427E";
    }

    public void assignThis(IDataClassBase other)
    {
        // The cast rejects other types with ClassCastException before changed() runs.
        SharedDataClass_59ADB24EF3CDBE0297F05B395827453F od = (SharedDataClass_59ADB24EF3CDBE0297F05B395827453F)other;
        
        changed();
    }
    
    public UtilClasses getUtilClasses()
    {
        return utilClasses;
    }

    public int getFieldCount()
    {
        return 0;
    }


    public boolean combinedUtils()
    {
        return true;
    }

    /**
     * Created once when the class loads and returned by getUtilClasses for every instance.
     */
    public final static UtilClasses utilClasses = 
             new UtilClasses();
}
