// Stand-in for the FXall TCPI API's CFXSettlementDetails: the settlement instructions of a requirement
package com.fxall.coreOrder;

import com.fxall.constants.SettlementType;

import java.util.Enumeration;
import java.util.Vector;

public class CFXSettlementDetails {
    private final Vector<String> lines = new Vector<String>();
    private SettlementType type = SettlementType.STANDARD;
    private Integer num;

    public SettlementType Type() {
        return type;
    }

    public void Type(SettlementType value) {
        type = value;
    }

    public Integer Num() {
        return num;
    }

    public void Num(Integer value) {
        num = value;
    }

    public void AddLine(String line) {
        lines.add(line);
    }

    public Enumeration<?> Lines() {
        return lines.elements();
    }
}
