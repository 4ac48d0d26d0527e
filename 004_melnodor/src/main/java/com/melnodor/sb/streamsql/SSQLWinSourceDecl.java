/*
 * Pairs a stream with the windows created over it and reports one source location for both. The
 * three constructors set the window list in different ways: one window built from a name node, a
 * caller's list kept as given, or null.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.runtime.App;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SSQLWinSourceDecl implements LocatedItem {
	public final SSQLStream stream;
	private final List<SSQLCreateWindow> windowCreations;

	public SSQLWinSourceDecl(SSQLStream stream, App app, AST windowName)
			throws SSQLException {
		this.stream = stream;
		windowCreations = new ArrayList<SSQLCreateWindow>();
		windowCreations.add(new SSQLCreateWindow(app, LocUtil.wrap(windowName)));
	}

	public SSQLWinSourceDecl(SSQLStream stream,
			List<SSQLCreateWindow> windowCreations) {
		this.stream = stream;
		this.windowCreations = windowCreations;
	}

	/**
	 * Leaves the window list null, so getWindows returns null for this form and callers have to
	 * check for it.
	 */
	public SSQLWinSourceDecl(SSQLStream stream, App app)
			throws SSQLException {
		this.stream = stream;
		windowCreations = null;
	}
	
	@Override
	public Location getLocation() {
		// Window locations come first in the array, with the stream's own location placed after
		// them.
		return Util.coalesce(new Location[] {Location.superSet(windowCreations), stream.getLocation()});
	}
	
	public List<SSQLCreateWindow> getWindows() {
		return windowCreations;
	}
}
