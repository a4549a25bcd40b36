package com.qualabex.architect;

/***
 * The level of importance associated with a log message created through the Engine object.
 */
public enum LogSeverity {
    /**
     * This indicates an informational message and maps to the info log level. It is purely for informational purposes and
     * does not indicate any problem whatsoever.
     */
    NOTICE(0),

    /**
     * This indicates a warning message and maps to the warn log level. This is something that a user should know about,
     * but does not represent a failure.
     */
    WARNING(1),

    /**
     * This indicates an error message and maps to the error log level. This does mean there was a problem and that the step
     * was not able to do what was expected.
     */
    ERROR(2);

    /**
     * The integer representation of the log severity.
     */
    private int severityValue = 0;

    /**
     * C'tor initializes the enumeration object.
     * 
     * @param severity the integer value for this object
     */
    private LogSeverity(int severity) {
        // The values 0, 1 and 2 rise with importance. valueOf(int) relies on each value being
        // unique.
        severityValue = severity;
    }

    /***
     * Gets the integer value of the object.
     * 
     * @return the integer value of the object.
     */
    public int getValue() {
        return severityValue;
    }

    /***
     * Used to allow conversion between integer values and an instance of the LogSeverity enum.
     * 
     * @param severity the value to convert into the enum
     * @return a valid instance of the enum
     * @exception IllegalArgumentException when an invalid value is supplied.
     */
    public static LogSeverity valueOf(int severity) {
        // The lookup is by numeric value, not by ordinal or name. The inherited valueOf(String)
        // still looks up by constant name.
        LogSeverity[] severities = LogSeverity.values();
        for (LogSeverity type : severities) {
            if (type.getValue() == severity) {
                return type;
            }
        }
        // Any value outside 0 to 2 ends here. For example, valueOf(3) throws
        // IllegalArgumentException.
        throw new IllegalArgumentException("The specified log severity '" + severity + "' is invalid.");
    }

}
