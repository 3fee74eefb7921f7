/*
 * Plain holder for one country row, with an id, language code, country code and name set and read
 * only through accessors, and no checks on any value.
 */
package com.talvotra.fixi.models;

/**
 * A country as the server lists it, in one language.
 */
public class ModelCountries {

    /**
     * Defaults to 0 until setCountryId is called.
     */
    private int countryId;
    private String languageCode;
    private String countryCode;
    private String countryName;

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
