/*
 * Fixed set of four system type constants, each carrying a display name and an ordinal. Equality
 * and ordering compare only ordinals, and the private constructor keeps other values from being
 * created.
 */
package com.teltavel.sdk.framework;

/**
SystemType Type Safe Enum. Holds the pre-defined System Type for any given
feature.
*/

public class SystemType {
    private final String name;
    private static int nextOrdinal = 0;
    /**
     * Taken from the static counter at creation, so declaration order gives SLM 0, TCS 1, HCS 2
     * and ETS 3.
     */
    private final int ordinal = nextOrdinal++;
    
    private SystemType(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    /**
     * Casts without a check, so a non-SystemType argument throws ClassCastException; equals guards
     * with instanceof first.
     */
    public int compareTo(Object o) {
        return ordinal - ((SystemType)o).ordinal;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SystemType)) {
            return false;
        }
        if (this.compareTo(o) == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public int getOrdinal() {
        return ordinal;
    }
    
    
    public static final SystemType SLM = new SystemType("SLM");
    
    public static final SystemType TCS = new SystemType("TCS");
    
    public static final SystemType HCS = new SystemType("HCS");
    
    public static final SystemType ETS = new SystemType("ETS");
    
}
