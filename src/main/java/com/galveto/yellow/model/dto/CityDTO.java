/*
 * Holds one city's id, name and coordinates, which cannot change after construction; toString
 * returns the name so that an adapter can display the object directly.
 */
package com.galveto.yellow.model.dto;

/**
 * City the user browses. Gson maps it from the cities list; toString gives the name shown in the
 * city list.
 */
public class CityDTO {

    private String id;
    private String name;
    /**
     * FacebookRegistrationOps stores 0 here when the server sends no coordinate.
     */
    private double latitude;
    private double longitude;

    public CityDTO(String id, String name, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return name;
    }
}
