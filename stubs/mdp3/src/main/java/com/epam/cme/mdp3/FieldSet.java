// Stand-in for the CME MDP3 handler's field set: the fields of a message or group entry read by tag (FIX field id).
package com.epam.cme.mdp3;

import com.epam.cme.mdp3.sbe.message.SbeDouble;
import com.epam.cme.mdp3.sbe.message.SbeMonthYear;
import com.epam.cme.mdp3.sbe.message.SbeString;

public interface FieldSet {
    int getSchemaId();

    boolean hasField(int tag);

    boolean isNull(int tag);

    short getUInt8(int tag);

    int getUInt16(int tag);

    long getUInt32(int tag);

    long getUInt64(int tag);

    byte getInt8(int tag);

    short getInt16(int tag);

    int getInt32(int tag);

    long getInt64(int tag);

    char getChar(int tag);

    boolean getDouble(int tag, SbeDouble value);

    boolean getString(int tag, SbeString value);

    boolean getMonthYear(int tag, SbeMonthYear value);

    boolean getGroup(int tag, MdpGroup group);
}
