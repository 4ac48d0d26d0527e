/*
 * Receives console text from a TERR instance, with a flag marking error output.
 */
package com.melnodor.sb.operator.terr;

public interface ITerrConsoleOperator {

    public abstract void outputConsole(String consoleOutput, boolean isError, TerrInstance instance);
}
