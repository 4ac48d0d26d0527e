// Stand-in for the host platform's delete trigger: ManagedObject.delete calls uponDelete on an
// object that implements it before the object is removed.
package com.kabira.platform;

public interface DeleteTrigger {
	void uponDelete();
}
