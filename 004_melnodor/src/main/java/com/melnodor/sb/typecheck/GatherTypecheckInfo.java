package com.melnodor.sb.typecheck;

public class GatherTypecheckInfo {}
