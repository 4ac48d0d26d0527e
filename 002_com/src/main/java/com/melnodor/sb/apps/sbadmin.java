/*
 * Runs the admin client: init parses the arguments, execute runs only when init returns true, and
 * close runs in finally either way. Any failure, even one from close alone, is printed after the
 * program name and sets exit status 1.
 */
package com.melnodor.sb.apps;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;

public class sbadmin {
	/**
	 * Utility program for carrying out administrative tasks on a StreamBase
	 * server.
	 * 
	 */
	public static void main(String[] args) {
		String progname = "jsbadmin"; //$NON-NLS-1$
		final SBAdminClient sbAdmin = new SBAdminClient(progname);

		int exitstatus = 0;
		try {
			if (sbAdmin.init(args)) {
				sbAdmin.execute();
			}
		} catch (StreamBaseException t) {
			// When the exception carries the server URI, it goes between the name and the message,
			// as in "jsbadmin: <uri>: <message>".
			final String uri = t.getParam("streambase.uri"); //$NON-NLS-1$
			final String progMsg;
			if (uri == null) {
				progMsg = ""; //$NON-NLS-1$
			} else {
				progMsg = ": " + uri; //$NON-NLS-1$
			}
			System.out.println(progname + progMsg + ": "
					+ ErrorFormatter.format(t));
			Msg.debug(t);
			exitstatus = 1;
		} catch (Throwable t) {
			System.out.println(progname + ": " + ErrorFormatter.format(t));
			Msg.debug(t);
			exitstatus = 1;
		} finally {
			try {
				sbAdmin.close();
			} catch (StreamBaseException t) {
				System.out.println(progname + ": " + ErrorFormatter.format(t));
				Msg.debug(t);
				exitstatus = 1;
			}
		}
		System.exit(exitstatus);
	}
}
