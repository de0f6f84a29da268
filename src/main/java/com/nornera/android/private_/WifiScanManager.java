/*
 * Runs wifi scans for the location engine and hands the resulting WifiScanResult lists to
 * WifiCallback objects. The listener sets, lastScan and scanInProgress are changed in tasks on
 * workerThread and in onReceive, which is registered with that thread's handler. Callbacks queued
 * through queueListener are batched by a TimedBatchQueue whose flush calls dispatchResults. That
 * method either answers from a scan at most two seconds old or starts a scan and parks the
 * callbacks in pendingListeners. When results arrive or wifi turns off, deliverPending fetches
 * them, stores them in lastScan and calls the general listeners, then the pending ones. start must
 * run first, since it sets wifiManager and registers the receiver.
 */
package com.nornera.android.private_;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.nornera.android.location.LocationEngine;
import com.nornera.android.location.LocationModule;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class WifiScanManager extends BroadcastReceiver implements LocationModule, Thread.UncaughtExceptionHandler
{
    public static final String TAG = LogTagUtils.getTag(WifiScanManager.class);
    // Parameters
    private static long MAX_RESULT_AGE = TimeUnit.MINUTES.toMillis(60);
    /**
     * A stored scan at most this old is handed out without a new scan.
     */
    private static long RECENT_WINDOW = TimeUnit.SECONDS.toMillis(2);

    // Attributes
    private boolean receiverRegistered;
    public WifiManager wifiManager;
    private Pair<List<WifiScanResult>, Long> lastScan;
    private TimedBatchQueue<WifiCallback> resultQueue;
    /**
     * True from startScan until the next broadcast reaches onReceive, and blocks a second
     * startScan meanwhile.
     */
    private boolean scanInProgress;
    private LocationEngine locationComponents;
    private Context context;
    private final MessageHandlerThread workerThread;
    /**
     * Callbacks waiting for the next delivery; each gets one call and is then removed.
     */
    private Set<WifiCallback> pendingListeners;
    /**
     * Callbacks that receive every scan delivered through deliverPending, until removeListener.
     */
    private Set<WifiCallback> listeners;

    public WifiScanManager(LocationEngine locationComponents)
    {
        this(locationComponents, new MessageHandlerThread("WifiScanManager"));
        this.workerThread.setExceptionHandler(this);
    }

    protected WifiScanManager(LocationEngine locationComponents, MessageHandlerThread workerThread)
    {
        this.locationComponents = locationComponents;
        this.context = locationComponents.getContext().getApplicationContext();
        this.workerThread = workerThread;
        // Callbacks added with queueListener are collected here and later passed together to
        // dispatchResults.
        this.resultQueue = new TimedBatchQueue<WifiCallback>(workerThread)
        {
            @Override
            public void flush(List<WifiCallback> callbacks)
            {
                dispatchResults(callbacks);
            }
        };
        this.pendingListeners = new HashSet<WifiCallback>();
        this.listeners = new HashSet<WifiCallback>();
        this.scanInProgress = false;
    }

    private void notifyOne(WifiCallback listener)
    {
        dispatchResults(Collections.singletonList(listener));
    }

    private boolean canScanNow()
    {
        // Needs the change-wifi-state permission on top of what isWifiReady checks.
        return isWifiReady() && ManifestValidator.hasChangeWifiStatePermission(context);
    }

    @Nullable
    private List<WifiScanResult> fetchScanResults()
    {
        if (isWifiReady())
        {
            List<android.net.wifi.ScanResult> results = wifiManager.getScanResults();
            if (results != null)
            {
                return WifiScanResult.fromScanResults(results);
            }
        }
        return null;
    }

    private void deliverPending()
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                List<WifiScanResult> lastScanResults = fetchScanResults();
                // Falls back to the current time when the results carry no timestamp, including
                // when there are none.
                Long lastScanTimestamp = getScanTimestamp(lastScanResults);

                if (lastScanTimestamp == null)
                {
                    lastScanTimestamp = System.currentTimeMillis();
                }

                // When no results could be fetched, lastScan is kept and general listeners are
                // skipped, but pending callbacks are still called with a null list.
                if (lastScanResults != null)
                {
                    // Notify general listeners
                    lastScan = new Pair<List<WifiScanResult>, Long>(
                            lastScanResults,
                            lastScanTimestamp
                    );
                    for (WifiCallback listener : listeners)
                    {
                        // A callback in both sets is skipped here and called once in the pending
                        // loop below.
                        if (!pendingListeners.contains(listener))
                        {
                            listener.onWifiResult(lastScanResults, lastScanTimestamp);
                        }
                    }
                }
                for (WifiCallback pending : pendingListeners)
                {
                    pending.onWifiResult(lastScanResults, lastScanTimestamp);
                }
                pendingListeners.clear();
            }
        });
    }

    private void registerScanReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The worker's handler makes onReceive run on workerThread, alongside the posted tasks.
        context.registerReceiver(this, filter, null, workerThread.getHandler());
    }

    private void unregisterScanReceiver()
    {
        context.unregisterReceiver(this);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected Long getScanTimestamp(List<WifiScanResult> lastScanResults)
    {
        Long scanTimestamp = null;
        // Only the first result's timestamp is used; a null or empty list, or a first result
        // without one, gives null.
        if (lastScanResults != null && lastScanResults.size() > 0 && lastScanResults.get(0).hasTimestamp())
        {
            scanTimestamp = lastScanResults.get(0).getTimestamp();
        }
        return scanTimestamp;
    }

    @Override
    public void start()
    {
        this.workerThread.start();
        this.workerThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Without this permission wifiManager stays null and isWifiReady stays false, so
                // no scan can start.
                if (ManifestValidator.hasWifiStatePermission(context))
                {
                    wifiManager = getWifiManager();
                    registerScanReceiver();
                    receiverRegistered = true;

                    if (isWifiReady())
                    {
                        List<WifiScanResult> scanResults = fetchScanResults();
                        Long scanTimestamp = getScanTimestamp(scanResults);
                        // Example: a scan from 30 minutes ago is kept because 60 minutes exceeds
                        // 30; one from 90 minutes ago is ignored, leaving lastScan null.
                        if (scanTimestamp != null && MAX_RESULT_AGE > System.currentTimeMillis() - scanTimestamp)
                        {
                            lastScan = new Pair<List<WifiScanResult>, Long>(
                                    scanResults,
                                    scanTimestamp
                            );
                        }
                    }
                }
            }
        });

    }

    public void queueListener(final long millis, final WifiCallback listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                resultQueue.add(millis, listener);
            }
        });

    }

    public void addListener(final WifiCallback listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                listeners.add(listener);
            }
        });

    }

    protected WifiManager getWifiManager()
    {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void removeListener(final WifiCallback listener)
    {
        workerThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (listeners.contains(listener))
                {
                    listeners.remove(listener);
                }

                // The callback also leaves the batch queue, but it stays in pendingListeners if it
                // has already been moved there.
                resultQueue.remove(listener);
            }
        });

    }

    protected void dispatchResults(List<WifiCallback> listeners)
    {
        // If there's very recent data,
        // the results can be delivered
        // without requesting a new wifi scan.
        long now = System.currentTimeMillis();
        // Example: a lastScan taken 1.5 s ago is within the 2 s window, so every callback gets it
        // at once with its original timestamp.
        if (lastScan != null && now - lastScan.second <= RECENT_WINDOW)
        {
            for (WifiCallback callback : listeners)
            {
                callback.onWifiResult(lastScan.first, lastScan.second);
            }
        }
        // Otherwise a request must be made to the wifi service,
        // unless it can't start one right now.
        else if (!scanInProgress && canScanNow())
        {
            // Set before startScan so a later dispatch joins pendingListeners instead of starting
            // another scan.
            scanInProgress = true;
            pendingListeners.addAll(listeners);
            wifiManager.startScan();
        }
        // A scan is already running, so wait for its results.
        else if (scanInProgress)
        {
            // If no scan is running and one cannot start, the callbacks are neither called nor
            // kept.
            pendingListeners.addAll(listeners);
        }
    }

    @Override
    public void stop()
    {
        this.workerThread.execute(new Runnable()
        {
            @Override
            public void run()
            {
                workerThread.quit();
                listeners.clear();
                pendingListeners.clear();

                if (receiverRegistered)
                {
                    unregisterScanReceiver();
                }

                wifiManager = null;
                locationComponents.getComponentManager().onComponentStopped(WifiScanManager.this);
            }
        });

    }

    public void requestScan(WifiCallback listener)
    {
        // Checked on the calling thread; when scanning is possible, the callback goes through
        // dispatchResults like a queued one.
        if (canScanNow())
        {
            workerThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyOne(listener);
                }
            });
        }
        else
        {
            // Otherwise the callback is added to pendingListeners in one task and deliverPending
            // posts a second, so it receives whatever results the manager already holds, or null.
            workerThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    pendingListeners.add(listener);
                }
            });
            deliverPending();
        }
    }

    @Override
    public void refresh()
    {

    }

    public Pair<List<WifiScanResult>, Long> getLastScan()
    {
        return lastScan;
    }

    @Nullable
    public List<WifiScanResult> getScanResults()
    {
        Pair<List<WifiScanResult>, Long> scan = lastScan;
        // lastScan is read once into a local, so the null check and the read use the same pair
        // even if the worker replaces it.
        return scan != null ? scan.first : null;
    }

    public long getScanTime()
    {
        Pair<List<WifiScanResult>, Long> scan = lastScan;
        // 0 means no scan has been stored.
        return scan != null ? scan.second : 0;
    }

    public boolean isWifiReady()
    {
        // True only with a location permission or the exemption, a WifiManager set by start, and
        // wifi switched on.
        return (ManifestValidator.isLocationPermissionExempt() || ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) || ManifestValidator.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) && wifiManager != null && wifiManager.isWifiEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Flag the scan as no longer in progress
        scanInProgress = false;
        // Notify the pending listeners when scan results arrive
        // or when the wifi gets disabled
        if (intent.hasExtra(WifiManager.EXTRA_WIFI_STATE))
        {
            // Only the wifi-state broadcast carries EXTRA_WIFI_STATE; other states, such as
            // enabling, clear scanInProgress without a delivery.
            if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_DISABLED)
            {
                deliverPending();
            }
        }
        else
        {
            // The scan-results broadcast lacks that extra, so it always leads to a delivery.
            deliverPending();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // Marks this module as failed with the component manager before the error is reported.
        this.locationComponents.getComponentManager().onComponentFailed(this);
        // Report the error
        ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.LOCATION);
    }
}
