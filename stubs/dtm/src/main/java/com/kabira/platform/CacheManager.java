// Stand-in for the host platform's CacheManager: caches of distributed objects kept on this node.
// On a single node every object is local, so a cache holds its classes' objects in full, and
// flushing an object removes it from this node's memory.
package com.kabira.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {
	private static final Map<String, Cache> CACHES = new ConcurrentHashMap<>();

	private CacheManager() {
	}

	public static Cache getOrCreateCache(String name) {
		return CACHES.computeIfAbsent(name, Cache::new);
	}

	/** A named cache: the classes it holds and how much of their objects it keeps. */
	public static final class Cache {
		private final String name;
		private final List<Class<?>> classes = new ArrayList<>();
		private int sizePercent = 100;
		private boolean enabled;

		private Cache(String name) {
			this.name = name;
		}

		public synchronized void addClass(Class<?> type) {
			if (!classes.contains(type)) {
				classes.add(type);
			}
		}

		public synchronized void setSizePercent(int percent) {
			if (percent < 0 || percent > 100) {
				throw new IllegalArgumentException("Cache " + name + " size must be 0 to 100 percent: " + percent);
			}
			sizePercent = percent;
		}

		public synchronized void enable() {
			enabled = true;
		}

		@Override
		public synchronized String toString() {
			return "Cache " + name + " " + classes + " " + sizePercent + "% " + (enabled ? "enabled" : "disabled");
		}
	}

	/** Removes objects from this node's cache. */
	public static final class CacheFlusher {
		private CacheFlusher() {
		}

		public static void flush(Object object) {
			if (SharedMemory.isLive(object)) {
				SharedMemory.remove(object);
			}
		}
	}
}
