/*
 * Adds children to a change element, exposing whether any exist and the list that holds them.
 */
package com.melnodor.sb.ir.diff;

import java.util.List;

public interface IChangeContainer<T> extends IChangeElement<T> {
    public boolean hasChildren();

    public List<IChangeElement<?>> getChildren();
}
