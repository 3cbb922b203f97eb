package com.galveto.yellow.model.dto;

import android.provider.BaseColumns;

/**
 * Cuisine record with an id, a name and a description.
 */
public class BusinessCuisinesDTO extends BaseDTO implements BaseColumns {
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
     * non-null description differs ignoring case. The argument's id is not null-checked, so a null
     * id throws NullPointerException.
     */
    @Override
    public boolean checkEquals(BaseDTO baseDTO) {
        boolean isEqual = false;
        if (baseDTO instanceof BusinessCuisinesDTO) {
            BusinessCuisinesDTO businessCuisinesDTO = (BusinessCuisinesDTO) baseDTO;
            // Check each property one by one
            if (businessCuisinesDTO.getId().equals(id))
                isEqual = true;
            if (businessCuisinesDTO.getName() != null && !businessCuisinesDTO.getName().equalsIgnoreCase(name))
                isEqual = false;
            if (businessCuisinesDTO.getDescriptions() != null && !businessCuisinesDTO.getDescriptions().equalsIgnoreCase(descriptions))
                isEqual = false;
        } else
            isEqual = super.equals(baseDTO);
        return isEqual;
    }
}
