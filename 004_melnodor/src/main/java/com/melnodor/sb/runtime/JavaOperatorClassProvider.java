/*
 * Loads an Operator subclass by name, throwing ClassNotFoundException when absent.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.operator.Operator;

public interface JavaOperatorClassProvider {
    
    public Class<? extends Operator> loadJavaOperatorClass(String className) 
        throws ClassNotFoundException; 
}
