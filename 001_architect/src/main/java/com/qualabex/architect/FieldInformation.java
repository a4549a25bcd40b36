package com.qualabex.architect;

/**
 * Describes an input or output field of a simple step: its name, data type and length.
 */
public class FieldInformation {

    /**
     * The name of the field.
     */
    private String mName = null;

    /**
     * The data type of the field.
     */
    private DataType mType = null;

    /**
     * The max size (for strings) or precision before the decimal point (for reals).
     */
    private int mLength = 0;

    public FieldInformation(String name, DataType type, int length) {
        mName = name;
        mType = type;
        mLength = length;
    }

    public String getName() {
        return mName;
    }

    public DataType getType() {
        return mType;
    }

    public int getLength() {
        return mLength;
    }
}
