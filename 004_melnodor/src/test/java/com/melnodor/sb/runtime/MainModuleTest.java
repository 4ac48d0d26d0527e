/*
 * Checks that a MainModule instantiated for the system module without a container still returns a
 * non-null operator resource resolver.
 */
package com.melnodor.sb.runtime;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class MainModuleTest {

    @Test
    public void moduleWithoutContainerHasAResourceResolver() throws Exception {
        MainModule m = MainModule.instantiate("system", sb._system_.system.class);
        assertNotNull(m.getOperatorResourceResolver());
    }
}
