package com.brivitra.patientengagement.core.model;

/**
 * A range of list positions: a start index and a length.
 */
public class PEIndexRange {

    private final int start;
    private final int length;

    public PEIndexRange(int start, int length) {
        this.start = start;
        this.length = length;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    /**
     * @return the index after the last index of the range
     */
    public int getEnd() {
        return start + length;
    }
}
