package com.melnodor.sb.expr.op;

public @interface CompilerProperty {}
