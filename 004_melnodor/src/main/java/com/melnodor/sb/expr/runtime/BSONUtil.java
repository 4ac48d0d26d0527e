package com.melnodor.sb.expr.runtime;

public class BSONUtil {}
