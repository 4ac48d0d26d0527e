package com.melnodor.sb.expr.op;

public class CAggAndOrOp {}
