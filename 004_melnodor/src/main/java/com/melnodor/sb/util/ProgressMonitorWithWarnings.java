package com.melnodor.sb.util;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.util.Warning.WarningKind;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;

/**
 * A wrapper around an Eclipse ProgressMonitor, plus a list in which you can add warnings
 * as you work.
 */
public class ProgressMonitorWithWarnings extends ProgressMonitorWrapper {

    /**
     * Empty by default, so no kind is suppressed.
     */
    private EnumSet<WarningKind> suppressingTheseWarnings= EnumSet.noneOf(WarningKind.class);
    public ProgressMonitorWithWarnings suppressWarnings(EnumSet<WarningKind> which) {
        // Replaces the set rather than adding to it. The set is stored, not copied, so later
        // changes to it take effect. Returns this so calls can be chained.
        this.suppressingTheseWarnings= which;
        return this;
    }
    
    
	private List<Warning> warnings= new ArrayList<Warning>();
	/**
	 * Returns the live list, so callers see later additions and can change it.
	 */
	public List<Warning> getWarnings() { return warnings; }

	public ProgressMonitorWithWarnings(IProgressMonitor monitor) {
        super(monitor);
    }
    
    /**
     * Add a warning to this monitor's list, unless warnings of its kind are suppressed.
     * @param kind
     * @param loc
     * @param s
     */
    public void addWarning(final WarningKind kind, final Location loc, final String s) {
        if (!this.suppressingTheseWarnings.contains(kind)) {
            this.warnings.add(new Warning(kind, loc, s));
        }
    }
    
    
    /**
     * The returned monitor reports progress to monitor, but its warnings land in this one's list.
     */
    public ProgressMonitorWithWarnings wrap(IProgressMonitor monitor) {
        return(new SubCompilerMonitor2(this, monitor));
    }

    /**
     * A SubCompilerMonitor passes progress monitoring to the wrapped monitor, and
     * sends warnings directly to the parent monitor.
     */
    private static class SubCompilerMonitor2 extends ProgressMonitorWithWarnings {
        private final ProgressMonitorWithWarnings parent;

        public SubCompilerMonitor2(ProgressMonitorWithWarnings parent, IProgressMonitor monitor) {
            super(monitor);
            this.parent = parent;
        }

        @Override
        public void addWarning(final WarningKind kind, final Location loc, final String s) {
            // Forwarding means the parent's suppression set decides. Calling suppressWarnings on
            // the sub-monitor has no effect on what is kept.
            this.parent.addWarning(kind, loc, s);
        }

        @Override
        public List<Warning> getWarnings() {
            // All sub-monitors of one parent share a single warnings list.
            return this.parent.getWarnings();
        }
    }
    
    public static ProgressMonitorWithWarnings nullMonitor() {
        return (new ProgressMonitorWithWarnings(new NullProgressMonitor()));
    }

    /**
     * Many things that accept a monitor don't work right if you pass null, so you
     * should give them something.
     * This is a convenient way to pass in a throwaway ProgressMonitorWithWarnings when you don't care.
     * 
     * @return a new ProgressMonitorWithWarnings wrapping a NullProgressMonitor
     */
    public static ProgressMonitorWithWarnings nullMonitorButWantsOne() {
        // Identical to nullMonitor: a new, independent instance each call.
        return (nullMonitor());
    }

    /**
     * Collect warnings from the specified app and add them to this 
     * monitor's collection of warnings.
     * 
     * @param app  the app whose warnings should be collected and added to the warnings that 
     *  this monitor has collected so far
     */
    public void collectWarnings(final App app) {
        collectWarnings(app, null);
    }

    /**
     * Collect warnings from the specified app and add them to this 
     * monitor's collection of warnings.
     * 
     * @param app  the app whose warnings should be collected and added to the warnings that 
     *  this monitor has collected so far
     * @param suppressedWarnings  the set of warnings to suppress when adding warnings to this monitor
     */
    public void collectWarnings(final App app, final EnumSet<WarningKind> suppressedWarnings) {
        final List<Warning> appWarnings= app.getWarnings();
        for (final Warning warning : appWarnings) {
            // A null set means no extra filter. This monitor's own suppression set still applies
            // inside addWarning.
            if ((suppressedWarnings != null) && suppressedWarnings.contains(warning.getKind())) {
                continue;
            }
            addWarning(warning.getKind(), warning.getLocation(), warning.getMessage());
        }
    }

}
