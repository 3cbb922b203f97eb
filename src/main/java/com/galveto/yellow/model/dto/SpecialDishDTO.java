/*
 * A plain holder for one special dish of a business. Gson fills it through the field names and the
 * two SerializedName keys, while the setters fill it from database rows. Every value except id is
 * kept as text, including the price and the timestamps.
 */
package com.galveto.yellow.model.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Special dish of a business. Gson maps it from the special dishes list; TableCursors fills it
 * from SPECIAL_DISH rows.
 */
public class SpecialDishDTO {

    /**
     * Boxed, so an id that was never set stays null; setId takes a primitive.
     */
    private Long id;
    @SerializedName(value = "business_id")
    private String businessId;
    private String name;
    private String description;
    private String price;
    private String created;
    private String updated;
    private String published;
    @SerializedName(value = "image_path")
    private String imagePath;

    public SpecialDishDTO() {
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    /**
     * Takes a number and stores its decimal text, so 42 becomes "42", the same form Gson reads
     * from JSON.
     */
    public void setBusinessId(long businessId) {
        this.businessId = String.valueOf(businessId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public String getPublished() {
        return published;
    }

    public void setPublished(String published) {
        this.published = published;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
