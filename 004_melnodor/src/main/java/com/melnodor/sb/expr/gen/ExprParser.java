package com.melnodor.sb.expr.gen;

public class ExprParser {}
