package com.melnodor.sb.qt.gen;

public class QueryPlanner { }
