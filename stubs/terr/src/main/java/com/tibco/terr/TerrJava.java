// Stand-in for the TERR Java API's TerrJava: the console handlers an engine writes its output to and reads input from.
package com.tibco.terr;

public class TerrJava {
	public interface OutputHandler {
		/**
		 * @param data output of the engine
		 * @param prompted true when the output is a prompt for input
		 */
		void write(String data, boolean prompted);
	}

	public interface InputHandler {
		/** @return the next line of console input */
		String readLine();
	}
}
