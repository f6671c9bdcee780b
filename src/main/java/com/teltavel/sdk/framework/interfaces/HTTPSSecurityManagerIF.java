package com.teltavel.sdk.framework.interfaces;

/**
 * Credentials for HTTPS requests: a division number, plus user and proxy user names and passwords.
 * setModified and isModified redeclare the SecurityManagerIF methods with the same signatures.
 * Each setter replaces a value that may have come from the configuration file.
 */
public interface HTTPSSecurityManagerIF extends SecurityManagerIF {
    /**
     * Sets the modified attribute to a specified value.
     *
     * @param modFlag
     *        a <code>boolean</code>
     */
    @Override
    void setModified(boolean modFlag);

    /**
     * Retrieves the current value of the modified attribute.
     *
     * @return a <code>boolean</code>
     */
    @Override
    boolean isModified();

    /**
     * Returns the division number used in Request messages.
     * <p>This could be divisionNumber, originationCode, etc.
     *
     * @return A String
     */
    String getDivisionNumber();

    /**
     * Sets the division number, as defined by configuration settings or dynamic requests.
     * This could be divisionNumber, originationCode, etc.
     *
     * @param dn
     *        A String division number.
     */
    void setDivisionNumber(String dn);

    /**
     * Returns the user name of the settlement server's User.
     *
     * @return A String containing the user name.
     */
    String getUserName();

    /**
     * Sets the user name, either from the configuration file, or by user call.
     *
     * @param un
     *        A String containing the user name.
     */
    void setUserName(String un);

    /**
     * Returns the user password of the settlement server's User.
     *
     * @return A String containing the password.
     */
    String getUserPassword();

    /**
     * Sets the user password, either from the configuration file, or by user call.
     *
     * @param up
     *        A String containing the password.
     */
    void setUserPassword(String up);

    /**
     * Returns the proxy user name of the settlement server's User.
     *
     * @return A String containing the proxy user name.
     */
    String getProxyUserName();

    /**
     * Sets the proxy user name, either from the configuration file, or by user call.
     *
     * @param un
     *        A String containing the proxy user name.
     */
    void setProxyUserName(String un);

    /**
     * getProxyPassword
     *
     * @return a string <code>String</code>
     */
    String getProxyPassword();

    /**
     * setProxyPassword
     *
     * @param px <code>String</code>
     */
    void setProxyPassword(String px);
}
