// Stand-in for the RFA Java client: a dictionary file or message that cannot be read.
package com.reuters.rfa.dictionary;

public class DictionaryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DictionaryException(String message) {
        super(message);
    }
}
