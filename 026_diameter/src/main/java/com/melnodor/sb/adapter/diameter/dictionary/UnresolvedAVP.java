package com.melnodor.sb.adapter.diameter.dictionary;

/**
 * Some AVPs are contained in dictionary AVPs, but not defined yet. 
 * This class is used to temporarily hold info about these AVPs until the
 * full target AVP is contained and properly defined in the dictionary. 
 */
public class UnresolvedAVP {
    private String name;
    private Vendor vendor;
    private Repetition repetition;

    public UnresolvedAVP(String name, Vendor vendor, Repetition repetition) {
        this.name = name;
        this.vendor = vendor;
        this.repetition = repetition;
    }

    public String getName() {
        return name;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public Repetition getRepetition() {
        return repetition;
    }
}
