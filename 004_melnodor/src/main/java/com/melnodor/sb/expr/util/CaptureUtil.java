package com.melnodor.sb.expr.util;

public class CaptureUtil {}
