/*
 * Combines module resolution and operator resource resolution into one interface type.
 */
package com.melnodor.sb.runtime;

public interface ModuleAndOperatorResourceResolver extends ModuleResolver, OperatorResourceResolver
{

}
