package com.melnodor.sb.adapter.activfeed;

/** Interface exposes some key Activ-record fields in the format
 * most useful for propogating out as StreamBase values.
 *
 */

public interface ExtractSpecialFields {


        /**
         * Pick out a special Activ field and return it as a string.
         * @return the field value as a string
         */
         String getTagString1();

        /**
         * Pick out a special Activ field and return it as an integer.
         * @return the integer value
         */
         int getTagInt1() ;

}
