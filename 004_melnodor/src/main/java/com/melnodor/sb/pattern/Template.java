package com.melnodor.sb.pattern;

public abstract class Template {}
