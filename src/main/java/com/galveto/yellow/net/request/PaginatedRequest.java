/*
 * Holds the paging, sorting and area state shared by list requests, and gives subclasses helpers
 * that copy the location and city into a Params object when their buildParams runs.
 */
package com.galveto.yellow.net.request;

import com.google.android.gms.maps.model.LatLng;
import com.galveto.yellow.net.Params;

public abstract  class PaginatedRequest extends Request {
    /**
     * Starts at 0, the int default, until setPage or nextPage changes it.
     */
    private int page;
    private String sortKey;
    private LatLng location;
    private String cityId;

    /**
     * Increments before returning, so the first call on a fresh request yields 1.
     */
    public int nextPage() {
        page++;
        return page;
    }

    public int setPage(int page) {
        this.page = page;
        return this.page;
    }

    public int getPage() {
        return page;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    protected void addLocationParams(Params params) {
        if(location != null) {
            params.add("lat", String.valueOf(location.latitude));
            params.add("lng", String.valueOf(location.longitude));
        }
    }

    protected void addCityParams(Params params) {
        if(cityId != null && !cityId.isEmpty())
            params.add("city_id", String.valueOf(cityId));
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }
}
