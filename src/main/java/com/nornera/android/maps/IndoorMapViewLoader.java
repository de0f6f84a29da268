/*
 * Loads a retail's floor maps, stores and route graph for an IndoorMapView and lets callers move
 * between floors. setRetail, nextFloor, previousFloor and setRetailMap clear the pending queue and
 * then submit a task to a single-thread executor, so at most the latest request waits behind the
 * one running. RetailLoadTask gets the map list from the cache or the network, sorts and indexes
 * it, then starts an ExtrasLoadThread for stores and the route. MapLoadTask gets one floor's SVG
 * and hands it to the view on the main thread. Listener callbacks go through the main looper, and
 * destroy stops all work and makes isActive false.
 */
package com.nornera.android.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.nornera.android.NorneRa;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.listeners.StoresRequestListener;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.exception.InvalidFloorException;
import com.nornera.android.exception.RetailMapImageInvalidException;
import com.nornera.android.exception.RouteUnavailableException;
import com.nornera.android.exception.StoresUnavailableException;
import com.nornera.android.exception.util.ExceptionMapping;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.maps.views.IndoorMapView;
import com.nornera.android.models.Location;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.Graph;
import com.nornera.android.private_.GraphNode;
import com.nornera.android.private_.NetworkException;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.RetailCache;
import com.nornera.android.private_.RetailRequests;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class IndoorMapViewLoader
{
    private static final String TAG = LogTagUtils.getTag(IndoorMapViewLoader.class);

    // data
	private volatile Retail retail;
	/**
	 * Sorted by floor once loaded, so a position in this list is the floor index that
	 * currentFloorIndex and MapLoadTask use.
	 */
	private volatile List<RetailMap> maps;
	/**
	 * Keyed by the map's floor number, which need not equal its position in maps.
	 */
	private volatile SparseArray<RetailMap> mapsByFloor;
	private volatile HashMap<String,RetailMap> mapsById;
	private RetailMap currentMap;
	/**
	 * A position in maps, not a floor number; null until a floor is chosen or after setRetail or
	 * destroy.
	 */
	private Integer currentFloorIndex;

	private final IndoorMapView mapView;
	private volatile MapViewLoadListener listener;
	private volatile RetailCache cache;
    /**
     * Set by destroy and read by isActive from worker, extras and main threads.
     */
    private volatile boolean destroyed;

	// pool
	private final ThreadPoolExecutor executor;
	private final LinkedBlockingQueue<Runnable> taskQueue;
	private final Handler mainHandler;

	private volatile Thread extrasThread;
	
	public IndoorMapViewLoader(IndoorMapView mapView)
	{
		this.mapView = mapView;
		taskQueue = new LinkedBlockingQueue<Runnable>();
		// One core thread over an unbounded queue runs tasks one at a time in submit order, so
		// clearing taskQueue drops only tasks not yet started.
		executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, taskQueue);
		mainHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Matches by id rather than by reference; returns null when absent so checkFloor rejects it.
	 * Example: ids [a, b, c] and a map with id b give 1.
	 */
	private Integer indexOf(List<RetailMap> maps, RetailMap map)
	{
		int index = 0;
		for(RetailMap iterator : maps)
		{
			if(iterator.getId().equals(map.getId()))
			{
				return index;
			}
			index++ ;
		}
		return null;
	}
	
	/**
	 * Always logs, but calls the listener only when it is non-null and the loader is active, and
	 * always on the main thread.
	 */
	private void notifyError(final MapViewLoadListener listener, final NorneRaAPIException e)
    {
        NorneRaLogger.logWarning("IndoorMapView error: " + e.getFormattedMessage());

        if(listener != null && isActive())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    listener.onLoadError(e);
                }
            });
        }
    }
	
	/**
	 * Example: with 3 maps, indexes 0 to 2 pass and 3 or null fail. Reads maps, so callers run
	 * checkRetailLoaded first.
	 */
	private boolean isValidFloor(Integer floorIndex)
	{
		return floorIndex != null && floorIndex >= 0 && floorIndex < maps.size();
	}

	private boolean checkFloor(Integer floorIndex, String message)
	{
		if(!isValidFloor(floorIndex))
		{
			InvalidFloorException e = new InvalidFloorException("The retail does not have " + message);
            notifyError(listener, e);
			return false;
		}
		return true;
	}
	
	/**
	 * Tells apart two cases: no retail set at all, and a retail set whose map list is still
	 * loading, since setRetail nulls maps until RetailLoadTask succeeds.
	 */
	private boolean checkRetailLoaded(String message)
	{
		if(retail == null)
		{
			NorneRaAPIException e = new NorneRaAPIException(
					"You need to load a retail before using this operation (" + message + ")");
            notifyError(listener, e);
			return false;
		}
		else
		{
			if(maps == null)
			{
				NorneRaAPIException e = new NorneRaAPIException(
						"Retail not loaded. Wait the setRetail to finish before using this operation (" + message + ")");
                notifyError(listener, e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Removes only queued tasks; a task already running goes on to the end.
	 */
	private void clearTaskQueue()
	{
		// try to clear pending tasks
		taskQueue.clear();
	}
	
	/**
	 * Runs on the executor thread and blocks it until the maps request ends, so a later
	 * MapLoadTask cannot start before maps is assigned.
	 */
	class RetailLoadTask implements Runnable
	{
		private final Retail retail;
		private final MapViewLoadListener listener;
		
		public RetailLoadTask(Retail retail, MapViewLoadListener listener)
		{
			this.retail = retail;
			this.listener = listener;
		}

		@Override
		public void run()
		{
			SdkInitializer.ensureInitialized(mapView.getContext(), DevModeChecker.ErrorCategory.SDK);

			NorneRaLogger.logInfo("IndoorMapView is loading the retail with id " + retail.getId());
			
			ResultListener<List<RetailMap>> mapsListener = new ResultListener<List<RetailMap>>()
			{
				@Override
                public void onError(NorneRaException e)
				{
                    // Reports first, then wakes the waiting run so the executor thread is
                    // released.
                    notifyError(listener, ExceptionMapping.parseException(e));
					synchronized(RetailLoadTask.this)
					{
						RetailLoadTask.this.notifyAll();
					}
				}

				@Override
				public void onSuccess(final List<RetailMap> retailMaps)
				{
					// Sorts the given list in place, which may be the list the cache returned.
					Collections.sort(retailMaps, RetailMap.getComparatorByFloor());
					
					// The maps of a retail that a later setRetail has replaced are dropped, so
					// they never stand for the new retail's.
					if(IndoorMapViewLoader.this.retail != retail)
					{
						synchronized(RetailLoadTask.this)
						{
							RetailLoadTask.this.notifyAll();
						}
						return;
					}

					// Published before the lookups are built, so checkRetailLoaded passes as soon
					// as maps is non-null.
					maps = retailMaps;
					IndoorMapViewLoader.this.retail = retail;
					
					// An empty map list is reported as an error.
					if(maps.size() > 0)
					{
						mapsByFloor = new SparseArray<RetailMap>(retailMaps.size());
						mapsById = new HashMap<String,RetailMap>(retailMaps.size());
						
						for(RetailMap map : retailMaps)
						{
							// Maps arrive sorted by floor, so appends are in key order; a second
							// map on the same floor replaces the first here, as a repeated id does
							// in mapsById.
							mapsByFloor.append(map.getFloor(), map);
							mapsById.put(map.getId(), map);
						}
						
						if(isActive() && RetailLoadTask.this.listener != null)
						{
							mainHandler.post(new Runnable()
							{
								@Override
								public void run()
								{
									listener.onRetailLoadFinished(retail, retailMaps);
								}
							});
						}
						if(isActive())
						{
							// start extra load thread (stores and route), with or without a listener
							extrasThread = new ExtrasLoadThread(retail, listener);
							extrasThread.start();
						}
					}
					else
					{
						notifyError(listener, new NorneRaAPIException("The retail " + retail.getId() + " has no maps"));
					}

					// Wakes run on every path through onSuccess, including the empty-list error.
					synchronized(RetailLoadTask.this)
					{
						RetailLoadTask.this.notifyAll();
					}
				}

			};
			
			// cached retail maps
			List<RetailMap> mapResults = cache.getRetailMaps();

			if(mapResults == null)
			{
				// request retail
				Request request = RetailRequests.requestRetailMaps(mapView.getContext(), retail.getId(), mapsListener);

				// An interrupt only repeats the check, so the loop ends only when the request
				// reports it has terminated.
				synchronized(this)
				{
					// wait until it completes
					while(!request.isTerminated())
					{
						try
						{
							wait();
						}
						catch(InterruptedException e)
						{
						}
					}
				}

			}
			else
			{
				// The cached path runs the callback synchronously on this thread; its notifyAll
				// then finds no waiter.
				mapsListener.onSuccess(mapResults);
			}
			
		}
	}
	
	/**
	 * Started once per successful retail load; interrupted and dropped by destroy.
	 */
	class ExtrasLoadThread extends Thread
	{
		private final Retail retail;
		private final MapViewLoadListener listener;

		public ExtrasLoadThread(Retail retail, MapViewLoadListener listener)
		{
			super("NorneRa IndoorMapView Extras Thread");
			this.retail = retail;
			this.listener = listener;
		}
		
		/**
		 * Uses cached stores when present, otherwise requests them in the device's default locale;
		 * success hands the list to the view, failure is wrapped as StoresUnavailableException.
		 */
		private void loadStores(Context context, Retail retail, final MapViewLoadListener listener)
		{
			// request stores
			StoresRequestListener storesListener = new StoresRequestListener()
			{
				@Override
				public void onRequestFailed(NorneRaAPIException e)
				{
					StoresUnavailableException exception = new StoresUnavailableException(
							"Stores request has failed. " + e.getLocalizedMessage(), e);
					notifyError(listener, exception);
				}

				@Override
				public void onRequestFinished(List<Store> stores)
				{
					mapView.setStores(stores);
				}

			};

			// loads stores
			List<Store> storeResults = cache.getStores();

			if(storeResults == null)
			{
				NorneRa.requestStores(context, retail.getId(), 
						Locale.getDefault(), storesListener);
			}
			else
			{
				storesListener.onRequestFinished(storeResults);
			}
		}
		
		/**
		 * Uses the cached graph when present, otherwise requests it; both error branches report
		 * RouteUnavailableException, with a message that tells network failures apart from others.
		 */
		private void loadRoute(Context context, Retail retail, final MapViewLoadListener listener)
		{
			// loads route
			ResultListener<Graph<GraphNode>> routeListener = new ResultListener<Graph<GraphNode>>()
			{
				@Override
                public void onSuccess(Graph<GraphNode> graph)
				{
					mapView.setGraph(graph);
				}

				@Override
                public void onError(NorneRaException e)
				{
					if(e instanceof NetworkException)
					{
						RouteUnavailableException exception = new RouteUnavailableException(
								"Route request has failed", e);
                        notifyError(listener, exception);
					}
					else
					{
						RouteUnavailableException exception = new RouteUnavailableException(
								"Route is unavaialble", e);
                        notifyError(listener, exception);
					}
				}

			};
			
			// cached route graph
			Graph<GraphNode> routeResults = cache.getGraph();

			if(routeResults == null)
			{
				RetailRequests.requestGraph(context, retail.getId(), routeListener);
			}
			else
			{
				routeListener.onSuccess(routeResults);
			}

		}
		
		@Override
		public void run()
		{
		    // Checks isActive again before the route stage, so destroy after the stores step skips
		    // the route; the route loads only when the view's options enable it.
		    if(isActive())
            {
                Context context = mapView.getContext();
                if(context != null)
                {
                    IndoorMapView.Options options = mapView.getOptions();

                    loadStores(context, retail, listener);

                    if(isActive())
                    {
                        if(options.isRouteEnabled())
                        {
                            loadRoute(context, retail, listener);
                        }
                    }
                }
            }
		}
	}
	
	/**
	 * Keeps the retail that was current at submit time so results can be dropped if setRetail
	 * replaces it before the map shows.
	 */
	class MapLoadTask implements Runnable
	{
		private final MapViewLoadListener listener;
		private final int floorIndex;
		private final Retail retail;
		
		public MapLoadTask(int floorIndex, MapViewLoadListener listener, Retail retail)
		{
			this.listener = listener;
			this.floorIndex = floorIndex;
			this.retail = retail;
		}
		
		@Override
		public void run()
		{
			NorneRaLogger.logInfo("IndoorMapView is loading the retail map at position " + floorIndex);

			// Reads the field once, so the get below uses one list even if setRetail replaces the
			// field meanwhile.
			final List<RetailMap> maps = IndoorMapViewLoader.this.maps;
			
			if(checkRetailLoaded("Load map at index " + floorIndex))
			{
				// get map
				final RetailMap map = maps.get(floorIndex);
	
				if(isActive())
				{
					// load map
					if(checkRetailLoaded("Switch to map " + map))
					{
						ResultListener<MapSvgObject> svgListener = new ResultListener<MapSvgObject>()
						{

							@Override
                            public void onError(NorneRaException e)
							{
								// Releases the waiting run first, then reports the mapped error.
								synchronized(MapLoadTask.this)
								{
									MapLoadTask.this.notifyAll();
								}

                                notifyError(listener, ExceptionMapping.parseException(e));
							}

							@Override
							public void onSuccess(final MapSvgObject svgObject)
							{
								// May run on a network callback thread or, for a cached SVG, on
								// the executor thread, so view work is moved to the main thread.
								if(isActive())
								{
									// load image on the ui thread
									TaskScheduler.runOnMainThread(new Runnable()
									{

										@Override
										public void run()
										{
											// A floor of a retail that setRetail or destroy has replaced since
											// is not shown.
											if(retail != IndoorMapViewLoader.this.retail)
											{
												return;
											}
											try
											{
												// Set only after the staleness check, on the main
												// thread, which is where hasNextFloor and
												// hasPreviousFloor read it.
												currentMap = map;
												mapView.loadRetailMap(map, svgObject);
												
												if(listener != null)
												{
													listener.onRetailMapLoadFinished(map);
												}
											}
											catch(RetailMapImageInvalidException e)
											{
                                                // currentMap already points at this map when its
                                                // image is rejected.
                                                notifyError(listener, e);
											}
										}
									});
								}

								synchronized(MapLoadTask.this)
								{
									MapLoadTask.this.notifyAll();
								}
							}

						};

						// useful if we already have map in memory
						MapSvgObject cachedSvgObject = cache.getMapSvg(map.getId());

						if(cachedSvgObject == null)
						{
							// Sending the request while holding the monitor keeps the callback's
							// notifyAll from running until wait has released it.
							synchronized(MapLoadTask.this)
							{
								Request request = RetailRequests.requestMapSvg(mapView.getContext(), retail.getId(), map.getId(), true, svgListener);

								// wait until it completes
								while(!request.isTerminated())
								{
									try
									{
										wait();
									}
									catch(InterruptedException e)
									{
									}
								}
							}

						}
						else
						{
							// Synchronous; the notifyAll inside onSuccess finds no waiter.
							svgListener.onSuccess(cachedSvgObject);
						}
					}

				}
	
			}
		}
	}

	// public API
	public RetailMap getMapByFloor(int floor)
	{
		// Null until the retail's maps have loaded; the key is the floor number, not the index.
		return mapsByFloor == null ? null : mapsByFloor.get(floor);
	}
	
	public RetailMap getMapById(String id)
	{
		return mapsById == null ? null : mapsById.get(id);
	}
	
	/**
	 * With no floor chosen yet the index starts at -1, so the first call loads index 0. Example:
	 * with 3 maps at index 2, checkFloor(3) fails, an InvalidFloorException reaches the listener
	 * and the index stays 2.
	 */
	public void nextFloor()
	{
		CommonUtils.checkState("IndoorMapView data change error");
		
		if(checkRetailLoaded("NextFloor"))
		{
			if(currentFloorIndex == null)
			{
				currentFloorIndex = -1;
			}
			
			if(checkFloor(currentFloorIndex + 1, "a next floor"))
			{
				currentFloorIndex++;
				// Dropping queued loads means rapid calls leave only the newest floor waiting.
				clearTaskQueue();
				executor.submit(new MapLoadTask(currentFloorIndex, listener, retail));
			}
		}
		
	}
	
	public void setListener(MapViewLoadListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Assigns listener and retail before submitting, so tasks still running for the previous
	 * retail see the mismatch and drop their results. Resets floor state and clears the view's
	 * graph at once, and makes a new cache keyed by this retail's id.
	 */
	public void setRetail(Retail retail, MapViewLoadListener listener)
	{
		CommonUtils.checkNotNull(retail, "Retail");
		CommonUtils.checkNotEmpty(retail.getId(), "Retail id");

		this.listener = listener;
		this.retail = retail;

		clearTaskQueue();
		
		// create cache
		cache = new RetailCache(mapView.getContext(), retail.getId());
		
		// invalidate: the old retail's maps and route graph are not this one's
		currentFloorIndex = null;
		currentMap = null;
		maps = null;
		mapsByFloor = null;
		mapsById = null;
		mapView.setGraph(null);

		// load retail
		executor.submit(new RetailLoadTask(retail, this.listener));
	}

	/**
	 * The position is found by id, so a map not in the loaded list gives null and is reported as
	 * an invalid floor.
	 */
	public void setRetailMap(RetailMap map)
	{
		CommonUtils.checkState("IndoorMapView data change error");
		
		if(checkRetailLoaded("SetRetailMap"))
		{
			Integer floorIndex = indexOf(maps, map);
			if(checkFloor(floorIndex, " a map with floor " + map.getFloor()))
			{
				currentFloorIndex = floorIndex;
				clearTaskQueue();
				executor.submit(new MapLoadTask(floorIndex, listener, retail));
			}
		}
		
	}

	/**
	 * A null location matches any loaded retail; otherwise the retail ids must be equal.
	 */
	public boolean matchesLocation(Location location)
	{
		return retail != null && 
				(location == null || retail.getId().equals(location.getRetailId()));
	}
	
	/**
	 * Linear scan returning the first match in floor order; getMapByFloor does the same lookup
	 * through the SparseArray.
	 */
	public RetailMap findMapByFloor(int floor)
	{
		for(RetailMap map : maps)
		{
			if(map.getFloor() == floor)
			{
				return map;
			}
		}
		return null;
	}
	
	/**
	 * With no floor chosen the index starts at 1, so the first call loads index 0.
	 */
	public void previousFloor()
	{
		CommonUtils.checkState("IndoorMapView data change error");

		if(checkRetailLoaded("PreviousFloor"))
		{
			if(currentFloorIndex == null)
			{
				currentFloorIndex = 1;
			}
			if(checkFloor(currentFloorIndex - 1, "a previous floor"))
			{
				currentFloorIndex--;
				clearTaskQueue();
				executor.submit(new MapLoadTask(currentFloorIndex, listener, retail));
			}
		}
		
	}
	
	public boolean hasNextFloor()
	{
		// False until a floor has been shown, because currentMap is set only then.
		return currentMap != null && isValidFloor(currentFloorIndex + 1);
	}

	public boolean hasPreviousFloor()
	{
		return currentMap != null && isValidFloor(currentFloorIndex - 1);
	}

    public boolean isRetailLoaded()
    {
        return retail != null;
    }
	
	/**
	 * shutdownNow interrupts the running task and ends the executor, and the listener is nulled so
	 * later notifyError calls deliver nothing.
	 */
	public void destroy()
	{
	  	destroyed = true;
		executor.shutdownNow();
		if(extrasThread != null)
		{
			extrasThread.interrupt();
			extrasThread = null;
		}
		
		// try to clear pending tasks
		clearTaskQueue();
			
		// clear references
		retail = null;
		currentMap = null;
		maps = null;
		listener = null;
		currentFloorIndex = null;
	}

    /**
     * Every callback and background stage checks this before touching the view or the listener.
     */
    public boolean isActive()
    {
        return !destroyed && mapView != null;
    }
}
