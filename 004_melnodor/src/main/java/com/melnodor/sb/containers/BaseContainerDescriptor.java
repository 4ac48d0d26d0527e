package com.melnodor.sb.containers;

public abstract class BaseContainerDescriptor extends ContainerDescriptor { protected BaseContainerDescriptor(String a, String b, com.melnodor.sb.util.LocatedItem l) throws ContainerException { super(a,b,l);} }
