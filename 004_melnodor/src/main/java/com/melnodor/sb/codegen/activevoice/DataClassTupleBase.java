package com.melnodor.sb.codegen.activevoice;

public abstract class DataClassTupleBase extends com.melnodor.sb.Tuple { }
