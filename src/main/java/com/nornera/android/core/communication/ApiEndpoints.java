/*
 * Builds request configurations for the ads, maps, location, tracking and remote config services
 * from three base URLs that a static block picks once. Each endpoint is held as a static
 * RequestConfig template. Getters for id-specific paths construct a new RequestConfig from the
 * template, fill its %s slots with withParams and call build. The other getters return the
 * template itself, its build() result, or a new config for a fixed config-file URL.
 */
package com.nornera.android.core.communication;

import com.nornera.android.private_.RequestConfig;

/**
 * Defines the endpoints for the API.
 */
public final class ApiEndpoints {

    /**
     * These base URLs are set only by the static block and are read by the field initializers
     * below.
     */
    private static String adsBaseUrl;
    private static String mapsBaseUrl;
    private static String locationBaseUrl;

    static {

        // The switch value is the constant 3, so the production case runs. Case 1 holds local test
        // hosts, and default repeats the production values; the maps base is the same in every
        // case.
        switch (3) {

            case 1:
                //LOCAL URLS FOR TEST PURPOSES
                adsBaseUrl = "http://192.168.0.16:8080/api/v3";
                mapsBaseUrl = "https://maps.service.example/api/v1";
                locationBaseUrl = "http://192.168.0.16:8080/v2";
                break;

            case 3:
            case 4:
                //PRODUCTION URLS
                adsBaseUrl = "https://ads.service.example/api/v3";
                mapsBaseUrl = "https://maps.service.example/api/v1";
                locationBaseUrl = "https://location.service.example/v2";
                break;

            default:
                adsBaseUrl = "https://ads.service.example/api/v3";
                mapsBaseUrl = "https://maps.service.example/api/v1";
                locationBaseUrl = "https://location.service.example/v2";
                break;
        }
    }

    /**
     * Java runs static initializers in textual order, so these fields see the base URLs only
     * because the static block comes first. Moved above it, they would concatenate null into every
     * URL, giving paths such as null/oauth/token.
     */
    public static final RequestConfig mapsOauthTokenRequest =
            RequestConfig.ofAuthorized(mapsBaseUrl + "/oauth/token");
    private static final RequestConfig retailsRequest =
            RequestConfig.of(mapsBaseUrl + "/retails");
    /**
     * Templates containing %s take one withParams argument per placeholder, in order.
     */
    private static final RequestConfig retailImageRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/image");
    private static final RequestConfig retailThumbRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/image/thumb");
    private static final RequestConfig navigationDataRequest =
            RequestConfig.of(locationBaseUrl + "/navigation_data");
    private static final RequestConfig navigationGraphRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/navigation_graph");
    private static final RequestConfig installTrackingRequest =
            RequestConfig.of("https://tracking.service.example/install");
    private static final RequestConfig crowdFingerprintsRequest =
            RequestConfig.ofAuthorized(mapsBaseUrl + "/crowd/fingerprints");
    private static final RequestConfig retailMapsRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/retail_maps");
    private static final RequestConfig retailMapSvgRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/retail_maps/%s/image/svg");
    private static final RequestConfig retailAreasRequest =
            RequestConfig.of(mapsBaseUrl + "/retails/%s/areas");
    public static final RequestConfig adsOauthTokenRequest =
            RequestConfig.ofAuthorized(adsBaseUrl + "/oauth/token");
    private static final RequestConfig adForRequest =
            RequestConfig.ofAuthorized(adsBaseUrl + "/ad_for");
    private static final RequestConfig categoriesRequest =
            RequestConfig.of(adsBaseUrl + "/categories");
    private static final RequestConfig geofencesRequest =
            RequestConfig.of(adsBaseUrl + "/geofences");
    public static final RequestConfig visitGeofencesRequest =
            RequestConfig.ofAuthorized(adsBaseUrl + "/visit_geofences");
    private static final RequestConfig locateRequest =
            RequestConfig.ofAuthorized(locationBaseUrl + "/location/locate");
    private static final RequestConfig userTrackingRequest =
            RequestConfig.ofAuthorized("https://udata.service.example/v2/user_tracking");
    private static final RequestConfig userDataRequest =
            RequestConfig.ofAuthorized(adsBaseUrl + "/user_data");

    public static RequestConfig getRetails() {
        // Each call constructs a new RequestConfig from the template before building it.
        return new RequestConfig(retailsRequest).build();
    }

    public static RequestConfig getRetailImage(String retailId) {
        return new RequestConfig(retailImageRequest).withParams(retailId).build();
    }

    /**
     * The arguments fill the template in order: for retail R and map M the path becomes
     * /retails/R/retail_maps/M/image/svg under the maps base.
     */
    public static RequestConfig getRetailMapSvg(String retailId, String mapId) {
        return new RequestConfig(retailMapSvgRequest).withParams(retailId, mapId).build();
    }

    public static RequestConfig getNavigationData() {
        // Returns the shared static template itself rather than a newly constructed config.
        return navigationDataRequest;
    }

    public static RequestConfig getCrowdFingerprints() {
        return crowdFingerprintsRequest;
    }

    public static RequestConfig getRetailThumb(String retailId) {
        return new RequestConfig(retailThumbRequest).withParams(retailId).build();
    }

    public static RequestConfig getInstallTracking() {
        return installTrackingRequest;
    }

    public static RequestConfig getNavigationGraph(String retailId) {
        return new RequestConfig(navigationGraphRequest).withParams(retailId).build();
    }

    public static RequestConfig getAdFor() {
        return adForRequest;
    }

    public static RequestConfig getRetailMaps(String retailId) {
        return new RequestConfig(retailMapsRequest).withParams(retailId).build();
    }

    public static RequestConfig getCategories() {
        return categoriesRequest;
    }

    public static RequestConfig getRetailAreas(String retailId) {
        return new RequestConfig(retailAreasRequest).withParams(retailId).build();
    }

    public static RequestConfig getGeofences() {
        return geofencesRequest;
    }

    public static RequestConfig getLocate() {
        // Calls build on the static template directly, instead of first constructing a new config
        // from it as the id-based getters do.
        return locateRequest.build();
    }

    public static RequestConfig getUserTracking() {
        return userTrackingRequest.build();
    }

    public static RequestConfig getCrowdsourcingConfig() {
        // These config-file endpoints use a fixed absolute URL that does not depend on the base
        // URLs chosen above, and each call constructs a new config.
        return new RequestConfig(0, "https://s3.amazonaws.com/mobile-api/Android/2.01/Config/crowdsourcing.conf");
    }

    public static RequestConfig getServiceConfig() {
        return new RequestConfig(0, "https://s3.amazonaws.com/mobile-api/Android/2.01/Config/service.conf");
    }

    public static RequestConfig getLocationConfig() {
        return new RequestConfig(0, "https://s3.amazonaws.com/mobile-api/Android/2.01/Config/location.conf");
    }

    public static RequestConfig getScanConfig() {
        return new RequestConfig(0, "https://s3.amazonaws.com/mobile-api/Android/2.01/Config/scan.conf");
    }

    public static RequestConfig getUserDataConfig() {
        return new RequestConfig(0, "https://s3.amazonaws.com/mobile-api/Android/2.01/Config/user_data.conf");
    }

}
