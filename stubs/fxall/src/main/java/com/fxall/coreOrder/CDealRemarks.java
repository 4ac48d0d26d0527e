// Stand-in for the FXall TCPI API's CDealRemarks: the remarks of a deal
package com.fxall.coreOrder;

import java.util.Enumeration;
import java.util.Vector;

public class CDealRemarks {
    private final Vector<String> lines = new Vector<String>();
    private boolean backwardsCompatible;
    private Integer num;

    public Integer Num() {
        return num;
    }

    public void Num(Integer value) {
        num = value;
    }

    public boolean isBackwardsCompatible() {
        return backwardsCompatible;
    }

    public void setBackwardsCompatible(boolean value) {
        backwardsCompatible = value;
    }

    public void AddDealRemarkLine(String line) {
        lines.add(line);
    }

    public Enumeration<?> DealRemarkLines() {
        return lines.elements();
    }
}
