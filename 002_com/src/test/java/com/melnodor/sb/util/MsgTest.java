package com.melnodor.sb.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Message formatting, used for every diagnostic and for generated StreamSQL source.
 */
public class MsgTest {

    @Test
    public void formatsLikeMessageFormat() {
        assertEquals("Can't find op1 in 'm'", Msg.format("Can''t find {0} in ''{1}''", "op1", "m"));
        // source code gets numbers as plain digits, whatever the locale
        assertEquals("seconds(12345.5) + 1000000", Msg.formatSourceCode("seconds({0}) + {1}", 12345.5, 1000000));
    }
}
