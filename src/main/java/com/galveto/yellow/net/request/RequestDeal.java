/*
 * Requests paged deals whatever the request code; the inherited sort key, when set, is sent as
 * business_id, and location and city filters follow the page number.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;

public class RequestDeal extends PaginatedRequest {
    public RequestDeal() {

    }

    @Override
    public String buildUrl(int requestCode) {
        return "https://api.listings.example/apiv3_1/deals";
    }

    @Override
    public  Params buildParams(int requestCode) {
        Params params = new Params();
        params.add("page", String.valueOf(getPage()));
        String businessId = getSortKey();
        if(businessId != null)
            params.add("business_id", businessId);
        addLocationParams(params);
        addCityParams(params);

        return params;
    }
}
