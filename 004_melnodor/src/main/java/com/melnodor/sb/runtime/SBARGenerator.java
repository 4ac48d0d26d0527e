package com.melnodor.sb.runtime;

public class SBARGenerator { public interface SBAR {} }
