package com.melnodor.sb.qt.memory.shadowing.runtime;

public abstract class LazyIterator { }
