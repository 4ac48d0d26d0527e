/*
 * Pairs an input stream reference with an alias so the pair works as a value key, equal only when
 * both the reference and the alias are equal.
 */
package com.melnodor.sb.pattern;

/**
 * An input stream reference paired with an alias.
 */
public class AliasedInputStreamRef {
    private InputStreamRef streamRef;
    private String alias;

    public AliasedInputStreamRef(InputStreamRef streamRef, String alias) {
        this.streamRef = streamRef;
        this.alias = alias;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AliasedInputStreamRef))
            return false;
        AliasedInputStreamRef oo = (AliasedInputStreamRef) o;
        return streamRef.equals(oo.streamRef) && alias.equals(oo.alias);
    }

    @Override
    public int hashCode() { return streamRef.hashCode() * 17 + alias.hashCode(); }
}
