/*
 * Holds one menu entry of a business, filled by Gson from JSON. checkEquals treats each null field
 * of the argument as a wildcard.
 */
package com.galveto.yellow.model.dto;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class BusinessMenuDTO extends BaseDTO implements BaseColumns {

    private Long id;
    @SerializedName(value = "business_id")
    private Long businessId;
    /**
     * The JSON key "created_at" fills name, so name holds whatever value that key carries.
     */
    @SerializedName(value = "created_at")
    private String name;
    @SerializedName(value = "file_path")
    private String imagePath;

    @Override
    public Long getId() {
        return id;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public String getName() {
        return name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    @Override
    public boolean checkEquals(BaseDTO baseDTO) {
        // Starts true, and each non-null argument field that differs switches it to false. An
        // argument whose fields are all null therefore counts as equal to any BusinessMenuDTO. For
        // example, with equal ids but names "Lunch" and "Dinner" the result is false.
        boolean isEqual = true;
        if (baseDTO instanceof BusinessMenuDTO) {
            BusinessMenuDTO businessMenuDTO = (BusinessMenuDTO) baseDTO;
            // Check each property one by one
            if (businessMenuDTO.getId() != null && !businessMenuDTO.getId().equals(id))
                isEqual = false;
            if (businessMenuDTO.getBusinessId() != null && !businessMenuDTO.getBusinessId().equals(businessId))
                isEqual = false;
            // Names and image paths compare ignoring case; ids and business ids compare with
            // Long.equals.
            if (businessMenuDTO.getName() != null && !businessMenuDTO.getName().equalsIgnoreCase(name))
                isEqual = false;
            if (businessMenuDTO.getImagePath() != null && !businessMenuDTO.getImagePath().equalsIgnoreCase(imagePath))
                isEqual = false;
        } else
            isEqual = super.equals(baseDTO);
        // An argument that is not a BusinessMenuDTO, including null, goes to Object.equals, which
        // compares identity, so the result is false.
        return isEqual;
    }
}
