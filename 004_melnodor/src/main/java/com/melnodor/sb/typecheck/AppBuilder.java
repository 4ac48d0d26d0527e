package com.melnodor.sb.typecheck;

public class AppBuilder {
    public static class MapBuilder {}
    public static class UpdateInsertBuilder {}
}
