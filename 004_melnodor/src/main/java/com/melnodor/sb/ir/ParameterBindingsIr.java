package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The set of parameters for an element.
 * 
 * @see ParameterBindingIr
 */
@ElementDescriptor(name="parameter-bindings")
public class ParameterBindingsIr extends ListIrObjs<ParameterBindingIr> {

	private static final ListDesc<ParameterBindingIr> PARAMETER_BINDINGS = ListDesc.create(ParameterBindingIr.class);

    public ParameterBindingsIr(LocatedItem location) {
        super(PARAMETER_BINDINGS, location);
    }

    @Override
    public <E extends Exception> void visit(IrVisitor<E> visitor) throws E {
        visitor.acceptParameterBindings(this);
    }

    /**
     * Set a parameter for the set of parameters.
     * 
     * @param name
     *            the name of the bound parameter
     * @param value
     *            the value to associate with the named parameter
     */
    public void setParam(String name, String value) {
        // Both strings take this list's location.
        setParam(LocatedString.wrap(name, this), LocatedString.wrap(value, this));
    }
    
	/**
	 * Set a parameter for the set of parameters.
	 * 
	 * @param name
	 *            the name of the bound parameter
	 * @param value
	 *            the value to associate with the named parameter
	 */
	public void setParam(LocatedString name, LocatedString value) {
		// An existing binding with this exact name gets its value replaced and keeps its original
		// name location. Otherwise a new binding is appended.
		ParameterBindingIr binding = getParam(LocatedString.unwrap(name));
		if (binding == null) {
			binding = new ParameterBindingIr(getLocation());
			binding.name().set((Loc) name);
			add(binding);
		}

		binding.value().set((Loc) value);
	}

    /**
     * Gets the named parameter binding.
     * 
     * @param name
     *            the name of the parameter for which the value should be fetched
     * @return the <code>ParameterBindingIr</code> associated with the named parameter
     */
    public ParameterBindingIr getParam(String name) {
        for (ParameterBindingIr binding : this) {
            // Case-sensitive. A null name argument throws NullPointerException here, and bindings
            // with no name never match.
            if (name.equals(binding.name().get())) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Generate a map of the parameter names to values.
     * 
     * @return the map of parameter names to values.
     */
    public Map<LocatedString, LocatedString> toMapLocated() {
        LinkedHashMap<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
        for (ParameterBindingIr binding : this) {
            // With duplicate names, the later binding's value wins. The key stays in the first
            // binding's position.
            ret.put(binding.name().getLocated(), binding.value().getLocated());
        }
        return ret;
    }

    /**
     * Generate a map of the parameter names to values.
     * 
     * @return the map of parameter names to values.
     */
    public Map<String, String> toMap() {
        LinkedHashMap<String, String> ret = new LinkedHashMap<String, String>();
        for (ParameterBindingIr binding : this) {
            ret.put(binding.name().get(), binding.value().get());
        }
        return ret;
    }

    /**
     * Generate a set of runtime params associated with the Ir param bindings
     * 
     * @return the set of parameters
     */
    public Params toParams() {
    	Params ret = new Params(getLocation());
		for (ParameterBindingIr paramBinding : this) {
			LocatedString val = paramBinding.value().getLocated();
			// A binding with no value becomes "" at the value's location, so every binding reaches
			// the runtime params.
			if (val == null) {
				val = new LocatedString("", paramBinding.value().getLocation());
			}
			ret.addParam(paramBinding.name().getLocated(), val);
		}

	    return ret;
	}
}
