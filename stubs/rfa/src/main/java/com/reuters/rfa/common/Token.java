// Stand-in for the RFA Java client: a provider's reference to one request stream of a client session.
package com.reuters.rfa.common;

public interface Token {
}
