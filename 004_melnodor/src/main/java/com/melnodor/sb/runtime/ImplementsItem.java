package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

/**
 * Records that a module implements an interface module.
 */
public class ImplementsItem extends ItemImpl {
    private final App interfaceApp;

    /**
     * @param name the interface's module name, as the implementing module gives it
     */
    public ImplementsItem(App ownerApp, App interfaceApp, LocatedString name) {
        super(ownerApp, name, null);
        this.interfaceApp = interfaceApp;
    }

    public App getInterfaceApp() {
        return interfaceApp;
    }

    /** The interface's module name, where the implementing module gives it. */
    public LocatedString getFileName() {
        return getLocatedName();
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitImplements(this, visitContext);
    }

    @Override
    public String describeType() {
        return "interface";
    }
}
