/*
 * Retrofit endpoint returning all configuration records as one array; instances come from
 * TMOkHttpFactory.
 */
package com.peldalio.fuelbookshared.khloud.api;

import com.peldalio.fuelbookshared.newmodel.TMConfiguration;

import retrofit2.Call;
import retrofit2.http.GET;

public interface TMConfigurationController {

    @GET("TMConfiguration/index.json")
    Call<TMConfiguration[]> index ();
}
