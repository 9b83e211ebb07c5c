/*
 * Retrofit endpoints for coupons: index lists them all, and show fetches one by the numeric id
 * placed into the path.
 */
package com.peldalio.fuelbookshared.khloud.api;

import com.peldalio.fuelbookshared.newmodel.TMCoupon;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

public interface TMCouponController {

    /**
     * Both feed headers are sent with the value true on the list request only; show does not send
     * them.
     */
    @Headers({"tm-IncludeFeed: true", "pfj-IncludeFeed: true"})
    @GET ("TMCoupon/index.json")
    Call<TMCoupon[]> index ();

    @GET ("TMCoupon/{id}.json")
    Call<TMCoupon> show (@Path ("id") long id);
}
