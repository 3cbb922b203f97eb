/*
 * Abstract base giving DTOs an id and a field-by-field comparison hook.
 */
package com.galveto.yellow.model.dto;

public abstract class BaseDTO {

    public abstract Long getId();

    public abstract boolean checkEquals(BaseDTO baseDTO);
}
