package com.qualabex.architect;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Used to determine which type of information is stored within a variable.
 */
public enum DataType {

    /**
     * A value of UNKNOWN represents an unknown data value in the system. Will not typically
     * be used by plugins because
     * it is intended to represent an undefined value. This allows conditional code to
     * happen based on the return value of getType().
     */
    UNKNOWN(0, null),

    /**
     * A value of true or false can be stored. The Java representation is {@link java.lang.Boolean Boolean}.
     */
    BOOL(1, Boolean.class),

    /**
     * A whole number with no fractional part can be stored. The Java representation is {@link java.lang.Integer Integer}.
     */
    INTEGER(2, Integer.class),

    /**
     * A number (fractional or whole) can be stored.  The Java representation is {@link java.math.BigDecimal BigDecimal}.
     */
    REAL(3, BigDecimal.class),

    /**
     * A UNICODE string can be stored, regardless of language.  The Java representation is {@link java.lang.String String}.
     */
    STRING(4, String.class),

    /**
     * Stores a date in dateTime format.  The Java representation is {@link java.util.Date Date}.
     */
    DATE(5, Date.class);

    /**
     * The integral type value.
     */
    private int mTypeCode = 0;

    /**
     * The type we are mapped to
     */
    private Class<?> mTypeClass = null;
    
    /**
     * Constructor. Initializes the enum.
     * 
     * @param typeCode
     * @param clazz
     */
    DataType(int typeCode, Class<?> clazz) {
        // The codes 0 to 5 must stay unique, because valueOf(int) returns the first constant whose
        // code matches. UNKNOWN maps to no class, so getClassForType returns null for it.
        mTypeCode = typeCode;
        mTypeClass = clazz;
        
    }

    /**
     * Returns the Class required to support this type of data.
     */
    public Class<?> getClassForType() { return mTypeClass; }
    
    /**
     * Get the integral type code.
     */
    public int getTypeCode() {
        return mTypeCode;
    }

    /**
     * Converts a type code into the matching enum value.
     * 
     * @param typeCode the type value to convert into an enum value.
     * @return the appropriate enum value if valid
     * @throws IllegalArgumentException if typeCode is not valid
     */
    public static DataType valueOf(int typeCode) {
        // This overloads the built-in valueOf(String), which looks up by constant name. This one
        // matches the numeric code instead, not the ordinal.
        DataType[] types = DataType.values();
        for (DataType dataType : types) {
            if (dataType.getTypeCode() == typeCode) {
                return dataType;
            }
        }
        // Any code outside 0 to 5 ends here. For example, valueOf(6) throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("The specified typeCode '" + typeCode + "' is invalid.");
    }
}
