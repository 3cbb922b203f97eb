/*
 * Requests the collections endpoint with an optional collection id plus the inherited city and
 * location filters; the request code is ignored and no page number is sent.
 */
package com.galveto.yellow.net.request;

import com.galveto.yellow.net.Params;

public class RequestCollection extends PaginatedRequest {
    private String collectionId;

    @Override
    public String buildUrl(int requestCode) {
        return "https://api.listings.example/apiv3_1/collections";
    }

    @Override
    public  Params buildParams(int requestCode) {
        Params params = new Params();

        if(collectionId != null)
            params.add("id", collectionId);
        addCityParams(params);
        addLocationParams(params);

        return params;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }
}
