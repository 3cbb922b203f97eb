/*
 * Holds one business's opening hours as Gson reads them from JSON keys such as business_id,
 * opening_time and closing_time. id, days and set keep their own names as keys. Days and times
 * stay raw strings and are never parsed here. checkEquals lets a partly filled instance act as a
 * filter over full ones.
 */
package com.galveto.yellow.model.dto;

import android.provider.BaseColumns;

import com.google.gson.annotations.SerializedName;

public class BusinessOperatingHoursDTO extends BaseDTO implements BaseColumns {


    private Long id;
    @SerializedName(value = "business_id")
    private Long businessId;
    /**
     * The string is stored exactly as received, so the case-insensitive match in checkEquals is
     * the only normalisation it gets.
     */
    private String days;
    @SerializedName(value = "opening_time")
    private String openingTime;
    @SerializedName(value = "closing_time")
    private String closingTime;
    /**
     * With no annotation, Gson reads this from a JSON key named set.
     */
    private String set;


    public BusinessOperatingHoursDTO() {
    }

    @Override
    public Long getId() {

        return id;
    }

    /**
     * This is a template match, not equality. A null field in baseDTO matches any value here,
     * and strings compare ignoring case, so a baseDTO with every field null matches every
     * instance. Other types fall back to super.equals.
     */
    @Override
    public boolean checkEquals(BaseDTO baseDTO) {

        if(baseDTO instanceof BusinessOperatingHoursDTO){
            BusinessOperatingHoursDTO other= (BusinessOperatingHoursDTO) baseDTO;
            // Each clause short-circuits, so a null field on other passes without a call. A
            // non-null one must match this instance's value, and a null value here then fails
            // instead of throwing. Example: other with only days set to "MON" matches this with
            // days "mon", whatever its times.
            if(((other.getId() == null) || (other.getId().equals(id)))
                    &&((other.getBusinessId() == null) || (other.getBusinessId().equals(businessId)))
                    &&((other.getDays() == null) || (other.getDays().equalsIgnoreCase(days)))
                    &&((other.getOpeningTime() == null) || (other.getOpeningTime().equalsIgnoreCase(openingTime)))
                    &&((other.getClosingTime() == null) || (other.getClosingTime().equalsIgnoreCase(closingTime)))
                    &&((other.getSet() == null) || (other.getSet().equalsIgnoreCase(set)))
                    ){
                return true;
            }
            // Reached when any non-null field of other differs.
            return false;
        }
        return super.equals(baseDTO);
    }




    public void setId(Long id) {
        this.id = id;
    }

    public Long getBusinessId() {
        return businessId;
    }

    public void setBusinessId(Long businessId) {
        this.businessId = businessId;
    }

    public String getDays() {
        return days;
    }

    public void setDays(String days) {
        this.days = days;
    }

    public String getOpeningTime() {
        return openingTime;
    }

    public void setOpeningTime(String openingTime) {
        this.openingTime = openingTime;
    }

    public String getClosingTime() {
        return closingTime;
    }

    public void setClosingTime(String closingTime) {
        this.closingTime = closingTime;
    }

    public String getSet() {
        return set;
    }

    public void setSet(String set) {
        this.set = set;
    }
}
