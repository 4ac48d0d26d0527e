// Stand-in for the host platform's lock modes. All transactions run under one lock here, so a
// mode only decides whether an object's state is saved for a rollback (WRITELOCK).
package com.kabira.platform;

public enum LockMode {
	NOLOCK, READLOCK, WRITELOCK
}
