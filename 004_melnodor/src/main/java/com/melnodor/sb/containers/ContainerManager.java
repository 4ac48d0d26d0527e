package com.melnodor.sb.containers;

public class ContainerManager { public interface Task {} public interface ConnectionPredicate {} }
