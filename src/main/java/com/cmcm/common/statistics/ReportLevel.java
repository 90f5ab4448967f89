/*
 * NONE blocks every record, ACTIVE blocks plain and device events, and ALL sends everything.
 */
package com.cmcm.common.statistics;

public enum ReportLevel {
    NONE(0),
    ACTIVE(1),
    ALL(2);
    
    private int intValue;

    ReportLevel(int value) {
        this.intValue = value;
    }

    public int Value() {
        return this.intValue;
    }
}
