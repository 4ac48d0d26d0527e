// Stand-in for the host platform's FieldDescriptor: one field (name and JVM type signature) of a
// dynamic type.
package com.kabira.platform.typedescriptor;

public class FieldDescriptor {
	private final String name;
	private final String signature;

	public FieldDescriptor(String name, String signature) {
		this.name = name;
		this.signature = signature;
	}

	public String getName() {
		return name;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return name + " " + signature;
	}
}
