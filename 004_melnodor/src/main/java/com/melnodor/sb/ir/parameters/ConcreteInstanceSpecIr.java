/*
 * Describes one named instance of a module: a module reference held in an attribute, plus an
 * ordered list of named parameter entries. Parameters come in through setParams, which rebuilds
 * the list from a map. They go out through getParams, which turns the list back into a map.
 * getChildren exposes both parts together with the inherited children.
 */
package com.melnodor.sb.ir.parameters;

import com.melnodor.sb.ir.IrObj;
import com.melnodor.sb.ir.ModuleParameterIr;
import com.melnodor.sb.ir.NamedIrObj;
import com.melnodor.sb.ir.NamedListIr;
import com.melnodor.sb.ir.metadata.AttrString;
import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ElementDescriptor(name="instance")
public class ConcreteInstanceSpecIr extends NamedIrObj {
	/**
	 * The module attribute is described under the name file and flagged with xmlAttr.
	 */
	private static final Desc<String> MODULE = new Desc<String>("file").xmlAttr();
	private static final ListDesc<ModuleParameterIr> PARAMETERS = ListDesc.create(ModuleParameterIr.class);

	// Child IR
	private final AttrString module;
	private final NamedListIr<ModuleParameterIr> moduleParams;


	public ConcreteInstanceSpecIr(final LocatedItem location) {
        super(location);
        module = new AttrString(MODULE, location);
        moduleParams = new NamedListIr<ModuleParameterIr>(PARAMETERS, location);
    }

	/**
	 * The module string is also passed to the first constructor as the location, so every child
	 * attribute starts at the module's location.
	 */
	public ConcreteInstanceSpecIr(final LocatedString name, LocatedString module, Map<LocatedString, LocatedString> params) {
        this (module);
        this.name().set((Loc) name);
        this.module.set((Loc) module);
        // params must not be null, because setParams iterates its entry set.
        setParams(params);
	}

	@Override
    public<T extends Exception> void visit(IrVisitor<T> visitor) throws T {
    	visitor.acceptConcreteInstanceSpec(this);
    }

    @Override
	public List<? extends IrObj> getChildren() {
		return childrenWithSuper(super.getChildren(), module, moduleParams);
    }

    public LocatedString getModule() {
        return module().getLocated();
    }

    public Map<LocatedString, LocatedString> getParams() {
    	// A LinkedHashMap keeps list order; if two entries share a name, the later value wins but
    	// the key keeps its first position.
    	LinkedHashMap<LocatedString, LocatedString> ret = new LinkedHashMap<LocatedString, LocatedString>();
    	for(ModuleParameterIr moduleParam: moduleParams) {
    		ret.put(moduleParam.name().getLocated(), moduleParam.value().getLocated());
    	}
    	return ret;
    }

	@Override
	public Location getLocation() {
		// The location is taken from the module attribute rather than from this object's own
		// location.
		return module().getLocation();
	}

    public void setName(final String name) {
        name().set(name);
    }

    public void setModule(final String module) {
        module().set(module);
    }

    public AttrString module() {
        return module;
    }

    public void setParams(final Map<LocatedString, LocatedString> params) {
    	// Clearing first means the map replaces the existing parameters rather than merging with
    	// them.
    	moduleParams.clear();
    	for(final Map.Entry<LocatedString, LocatedString> entry: params.entrySet()) {
    		// Each new parameter is located at its key.
    		final ModuleParameterIr parameter = new ModuleParameterIr(entry.getKey().getLocation());
    		parameter.name().set(entry.getKey());
    		parameter.value().set(entry.getValue());
    		moduleParams.add(parameter);
    	}
    }
}
