package com.belbelix.caseopener.model;

/**
 * The answer of the country lookup by IP address.
 */
public class IPLocale {
    public String country;
    /**
     * Upper-case two-letter code, e.g. "DE".
     */
    public String countryCode;
}
