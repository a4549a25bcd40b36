package com.qualabex.architect;

/***

 * Used to communicate back with the Job Engine about information, status and error messages.
 */
public interface PlugEngine {

    /**
     * Stores a value in process space on the server executing the job. The value is also stored for the life of the
     * containing job and can be retrieved by this plugin or others.
     *
     * @param key the name of the value
     * @param value the value to store
     * @deprecated Use a method defined in your class if possible.
     */
    @Deprecated
    public void setKeyValue(String key, String value);

    /**
     * Gets a value from process space on the server executing the job. The value must have been previously stored using
     * either this plugin or another plugin in the same job. Values are stored in memory only for the life of the
     * containing job and will no longer be evaluated once the job completes.
     *
     * @param key the name of the value
     * @param defaultValue in case the value doesn't exist this will be returned
     * @return the value previously stored
     * @deprecated Use a method defined in your class if possible.
     */
    @Deprecated
    public String getKeyValue(String key, String defaultValue);

    /**
     * Allows the calling object to produce a message in the log. This can be used to generate informational, warning or
     * error messages.
     *
     * @param severity the importance of the message
     * @param message the message text
     */
    public void logMessage(LogSeverity severity, String message);

    /**
     * Allows the calling object to indicate a fatal, unrecoverable error in the job, causing the job to fail.
     *
     * @param message the message text
     */
    public void fatalError(String message);
}
