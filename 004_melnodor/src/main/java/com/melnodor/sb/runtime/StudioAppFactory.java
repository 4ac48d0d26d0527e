/*
 * Builds an App from runnable text, or resolves a module to implement an interface, through the
 * parse contexts passed in. The wrapping variant calls the plain one and turns class-loading and
 * linkage errors, raised while embedded Java classes load, into EmbeddedJavaTypecheckException.
 * Each carries a message for the specific cause and a detail location of either project warnings
 * or application.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.EmbeddedJavaTypecheckException;
import com.melnodor.sb.util.LocatedString;

import org.eclipse.core.runtime.IProgressMonitor;

public class StudioAppFactory {
    /**
     * For use only by StreamBase Studio
     */
    public static final App createApp(RunnableText runnableText, AppParseContext apc, IProgressMonitor pm) throws StreamBaseException {
        return App.create(runnableText, apc, new ModuleParseContext(6), pm);
    }

    /**
     * Take possibly-typechecking errors from app creation and remap them
     * into a StreamBaseException.
     * <p>
     * For use only by StreamBase Studio
     */
    public static final App createAppWithJavaHandling(RunnableText runnableText, AppParseContext apc, IProgressMonitor pm) throws StreamBaseException {
        // Only Error subclasses are caught, so StreamBaseException and runtime exceptions from
        // createApp propagate unchanged.
        try {
            return createApp(runnableText, apc, pm);
            
        } catch (IncompatibleClassChangeError icce) {
            EmbeddedJavaTypecheckException jte = new EmbeddedJavaTypecheckException("Embedded Java class cannot load; class possibly compiled against older API", icce);
            jte.setDetailLocation("project warnings");
            throw jte;
        } catch (UnsupportedClassVersionError ucve) {
            EmbeddedJavaTypecheckException jte = new EmbeddedJavaTypecheckException("Embedded Java class cannot load; running JVM does not support compiled class version", ucve);
            jte.setDetailLocation("project warnings");
            throw jte;
        } catch (NoClassDefFoundError ncdfe) {
            EmbeddedJavaTypecheckException jte;
            // The null check guards indexOf because getMessage may return null. The
            // slash-separated class name is matched so that an error about the adapter base class
            // gets its own wording.
            if (ncdfe.getMessage() != null && ncdfe.getMessage().indexOf("com/melnodor/sb/adapter/Adapter") != -1) {
                jte = new EmbeddedJavaTypecheckException("Embedded Java class cannot be instantiated; class definition not found, adapter built against earlier version of StreamBase", ncdfe);
            } else {
                jte = new EmbeddedJavaTypecheckException("Embedded Java class cannot be instantiated; referenced class definition not found", ncdfe);
            }
            jte.setDetailLocation("application");
            throw jte;
        } catch (Error e) {
            // Any other Error is wrapped only when its message contains this compile-problem text;
            // everything else, including errors with no message, is rethrown as is.
            if (e.getMessage() != null && e.getMessage().indexOf("Unresolved compilation problems") >= 0) {
                EmbeddedJavaTypecheckException jte = new EmbeddedJavaTypecheckException("Embedded Java class cannot be loaded as it has compile errors", e);
                jte.setDetailLocation("application");
                throw jte;
            } else
                throw e;
        }
    }

    /**
     * Resolve the named module for type checking a module that implements it.
     * <p>
     * For use only by StreamBase Studio
     */
    public static final App createAppForInterface(AppParseContext apc, String fqName, IProgressMonitor pm) throws ModuleNotFoundException, StreamBaseException {
        // The FOR_IMPLEMENTS interface mode makes the parse context resolve the named module as
        // something to be implemented.
        return apc.resolveModuleForImplement(LocatedString.wrap(fqName), new ModuleParseContext(ModuleParseContext.InterfaceMode.FOR_IMPLEMENTS, 0), pm);
    }
}
