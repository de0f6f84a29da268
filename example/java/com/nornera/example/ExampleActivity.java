/*
 * Runs the sample as one chain of asynchronous steps, where each success callback prints its
 * result and starts the next step, and each failure callback calls failed, which ends the chain.
 * Fields carry data between steps. retail comes from the first listing, and its id feeds every
 * later request and the map view. stores and maps feed the image and route steps. Two steps poll
 * on the main thread through mapView.post instead of waiting on a callback. The chain ends either
 * at the push reply or at the first failure. Both set finished, which the host reads through
 * isFinishedExample.
 */
package com.nornera.example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.igexin.base.core.task.TaskService;
import com.igexin.base.core.task.net.socket.SocketManager;
import com.igexin.base.core.task.net.socket.SocketTask;
import com.igexin.push.core.controller.ConnectionController;
import com.nornera.android.NorneRa;
import com.nornera.android.NorneRaOptions;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdViewListener;
import com.nornera.android.ads.geofencing.GeofenceEventListener;
import com.nornera.android.ads.geofencing.GeofencingController;
import com.nornera.android.ads.geofencing.SimpleGeofence;
import com.nornera.android.ads.notification.NotificationAdRequest;
import com.nornera.android.ads.interstitial.InterstitialAd;
import com.nornera.android.ads.interstitial.InterstitialAdListener;
import com.nornera.android.core.communication.listeners.CategoriesRequestListener;
import com.nornera.android.core.communication.listeners.ImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapImageRequestListener;
import com.nornera.android.core.communication.listeners.RetailMapsRequestListener;
import com.nornera.android.core.communication.listeners.RetailsRequestListener;
import com.nornera.android.core.communication.listeners.StoresRequestListener;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.maps.MapViewLoadListener;
import com.nornera.android.maps.views.IndoorMapView;
import com.nornera.android.models.Category;
import com.nornera.android.models.Location;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.mediation.admob.NorneRaAdapter;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * An app's activity using the SDK the way an app developer would: it initialises the SDK, lists
 * the retail data, shows a retail's map with a route, asks for the location, loads ads, enables
 * notification ads and geofences, runs the AdMob adapter as Google Mobile Ads would, and sends one
 * task over the push connection. Each step prints one line with what came back, then starts the
 * next.
 */
public class ExampleActivity extends Activity
{
    /**
     * Given to NorneRaOptions as the ads key, and also built into the adapter's server parameter
     * as app_id and into the text of the push task.
     */
    public static final String ADS_KEY = "example-app";
    public static final String MAPS_KEY = "example-maps-client";
    public static final String MAPS_SECRET = "example-maps-secret";

    /**
     * Besides showing the floors, this view's post and postDelayed run the two polling loops, so
     * both loops run on the main thread.
     */
    private IndoorMapView mapView;
    private AdView banner;
    /**
     * Set from the first entry of the retail listing before listStores runs, and read by every
     * later request that needs a retail id.
     */
    private Retail retail;
    /**
     * Kept so that traceRoute can pick the two route endpoints among the stores of the shown
     * floor.
     */
    private List<Store> stores;
    /**
     * Only its first entry is used, by fetchMapImage.
     */
    private List<RetailMap> maps;
    /**
     * Volatile so that a write made in a callback is seen by whichever thread calls
     * isFinishedExample.
     */
    private volatile boolean finished;

    /**
     * True once the chain has stopped. It is set the same way on success and on failure, so the
     * flag alone does not tell which one happened.
     */
    public boolean isFinishedExample()
    {
        return finished;
    }

    /**
     * Every line has the form "call -> result". The result goes through string concatenation, so a
     * list prints with its toString and null prints as "null".
     */
    private static void print(String call, Object result)
    {
        System.out.println(call + " -> " + result);
    }

    /**
     * Marks the run finished after printing. No step is started from here, so the chain stops at
     * the failing call.
     */
    private void failed(String call, Object error)
    {
        print(call, "ERROR " + error);
        finished = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mapView = new IndoorMapView(this);
        // A height of 0 with weight 1 makes the map take all the height that the banner's fixed
        // 150 pixels leave over.
        layout.addView(mapView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        banner = new AdView(this);
        layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        setContentView(layout);

        NorneRaOptions options = NorneRaOptions.getInstance(this);
        options.setAdsKey(ADS_KEY);
        options.setMapsKey(MAPS_KEY, MAPS_SECRET);
        // The keys are set on the options before init, so init receives them. The first request is
        // only sent after init has returned.
        NorneRa.init(this, options);
        // Prints the keys as read back from the options, not the constants.
        print("NorneRa.init", "ads key " + options.getAdsKey() + ", maps key " + options.getMapsKey());
        listRetails();
    }

    private void listRetails()
    {
        NorneRa.requestRetails(this, new RetailsRequestListener()
        {
            @Override
            public void onRequestFinished(List<Retail> retails)
            {
                print("NorneRa.requestRetails", retails);
                // Only the first retail is used from here on.
                retail = retails.get(0);
                listStores();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestRetails", e);
            }
        });
    }

    private void listStores()
    {
        NorneRa.requestStores(this, retail.getId(), Locale.US, new StoresRequestListener()
        {
            @Override
            public void onRequestFinished(List<Store> result)
            {
                stores = result;
                StringBuilder names = new StringBuilder();
                for (Store store : stores)
                {
                    // Adds the separator only when text is already present, so names A and B give
                    // "A, B" with no leading comma.
                    names.append(names.length() == 0 ? "" : ", ").append(store.getName());
                }
                // Prints the store count before the joined names, for example "2 stores: A, B".
                print("NorneRa.requestStores(" + retail.getId() + ")", stores.size() + " stores: " + names);
                listMaps();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestStores", e);
            }
        });
    }

    /**
     * requestMaps declares NorneRaAPIException, so an error thrown at the call itself ends the run
     * through the same failed path as an asynchronous onRequestFailed.
     */
    private void listMaps()
    {
        try
        {
            requestMaps();
        }
        catch (NorneRaAPIException e)
        {
            failed("NorneRa.requestMaps", e);
        }
    }

    private void requestMaps() throws NorneRaAPIException
    {
        NorneRa.requestMaps(this, retail.getId(), new RetailMapsRequestListener()
        {
            @Override
            public void onRequestFinished(List<RetailMap> result)
            {
                maps = result;
                StringBuilder floors = new StringBuilder();
                for (RetailMap map : maps)
                {
                    // Each floor prints as its name followed by its floor in brackets, for example
                    // "Ground (floor 0)", joined with commas.
                    floors.append(floors.length() == 0 ? "" : ", ").append(map.getName()).append(" (floor ")
                          .append(map.getFloor()).append(')');
                }
                print("NorneRa.requestMaps(" + retail.getId() + ")", floors);
                fetchMapImage();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestMaps", e);
            }
        });
    }

    private void fetchMapImage()
    {
        // Requests the image of the first map only. The map is final so that the listener can
        // print its id.
        final RetailMap map = maps.get(0);
        NorneRa.requestMapImage(this, retail.getId(), map.getId(), new RetailMapImageRequestListener()
        {
            @Override
            public void onRequestFinished(MapSvgObject svg)
            {
                // Prints the floor size and the number of store shapes in the returned SVG object.
                print("NorneRa.requestMapImage(" + map.getId() + ")", "floor map " + svg.getFloorWidth() + " x "
                        + svg.getFloorHeight() + " with " + svg.getStores().size() + " store shapes");
                fetchRetailImage();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestMapImage", e);
            }
        });
    }

    private void fetchRetailImage()
    {
        NorneRa.requestRetailImage(this, retail.getId(), new ImageRequestListener()
        {
            @Override
            public void onRequestFinished(Bitmap image)
            {
                print("NorneRa.requestRetailImage(" + retail.getId() + ")",
                        "bitmap " + image.getWidth() + " x " + image.getHeight());
                showMap();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestRetailImage", e);
            }
        });
    }

    private void showMap()
    {
        // The view reports in two stages. onRetailLoadFinished arrives with all floors, then,
        // after setNextFloor, onRetailMapLoadFinished arrives for the floor shown. The route step
        // starts from the second callback.
        mapView.setRetail(retail, new MapViewLoadListener()
        {
            @Override
            public void onRetailLoadFinished(Retail loaded, List<RetailMap> floors)
            {
                print("IndoorMapView.setRetail(" + loaded.getId() + ")", floors.size() + " floors loaded");
                // Asks the view to show a floor. The result comes back through
                // onRetailMapLoadFinished.
                mapView.setNextFloor();
            }

            @Override
            public void onRetailMapLoadFinished(RetailMap map)
            {
                print("IndoorMapView.setNextFloor", "showing " + map.getName());
                traceRoute(map);
            }

            @Override
            public void onLoadError(NorneRaAPIException e)
            {
                failed("IndoorMapView", e);
            }
        });
    }

    /**
     * Picks the endpoints among the stores whose retail map id equals this map's id. The first
     * match becomes from, and each later match overwrites to, so for matches S1, S2, S3 the route
     * runs from S1 to S3.
     */
    private void traceRoute(final RetailMap map)
    {
        Store from = null;
        Store to = null;
        for (Store store : stores)
        {
            if (map.getId().equals(store.getRetailMapId()))
            {
                if (from == null) from = store; else to = store;
            }
        }
        // Copied into final locals so that the anonymous Runnable can read them.
        final Store source = from;
        final Store destination = to;
        // The navigation graph arrives after the floor; the route is traced once it is there.
        mapView.post(new Runnable()
        {
            // Counts attempts for this one Runnable instance, which reposts itself.
            int tries;

            @Override
            public void run()
            {
                int result = mapView.traceRoute(source.getPoint(), map, destination.getPoint(), map);
                // A non-zero result is retried every 100 ms. The 50th failed attempt makes tries
                // reach 50 and stops the retries, so there are at most 50 attempts with 49 waits
                // of 100 ms between them.
                if (result != 0 && ++tries < 50)
                {
                    mapView.postDelayed(this, 100);
                    return;
                }
                // A failed route is printed together with its code but does not call failed, so
                // the chain goes on either way.
                print("IndoorMapView.traceRoute(" + source.getName() + " -> " + destination.getName() + ")",
                        result == 0 ? "route traced" : "no route (" + result + ")");
                requestLocation();
            }
        });
    }

    private void requestLocation()
    {
        NorneRa.requestLocation(this, new LocationListener()
        {
            @Override
            public void onLocationReceived(Location location)
            {
                print("NorneRa.requestLocation", "retail " + location.getRetailId() + ", floor " + location.getFloor()
                        + ", x " + location.getX() + ", y " + location.getY());
                loadBanner();
            }

            @Override
            public void onLocationError(LocationError error)
            {
                failed("NorneRa.requestLocation", error);
            }
        });
    }

    private void loadBanner()
    {
        // The type and the listener are set before loadAd, so the load result reaches this
        // listener.
        banner.setType(AdType.BANNER);
        banner.setAdListener(new AdViewListener()
        {
            @Override
            public void onAdViewReady(AdView adView)
            {
                print("AdView.loadAd(BANNER)", "ready");
                loadInterstitial();
            }

            @Override
            public void onAdError(AdView adView, AdError error)
            {
                failed("AdView.loadAd", error);
            }

            // Leaving the app does not advance the chain.
            @Override
            public void onAdLeftApplication(AdView adView)
            {
            }
        });
        banner.loadAd(new AdRequest());
    }

    private void loadInterstitial()
    {
        final InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setInterstitialAdListener(new InterstitialAdListener()
        {
            @Override
            public void onAdReady(InterstitialAd ad)
            {
                print("InterstitialAd.loadAd", "ready");
                // Shows the ad as soon as it is ready. The chain waits for onAdClosed, not for
                // onAdOpened, before it goes on.
                ad.show();
            }

            @Override
            public void onAdError(InterstitialAd ad, AdError error)
            {
                failed("InterstitialAd", error);
            }

            @Override
            public void onAdOpened(InterstitialAd ad)
            {
                print("InterstitialAd.show", "opened");
            }

            @Override
            public void onAdClosed(InterstitialAd ad)
            {
                print("InterstitialAd", "closed");
                // Only closing the interstitial starts the next step.
                requestCategories();
            }

            @Override
            public void onAdLeftApplication(InterstitialAd ad)
            {
            }
        });
        interstitial.loadAd(new AdRequest());
    }

    private void requestCategories()
    {
        NorneRa.requestAdsCategories(this, Locale.US, new CategoriesRequestListener()
        {
            @Override
            public void onRequestFinished(List<Category> categories)
            {
                StringBuilder names = new StringBuilder();
                for (Category category : categories)
                {
                    names.append(names.length() == 0 ? "" : ", ").append(category.getName());
                }
                print("NorneRa.requestAdsCategories", names);
                enableNotificationAds();
            }

            @Override
            public void onRequestFailed(NorneRaAPIException e)
            {
                failed("NorneRa.requestAdsCategories", e);
            }
        });
    }

    private void enableNotificationAds()
    {
        NotificationAdRequest request = new NotificationAdRequest();
        // Asks for notification ads of a single category, with id "food" and name "Food".
        request.setCategories(Collections.singletonList(new Category("food", "Food")));
        NorneRa.setNotificationAdRequest(this, request);
        // The request is stored before the feature is enabled.
        NorneRa.setNotificationAdEnabled(this, true);
        // Prints the flag as read back from the SDK after enabling it.
        print("NorneRa.isNotificationAdEnabled", NorneRa.isNotificationAdEnabled(this));
        // Polls the notification manager every 100 ms until a notification has been posted. It
        // gives up after 100 checks, roughly ten seconds, and then fails the run.
        mapView.post(new Runnable()
        {
            int tries;

            @Override
            public void run()
            {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] posted = manager.getActiveNotifications();
                // Counts as in traceRoute: the 100th empty check makes tries reach 100, and
                // control falls through to the failure branch below.
                if (posted.length == 0 && ++tries < 100)
                {
                    mapView.postDelayed(this, 100);
                    return;
                }
                if (posted.length == 0)
                {
                    failed("NorneRa.setNotificationAdEnabled", "no notification ad arrived");
                    return;
                }
                // The tag of the first posted notification is used as the id in the SDK's
                // notification calls.
                String id = posted[0].getTag();
                print("NorneRa.getNotificationById(" + id + ")", NorneRa.getNotificationById(ExampleActivity.this, id).getTitle());
                // Clears every posted notification first, so that the count printed after
                // showNotificationById covers only what that call posts.
                manager.cancelAll();
                NorneRa.showNotificationById(ExampleActivity.this, id);
                print("NorneRa.showNotificationById(" + id + ")", manager.getActiveNotifications().length + " notification posted: "
                        + manager.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TEXT));
                // Prints what the SDK returns for discarding that same id, then moves on to
                // geofencing.
                print("NorneRa.discardNotificationById(" + id + ")", NorneRa.discardNotificationById(ExampleActivity.this, id));
                syncGeofences();
            }
        });
    }

    private void syncGeofences()
    {
        // The listener is added before syncGeofences, so an event that follows the sync reaches
        // it. The chain goes on from onEvent, not from the sync call.
        GeofencingController.addListener(this, new GeofenceEventListener()
        {
            @Override
            public String getCategory()
            {
                return "cpv";
            }

            @Override
            public void onEvent(int event, Collection<SimpleGeofence> triggers, LocationResult location)
            {
                StringBuilder ids = new StringBuilder();
                for (SimpleGeofence fence : triggers)
                {
                    // Joins the ids of the fences that triggered the event, separated by commas.
                    ids.append(ids.length() == 0 ? "" : ", ").append(fence.geofenceId);
                }
                print("GeofenceEventListener.onEvent", "transition " + event + " at " + ids);
                runAdMobAdapter();
            }
        });
        GeofencingController.syncGeofences(this);
    }

    private void runAdMobAdapter()
    {
        final NorneRaAdapter adapter = new NorneRaAdapter();
        // With the constants above this is {"app_id":"example-app","ad_unit_id":"example-unit"},
        // and the same string is passed to both adapter requests.
        final String serverParameter = "{\"app_id\":\"" + ADS_KEY + "\",\"ad_unit_id\":\"example-unit\"}";
        // A request with no birthday and no keywords, gender 0, and child-directed treatment left
        // unspecified.
        final MediationAdRequest request = new MediationAdRequest()
        {
            @Override
            public Date getBirthday()
            {
                return null;
            }

            @Override
            public int getGender()
            {
                return 0;
            }

            @Override
            public Set<String> getKeywords()
            {
                return null;
            }

            @Override
            public int taggedForChildDirectedTreatment()
            {
                return TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED;
            }
        };
        // One listener serves both adapter requests. onAdLoaded(View) arrives for the banner and
        // starts the interstitial, and onAdLoaded() arrives for the interstitial and shows it.
        // Closing it destroys the adapter and starts the push step.
        AdMobListener listener = new AdMobListener()
        {
            @Override
            public void onAdLoaded(View view)
            {
                print("NorneRaAdapter.requestBannerAd", "onAdLoaded " + view.getClass().getSimpleName());
                adapter.requestInterstitialAd(ExampleActivity.this, this, serverParameter, request, null);
            }

            @Override
            public void onAdLoaded()
            {
                print("NorneRaAdapter.requestInterstitialAd", "onAdLoaded");
                adapter.showInterstitial();
            }

            @Override
            public void onAdOpened()
            {
                print("NorneRaAdapter.showInterstitial", "onAdOpened");
            }

            @Override
            public void onAdClosed()
            {
                print("NorneRaAdapter", "onAdClosed");
                // The adapter is destroyed after the close callback and before the push step
                // starts.
                adapter.onDestroy();
                sendPushTask();
            }

            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                failed("NorneRaAdapter", "onAdFailedToLoad " + errorCode);
            }
        };
        // The banner is requested at 320 x 50, and its listener callback starts the rest of the
        // adapter chain.
        adapter.requestBannerAd(this, listener, serverParameter, new AdSize(320, 50), request, null);
    }

    /** What Google Mobile Ads would hear from the adapter. */
    private abstract static class AdMobListener implements CustomEventBannerListener, CustomEventInterstitialListener
    {
        /**
         * Both listener interfaces declare these two methods, so one empty body satisfies both.
         * Clicks and leaving the app do not advance the chain.
         */
        @Override
        public void onAdClicked()
        {
        }

        @Override
        public void onAdLeftApplication()
        {
        }
    }

    private void sendPushTask()
    {
        // TaskService is set up before the connect, since the push layer's tasks run on its pool.
        TaskService.getInstance().init(this);
        // The listener is set before sendConnect, so the first change of connection state is
        // heard.
        ConnectionController.getInstance().setListener(new ConnectionController.Listener()
        {
            @Override
            public void onConnectionChanged(boolean connected)
            {
                print("SocketManager.sendConnect", connected ? "connected" : "disconnected");
                if (connected)
                {
                    // The task is queued only once the link is up, and carries the text "hello
                    // from example-app".
                    SocketManager.getInstance().addSocketTask(new SocketTask("hello from " + ADS_KEY, 0, null));
                }
            }

            @Override
            public void onReceive(Object frame)
            {
                // The frame is taken as raw bytes and decoded with the platform's default charset.
                print("SocketManager.addSocketTask", "reply " + new String((byte[]) frame));
                // The push reply is the last step, and it ends the run.
                finished = true;
            }
        });
        SocketManager.getInstance().sendConnect();
    }
}
