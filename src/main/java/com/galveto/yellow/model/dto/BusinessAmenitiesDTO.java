package com.galveto.yellow.model.dto;

import android.provider.BaseColumns;

/**
 * Amenity record with an id, a name and a description.
 */
public class BusinessAmenitiesDTO extends BaseDTO implements BaseColumns {
    private Long id;
    private String name;
    private String descriptions;

    @Override
    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    /**
     * Result is true if the argument's id equals this id and neither its non-null name nor its
     * non-null description differs ignoring case. For any other type it falls back to identity
     * through Object.equals.
     */
    @Override
    public boolean checkEquals(BaseDTO baseDTO) {
        boolean isEqual = false;
        if (baseDTO instanceof BusinessAmenitiesDTO) {
            BusinessAmenitiesDTO businessAmenitiesDTO = (BusinessAmenitiesDTO) baseDTO;
            // Check each property one by one
            if (businessAmenitiesDTO.getId() != null && businessAmenitiesDTO.getId().equals(id))
                isEqual = true;
            if (businessAmenitiesDTO.getName() != null && !businessAmenitiesDTO.getName().equalsIgnoreCase(name))
                isEqual = false;
            if (businessAmenitiesDTO.getDescriptions() != null && !businessAmenitiesDTO.getDescriptions().equalsIgnoreCase(descriptions))
                isEqual = false;
        } else
            isEqual = super.equals(baseDTO);
        return isEqual;
    }
}
