/*
 * Holds the parameters of a Java operator: a required class name, a start:state flag, a storage
 * method, and a name/value map called "remainder" that keeps every other parameter as strings.
 * Readers look up indexed names built by XmlVisitorIr.idxName and stop at the first gap, while
 * writers store entries as base + "." + index. Pairs of indexed names and values can be read back
 * either as a list of entries or as a NamedValueMapIr.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.metadata.AttrBool;
import com.melnodor.sb.ir.metadata.AttrEnum;
import com.melnodor.sb.ir.metadata.AttrStorageMethod;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.ir.visitor.XmlVisitorIr;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class JavaParamsIr extends BaseOpParamsIr implements IStorageMethodParamOwner {

    public static final String TYPE = "java";

    private static final Desc<String> JAVA_CLASS = new Desc<String> ("javaclass").required();
    private static final Desc<Boolean> START_WITH_APP = new Desc<Boolean> ("start:state", true);

    /**
     * Map named "remainder" whose visit dispatches to acceptJavaInstanceParams.
     */
    public static class InstanceParams extends NamedValueMapIr {
        public InstanceParams(LocatedItem location) {
            super(location, "remainder");
        }

        @Override
        public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
            visitor.acceptJavaInstanceParams(this);
        }
    }

    public static JavaParamsIr createNew(LocatedItem location) {
        return new JavaParamsIr(location);
    }

    public static JavaParamsIr createEmpty(LocatedItem location) {
        return new JavaParamsIr(location);
    }

    private final AttrString javaClass;
    private final AttrBool startWithApp;
    private final InstanceParams instanceParams;
    private final AttrStorageMethod storageMethod;

    public JavaParamsIr(LocatedItem location) {
        super(location);
        startWithApp = new AttrBool(START_WITH_APP, location);
        javaClass = new AttrString(JAVA_CLASS, location);
        instanceParams = new InstanceParams(location);
        storageMethod = new AttrStorageMethod(location);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptJavaParams(this);
    }

    @Override
    protected List<? extends IrObj> getOperatorParams() {
        return children(startWithApp, javaClass, storageMethod, instanceParams, clusterAware());
    }

    public AttrString javaClass() {
        return javaClass;
    }

    public AttrBool startWithApp() {
        return startWithApp;
    }

    /**
     * Returns the same object as getAttrStorageMethod, typed as AttrEnum<StorageMethod>.
     */
    public AttrEnum<StorageMethod> storageMethod() {
        return storageMethod;
    }

    public InstanceParams remainder() {
        return instanceParams;
    }

    /**
     * At index 0, a value stored under the bare base name stands in when the indexed name is
     * absent. From index 1 on, the first missing name ends the list. With the bare name and index
     * 1 set, it returns those two values; with only index 1 set, just that one; with nothing set,
     * an empty list.
     */
    public List<String> getVectorParam(String base) {
        List<String> ret = new ArrayList<String>();
        for (int i = 0 ;; ++i) {
            String val = getParam(XmlVisitorIr.idxName(base, i));
            if (val != null) {
                ret.add(val);
                continue;
            }
            if (i == 0)
                val = getParam(base);
            if (val == null) {
                // a missing first index does not end the list
                if (i != 0)
                    return ret;
                continue;
            }
            ret.add(val);
        }
    }

    public NamedValueMapIr getVectorParam(String nb, String vb) {
        return getVectorParam(nb, vb, false);
    }

    public List<Map.Entry<String, String>> getTwoDimensionalArray(String nb, String vb) {
        List<Map.Entry<String, String>> out = new ArrayList<Map.Entry<String,String>>();
        for (int idx = 0 ;; ++idx) {
            // Stops at the first index with no pair, so a missing value at index 0 gives an empty
            // list even if later indices exist.
            Map.Entry<String,String> pairedParam = getPairedParam(nb, vb, idx, false);
            if( pairedParam == null )
                break;
            out.add(pairedParam);
        }
        return out;
    }

    /**
     * Returns null when index 0 has no value, or when the name is missing after indexByValue has
     * let the value stand in as the name. For index 1 and up, a name with no value yields a pair
     * whose value is null.
     */
    private Map.Entry<String, String> getPairedParam(String nb, String vb, int idx, boolean indexByValue) {
        String name = getParam(XmlVisitorIr.idxName(nb, idx));
        String val = getParam(XmlVisitorIr.idxName(vb, idx));
        if (val == null && idx == 0) {
            return (null);
        }
        if (indexByValue && name == null)
            name = val;
        if (name == null)
            return null;
        else
            return Pair.create(name, val);
    }

    public NamedValueMapIr getVectorParam(String nb, String vb, boolean indexByValue) {
        NamedValueMapIr out = new NamedValueMapIr(Location.NOWHERE, nb);
        // Default uses comma-delimited list
        if (indexByValue) {
            String singleParam = getParam(vb);
            if (singleParam != null) {
                // Splits on commas without trimming, and each piece becomes both key and value, so
                // "a,b" gives a->a and b->b. In this case the indexed pairs are not read.
                String[] list = singleParam.split(",");
                for (int i=0; i<list.length; i++) {
                    String val = list[i];
                    out.put(val, val);
                }
                return out;
            }
        }
        // Reached when indexByValue is false or the bare value name is absent; reads pairs from
        // index 0 until the first gap.
        for (int idx = 0 ;; ++idx) {
            Map.Entry<String,String> pairedParam = getPairedParam(nb, vb, idx, indexByValue);
            if (pairedParam == null)
                break;
            out.put(pairedParam.getKey(), pairedParam.getValue());
        }
        return out;
    }

    public String getParam(String param) {
        // The key is wrapped to match the map's LocatedString keys, and the result is unwrapped
        // back to a String.
        LocatedString value = remainder().get(LocatedString.wrap(param));
        return LocatedString.unwrap(value);
    }

    public void setVectorParam(String baseName, List<String> params) {
        int count = 0;
        for (String param : params) {
            // Writes only indices 0 to size-1; entries already stored under other indices stay in
            // the map.
            setParam(baseName+"."+count, param);
            ++count;
        }
    }

    public void setVectorParam(String nameBaseName, String valueBaseName, Collection<Map.Entry<String, String>> params) {
        int count = 0;
        for (Map.Entry<String, String> param : params) {
            if (param != null && param.getKey() != null) {
                setParam(nameBaseName + "." + count, param.getKey().toString());
                if (param.getValue() != null)
                    setParam(valueBaseName + "." + count, param.getValue().toString());
            }
            // The counter advances for skipped entries too, so indices follow positions in params.
            // For example, [(a,1), null, (c,null)] writes name.0=a, value.0=1 and name.2=c.
            ++count;
        }
    }

    public void setParam(String param, String value) {
        remainder().put(LocatedString.wrap(param), LocatedString.wrap(value));
    }

    @Override
    public AttrStorageMethod getAttrStorageMethod() {
        return storageMethod;
    }
}
