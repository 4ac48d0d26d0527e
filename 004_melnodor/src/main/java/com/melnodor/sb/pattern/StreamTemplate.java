package com.melnodor.sb.pattern;

public class StreamTemplate {}
