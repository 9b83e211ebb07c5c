/*
 * Configures an HTTP client factory whose requests carry the app's keys, discount code and token,
 * debug flag, location and application id as headers. Base URL and key values come from a context
 * that implements WebRequestableContext. Location and application type are static, so constructing
 * a new factory changes the headers that every instance adds afterwards. getCouponController and
 * getConfigurationController build Retrofit endpoints from this configuration.
 */
package com.peldalio.fuelbookshared.khloud.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.peldalio.fuelbookshared.model.FuelbookApplicationType;
import com.formasytems.fuelbook.WebRequestableContext;

import net.midario.thunderkhloud.KHOkHttpClientFactory;

import okhttp3.Request;

public class TMOkHttpFactory extends KHOkHttpClientFactory {

    /**
     * Static: written by each constructor and read by all instances when headers are added.
     */
    private static Double latitude;
    private static Double longitude;
    private static FuelbookApplicationType type;

    private boolean isWhiteLabel;
    private String devMode;
    private String appApiKey;
    private String fuelCode;
    private String apiKey;
    private String discountToken;

    public TMOkHttpFactory (Context context, Double latitude, Double longitude, FuelbookApplicationType type) {

        super(context, false);
        TMOkHttpFactory.latitude = latitude;
        TMOkHttpFactory.longitude = longitude;

        // A null type keeps whatever type an earlier factory set, so the tmappid header carries
        // over between instances.
        if (type != null) {

            TMOkHttpFactory.type = type;
        }
    }

    @Override
    protected void setValuesFromContext (Context context) {

        super.setValuesFromContext(context);

        // Other contexts leave the key fields null and isWhiteLabel false.
        if (context instanceof WebRequestableContext) {

            final WebRequestableContext webContext = (WebRequestableContext) context;

            setBaseUrl(webContext.baseURL());
            isWhiteLabel = webContext.isWhiteLabel();
            fuelCode = webContext.getDiscountFuelCode();
            discountToken = webContext.getDiscountToken();
            apiKey = webContext.apiKey();
            appApiKey = webContext.appAPIKey();
            // Debuggable builds send dev as Y, all others as N.
            boolean isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
            devMode = (isDebuggable ? "Y" : "N");
        }
    }

    @Override
    protected void addAppSpecificHeaders (Request.Builder builder) {

        super.addAppSpecificHeaders(builder);

        addHeaderIfArgumentNotNull(builder, "apiKey", apiKey);

        addHeaderIfArgumentNotNull(builder, "dev", devMode);

        addHeaderIfArgumentNotNull(builder, "lat", latitude);

        addHeaderIfArgumentNotNull(builder, "lon", longitude);

        // The app-level key is sent only for white-label apps.
        if (isWhiteLabel) {
            addHeaderIfArgumentNotNull(builder, "app-apiKey", appApiKey);
        }

        addHeaderIfArgumentNotNull(builder, "code", fuelCode);

        if (type != null) addHeaderIfArgumentNotNull(builder, "tmappid", type.getHeaderValue());
        addHeaderIfArgumentNotNull(builder, "token", discountToken);

    }

    public TMCouponController getCouponController () {

        // Retrofit generates the endpoint implementation from the interface's annotations.
        return getRetrofit().create(TMCouponController.class);
    }

    public TMConfigurationController getConfigurationController () {

        return getRetrofit().create(TMConfigurationController.class);
    }
}
