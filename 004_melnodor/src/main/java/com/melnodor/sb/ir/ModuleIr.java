/*
 * Represents a named module that holds a pointer to its application object. The name is a required
 * XML attribute, and the pointer is listed after the named base's children.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

@ElementDescriptor(name = "module")
public class ModuleIr extends NamedIrObj {
    
    private static final Desc<String> NAME =
        new Desc<String>( "name").xmlAttr().required("Name.Required.Error");

    private final ObjPtrIr<AppIr> app;
    
    public ModuleIr(LocatedItem location) {
        super(location, NAME);
        // The pointer is created with "application" as its name and AppIr as its target type, and
        // getApp returns its current target through get().
        app = ObjPtrIr.create(location, AppIr.class, "application");
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), 
                                 app); 
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptModule(this);
    }

    public ObjPtrIr<AppIr> app() {return app; } 
    
    public AppIr getApp() { return app.get(); }
}
