/*
 * Carries a user's business suggestion as plain text fields through unchecked getters and setters.
 * Every field starts out null, and even latitude and longitude are strings, so nothing here parses
 * or validates any value.
 */
package com.galveto.yellow.model.dto;

/**
 * A place a user suggests adding to the listings.
 */
public class SuggestedBusinessDTO {

    /**
     * No field is required; any value left unset stays null.
     */
    private String name;
    private String location;
    private String latitude;
    private String longitude;
    private String phone;
    private String email;
    private String website;
    private String facebookUrl;
    private String contactPerson;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getFacebookUrl() {
        return facebookUrl;
    }

    public void setFacebookUrl(String facebookUrl) {
        this.facebookUrl = facebookUrl;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }
}
