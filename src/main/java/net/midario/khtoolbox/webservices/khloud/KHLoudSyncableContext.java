/*
 * Supplies the app, device and locale details a sync request needs, plus per-entity batch sizes
 * and last-updated times; the single-entity controllers read the base URL and default headers from
 * it.
 */
package net.midario.khtoolbox.webservices.khloud;

import android.location.Location;

import java.util.HashMap;

import net.midario.khtoolbox.webservices.requests.KHRequestBuilder;

public interface KHLoudSyncableContext {
    String getAppPrefixForKHRequestHeaderKeys();
    String getPackageIdentifier();
    String getAppVersionString();
    String getAndroidVersion();
    String getDeviceIdentifier();
    String getDeviceKHRequestToken();
    String getBaseModelPackage();
    String getLanguages();
    String getCurrentTimeZoneString();
    int getBatchSizeForEntity(String entityName);
    /**
     * The controllers append the entity name to this value with no separator, so any trailing
     * slash must be part of it.
     */
    String getBaseKHLoudRequestURL();
    long getLastUpdatedForKHSyncableEntityWithName(String entityName);
    /**
     * May return null, in which case the controllers start from an empty map.
     */
    HashMap<String, String> getOptionalDefaultKHRequestHeaders();
    void setLastUpdatedForKHSyncableEntityWithName(String entityName, long lastUpdated);
    void makePushRequestForSyncableEntityWithRequestProtocolAndCallback(
            KHLoudSyncableEntity syncableEntity, KHRequestBuilder.RequestProtocol protocol,
            KHLoudSingleEntityRequestController.KHLoudSingleEntityRequestListener callback);
    Location getLastKnownLocation();
}
