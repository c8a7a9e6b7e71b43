/*
 * Time ranges with integer codes 1 to 3, and no reverse lookup.
 */
package com.dorrevik.ng.types;

public enum TimeRange {
    TODAY(1), FUTURE(2), PASS(3);
    private int type;

    private TimeRange(int type) {
        this.type = type;
    }

    public final int getValue() {
        return type;
    }

}
