package com.melnodor.sb.pattern;

public interface TemplateParseContext {}
