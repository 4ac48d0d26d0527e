package com.melnodor.sb.operators;

public class DelayGenerator {}
