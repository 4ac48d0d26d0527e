// Stand-in for the RFA Java client: a container whose entries can be iterated.
package com.reuters.rfa.omm;

import java.util.Iterator;

public interface OMMIterable {
    Iterator<?> iterator();
}
