package com.melnodor.sb.runtime;

import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A piece of work run on a module's own thread, with the module's lock held.
 */
public interface ModuleRunnable {
    void run() throws EvalException;
}
