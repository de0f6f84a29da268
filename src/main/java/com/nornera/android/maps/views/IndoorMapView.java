package com.nornera.android.maps.views;

import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nornera.android.R;
import com.nornera.android.exception.RetailMapImageInvalidException;
import com.nornera.android.location.LocationError;
import com.nornera.android.location.listeners.LocationListener;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.maps.IndoorMapViewLoader;
import com.nornera.android.maps.MapViewLoadListener;
import com.nornera.android.models.Location;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.private_.Graph;
import com.nornera.android.private_.GraphNode;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.resources.ui.views.InteractiveView;
import com.nornera.android.resources.ui.views.MapImageView;

import java.util.List;

public class IndoorMapView extends InteractiveView
{

	static final String TAG = LogTagUtils.getTag(IndoorMapView.class);

	private static final long PERIOD_FOR_60_FPS = 16;
	
	private static final String MAIN_THREAD_VALIDATION_TAG = "IndoorMapView data change error";

	/*
	 * Base variables
	 */
	
	private MapImageView mMapImageView;	

	private Options mOptions;

	/*
	 * Inset elements data
	 */

	private RouteView mRouteView;
	
	private CloseRouteView mCloseRouteView;

	private BalloonView mBalloonView;

	private UserPositionView mUserPositionView;

	private Graph<GraphNode> mGraph;

	/*
	 * Utils
	 */

	private boolean locationEnabled;

	private IndoorMapView.MapState mState;

	private RetailMap mRetailMap;

	private IndoorMapViewLoader mManager;

	private LocationListener mInternalLocationListener;

	private LocationListener mLocationListener;

	private boolean mIsTrackUserEnabled;

	private int mBalloonLayoutResId;

	private int mCloseRouteLayoutResId;

	private int mCloseRouteGravity;

	private int mCloseRouteXOffset;

	private int mCloseRouteYOffset;

	private int mRouteNotAvailableErrorStringId;

	private int mDifferentFloorsErrorStringId;

	private Store mClickedStore;

	private long mLastValidUserLocationReceivedTimestamp;

	public IndoorMapView(Context context)
	{
		super(context);
		init(context);
	}

	public IndoorMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public IndoorMapView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * After this call mClickedStore is null, so tapping the same store again shows a fresh
	 * balloon.
	 */
	private void dismissBalloon()
	{
		removeView(mBalloonView);
		mBalloonView = null;
		mClickedStore = null;
	}

	private void dismissHighlightStore()
	{
		mMapImageView.resetSelection();
	}

	private void init(Context context)
	{
		if (!isInEditMode())
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// Software layer rendering is used on API 11 and above. It is skipped in edit
				// mode, where no fields are initialised at all.
				setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			setBalloonLayoutResId(R.layout.ilm_balloon);
			setCloseRouteLayout(R.layout.ilm_close_route);
			setDifferentFloorsErrorStringId(R.string.ilm_error_different_floors);
			setRouteNotAvailableErrorStringId(R.string.ilm_error_graph_not_found);

			mOptions = Options.defaultOptions();

			mState = MapState.EMPTY;

			mManager = new IndoorMapViewLoader(this);

			mMapImageView = new MapImageView(context);

			// This is the Gravity value used when setCloseRouteGravity is never called.
			mCloseRouteGravity = Gravity.FILL_VERTICAL;

			mInternalLocationListener = new LocationListener()
			{

				// Location events are forwarded to mLocationListener, which is never assigned
				// here, so it must be set before this listener is registered.
				@Override
				public void onLocationError(LocationError locationError)
				{
					mLocationListener.onLocationError(locationError);
				}

				@Override
				public void onLocationReceived(Location location)
				{
					setUserLocation(location);
					mLocationListener.onLocationReceived(location);
				}
			};

			addView(mMapImageView);
		}
	}

	/**
	 * Clearing the route returns the view to LOADED, so later location updates no longer drive
	 * route progress.
	 */
	private void onCloseRouteButtonClick()
	{
		mRouteView.clearRoute();
		mCloseRouteView.setVisibility(View.GONE);
		dismissHighlightStore();
		mState = MapState.LOADED;
	}

	/**
	 * This is idempotent: repeated arrivals within 5 units do not re-notify the close-route bar.
	 */
	private void onGoalIsReached()
	{
		if (mState != MapState.GOAL_IS_REACHED)
		{
			if (mCloseRouteView != null)
			{
				mCloseRouteView.setGoalReached(true);
			}
			mState = MapState.GOAL_IS_REACHED;
		}
	}

	private void onTraceRouteClick(final Store store)
	{
		Location userLocation = mUserPositionView != null ? mUserPositionView.getUserPosition() : null;
		// Routing needs both a route and a known user position. If either is missing (also when
		// the options disable them), the "route not available" message is shown for 3000 ms,
		// unless its resource id is 0.
		if (mRouteView != null && mRouteView.hasRoute() && userLocation != null)
		{
			// Floors must match exactly. When they differ, the message is formatted with the
			// user's map name first and the displayed map name second, and it is skipped if no map
			// exists for the user's floor or the resource id is 0.
			if (userLocation.getFloor() == mRetailMap.getFloor())
			{
				// The balloon is dismissed before tracing, so the balloon shown below in the
				// other-floor branch is still the one the user tapped.
				dismissBalloon();
				
				// A result of 1 means the user already stands at the store: no route bar,
				// highlight or navigation state is set up.
				if (traceRouteFromUser(store) == RouteView.GOAL_REACHED)
				{
					// user in goal
					onGoalIsReached();
				}
				else
				{
					showHighlightStore(store);
					showCloseRouteView();
					centralize(mRouteView, true);
					mIsTrackUserEnabled = true;
					mState = MapState.NAVIGATING;
				}
			}
			else
			{
				RetailMap map = mManager.findMapByFloor(userLocation.getFloor());
				if (map != null && mDifferentFloorsErrorStringId != 0)
				{
					String message = getContext().getString(mDifferentFloorsErrorStringId);
					mBalloonView.showMessage(String.format(message, map.getName(), mRetailMap.getName()));
				}
			}
		}
		else
		{
			if (mRouteNotAvailableErrorStringId != 0)
			{
				String message = getContext().getString(mRouteNotAvailableErrorStringId);
				mBalloonView.showMessage(message, 3000L);
			}
		}
	}

	private void showBalloonOnStore(final Store store)
	{
		if (mBalloonLayoutResId != 0)
		{
			// Only one balloon exists at a time. Any previous balloon is removed before the new
			// one is created.
			dismissBalloon();
			mBalloonView = new BalloonView(getContext(), store, mBalloonLayoutResId);
			mBalloonView.setButtonClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					onTraceRouteClick(store);
				}
			});
			addView(mBalloonView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			centralize(mBalloonView, true);
			mClickedStore = store;
		}
	}

	private void showCloseRouteView()
	{
		if (mCloseRouteLayoutResId != 0)
		{
			// The close-route bar is created once and then only shown or hidden. Later calls to
			// setCloseRouteGravity or setCloseRouteLayout do not affect it after creation.
			if (mCloseRouteView == null)
			{
				mCloseRouteView = new CloseRouteView(getContext(), mCloseRouteLayoutResId, mCloseRouteGravity, mCloseRouteXOffset, mCloseRouteYOffset);
				mCloseRouteView.setButtonClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						onCloseRouteButtonClick();
					}
				});
				addView(mCloseRouteView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, mCloseRouteGravity));
			}
			mCloseRouteView.setGoalReached(false);
			mCloseRouteView.setVisibility(View.VISIBLE);
		}
	}

	private void showHighlightStore(Store store)
	{
		mMapImageView.onTap(store.getPoint());
	}

	/**
	 * Every child except the close-route bar is detached. The centre view is reset first so that
	 * centring does not refer to a removed child.
	 */
	private void unattachChildren()
	{
		setCenterView(null);
		if (mMapImageView != null && mMapImageView.getParent() != null)
		{
			removeView(mMapImageView);
		}
		if (mUserPositionView != null && mUserPositionView.getParent() != null)
		{
			removeView(mUserPositionView);
		}
		if (mRouteView != null && mRouteView.getParent() != null)
		{
			removeView(mRouteView);
		}
		if (mBalloonView != null && mBalloonView.getParent() != null)
		{
			removeView(mBalloonView);
		}
	}

	/**
	 * Clears the map
	 */
	public void clear()
	{
		// The loader cannot be reused once destroyed, so a new one takes its place and the view is
		// EMPTY again: another retail can be set, and options changed.
		mManager.destroy();
		mManager = new IndoorMapViewLoader(this);
		mState = MapState.EMPTY;
		mRetailMap = null;
		mClickedStore = null;
		setGraph(null);
		if (mCloseRouteView != null)
		{
			mCloseRouteView.setVisibility(View.GONE);
		}
		unattachChildren();
		if (mMapImageView != null)
		{
			if (mMapImageView.getMapDrawable() != null)
			{
				mMapImageView.clearMap();
			}
		}
	}

	/**
	 * Centralizes user position
	 */
	public void focusOnUserPosition()
	{
		centralize(mUserPositionView, false);
	}

	/**
	 * @return the options used to create this Map View
	 */
	public Options getOptions()
	{
		return mOptions;
	}

	/**
	 *
	 * @return whether this Retail has next floor
	 */
	public boolean hasNextFloor()
	{
		return mManager.hasNextFloor();
	}

	/**
	 *
	 * @return whether this Retail has previous floor
	 */
	public boolean hasPreviousFloor()
	{
		return mManager.hasPreviousFloor();
	}

	/**
	 * Check whether a retail map has been set
	 * @return whether a retail map has been loaded
	 */
	public boolean hasRetailMapLoaded(){
		return (mRetailMap != null);
	}

	/**
	 *
	 * @return whether the Retail is loaded onto the Map View
	 */
	public boolean isRetailLoaded()
	{
		return mManager.isRetailLoaded();
	}

	/**
	 * @return whether the track user feature is enabled
	 */
	public boolean isTrackUserEnabled()
	{
		return mIsTrackUserEnabled;
	}

	/**
	 * Internally used, do not use this method!
	 */
	public void loadRetailMap(RetailMap retailMap, MapSvgObject mapSvgObject) throws RetailMapImageInvalidException
	{
		// The view stays invisible while children are detached and re-added, so a half-built map
		// is never drawn.
		setVisibility(View.INVISIBLE);
		// The state before loading is kept so that reloading a floor during navigation keeps
		// NAVIGATING or GOAL_IS_REACHED; only the first load moves EMPTY to LOADED.
		MapState state = mState;
		if (mState == MapState.EMPTY)
		{
			state = MapState.LOADED;
		}
		unattachChildren();
		if (mMapImageView.getMapDrawable() != null)
		{
			mMapImageView.clearMap();
		}
		// The check runs after the old map has been cleared and the children detached, so a failed
		// load leaves an empty view that is still INVISIBLE.
		if (retailMap == null || mapSvgObject == null)
		{
			throw new RetailMapImageInvalidException("The RetailMap either does not possess a bitmap or it is recycled");
		}
		mMapImageView.setMap(retailMap, mapSvgObject);
		addView(mMapImageView);
		// Children are added in drawing order: the map image first, then the route, then the
		// balloon and the user pin. The close-route bar is brought to the front so the freshly
		// added route does not cover it.
		if (mOptions.routeEnabled)
		{
			if (mRouteView == null)
			{
				mRouteView = new RouteView(getContext());
				mRouteView.setGraph(mGraph);
			}
			mRouteView.setMap(retailMap, mapSvgObject);
			addView(mRouteView);
			if (mCloseRouteView != null)
			{
				bringChildToFront(mCloseRouteView);
			}
		}
		// The balloon is re-attached only when the selected store belongs to the map being loaded.
		// Switching to another floor leaves it detached but still referenced, and mClickedStore
		// stays set.
		if (mOptions.userInteractionEnabled && mClickedStore != null && mClickedStore.getRetailMapId().equals(retailMap.getId()))
		{
			addView(mBalloonView);
		}
		if (mOptions.userPositionEnabled)
		{
			if (mUserPositionView == null)
			{
				mUserPositionView = new UserPositionView(getContext());
			}
			Location userPosition = mUserPositionView.getUserPosition();
			// The user pin is attached only when the last known position is on this map's floor.
			if (userPosition != null && userPosition.getFloor() == retailMap.getFloor())
			{
				addView(mUserPositionView);
			}
		}
		setCenterView(mMapImageView);
		centralize(mMapImageView, false);
		setVisibility(View.VISIBLE);
		// Any floor load stops user tracking; it must be turned on again explicitly.
		mIsTrackUserEnabled = false;
		mState = state;
		mRetailMap = retailMap;
		invalidate();
	}

	@Override
	public void onLongPress(PointF pointF)
	{
	}

	/**
	 * Internal event handling method, do not use it!
	 */
	@Override
	public void onPointClick(PointF pointF)
	{
		if (mOptions.isUserInteractionEnabled())
		{
			switch (mState)
			{
				case LOADED:
				case NAVIGATING:
				// Taps are handled in every state except EMPTY. Tapping outside any store closes
				// the balloon but keeps any route.
				case GOAL_IS_REACHED:

					Store store = mMapImageView.findStoreAt(pointF);
					if (store != null)
					{
						onStoreSelected(store);
					}
					else
					{
						dismissBalloon();
					}
					break;
				case EMPTY: // Do nothing
			}
		}
	}

	@Override
	public void onScroll(float distanceX, float distanceY)
	{
		// Any manual pan stops the view from following the user.
		mIsTrackUserEnabled = false;
	}

	public void onStoreSelected(Store store)
	{
		// Tapping the store that is already selected does nothing, so the listener is not notified
		// twice. Stores from another map are ignored.
		if (!store.equals(mClickedStore) &&
				mRetailMap != null && mRetailMap.getId().equals(store.getRetailMapId()))
		{
			if (mStoresListener != null)
			{
				mStoresListener.onStoreClick(store);
			}
			showBalloonOnStore(store);
		}
	}

	/**
	 * Changes the map balloon layout
	 * @param resId the new layout's resource id
	 */
	public void setBalloonLayoutResId(int resId)
	{
		mBalloonLayoutResId = resId;
	}

	public void setCloseRouteGravity(int gravity, int xOffset, int yOffset)
	{
		mCloseRouteGravity = gravity;
		mCloseRouteXOffset = xOffset;
		mCloseRouteYOffset = yOffset;
	}

	public void setCloseRouteLayout(int resId)
	{
		mCloseRouteLayoutResId = resId;
	}

	/**
	 * Changes the error string shown when the user is on a different floor than the displayed map
	 * @param resId the new error string's resource id. If you want to ignore this case, set 0 (ZERO)
	 */
	public void setDifferentFloorsErrorStringId(int resId)
	{
		mDifferentFloorsErrorStringId = resId;
	}

	public void setGraph(Graph<GraphNode> graph)
	{
		// Kept for the route view, which is created only with the first map
		mGraph = graph;
		if (mRouteView != null)
		{
			mRouteView.setGraph(graph);
		}
	}

	/**
	 * Sets the color used for halls
	 * @param color the new hall color
	 */
	public void setHallColor(int color)
	{
		mMapImageView.setHallColor(color);
	}

	/**
	 * Changes the highlight color
	 * @param color the new highlight color, in 4 component ARGB format
	 */
	public void setHighlightColor(int color)
	{
		mMapImageView.setHighlightColor(color);
	}

	public void setNextFloor()
	{
		CommonUtils.checkState(MAIN_THREAD_VALIDATION_TAG);
		mManager.nextFloor();
	}

	/**
	 * Sets the listener to log the map loading process onto the client's UI
	 * @param listener MapViewLoadListener to be informed of the current state of the Map View
	 */
	public void setOnMapViewLoadListener(MapViewLoadListener listener)
	{
		mManager.setListener(listener);
	}

	private OnStoreClickListener mStoresListener;

	/**
	 * Sets the listener responsible for detecting when the user has tapped on a store
	 * @param listener the OnStoreClickListener that will be notified of store clicks
	 */
	public void setOnStoreClickListener(OnStoreClickListener listener)
	{
		mStoresListener = listener;
	}

	/**
	 * Sets the Map Options that will customize some aspects of this MapView
	 * @param options Options to be used
	 */
	public void setOptions(Options options) {
		// Options cannot change after the first map load, because the child views were built from
		// them, until clear() empties the view.
		if (mState != MapState.EMPTY){
			throw new UnsupportedOperationException("You can not change the map options after loading it");
		}
		mOptions = options;
		setScaleActivated(options.isZoomEnabled());
		setFlingActivated(options.isTranslationEnabled());
	}

	public void setPreviousFloor()
	{
		CommonUtils.checkState(MAIN_THREAD_VALIDATION_TAG);
		mManager.previousFloor();
	}

	/**
	 * Sets the Retail to be loaded on the MapView
	 * @param retail to be loaded
	 */
	public void setRetail(Retail retail)
	{
		setRetail(retail, null);
	}

	/**
	 * Sets the Retail to be loaded onto the MapView and registers a listener for monitoring the loading progress
	 * @param retail to be loaded
	 * @param listener to get feedback about the Retail Map loading process
	 */
	public void setRetail(Retail retail, MapViewLoadListener listener)
	{
		CommonUtils.checkState(MAIN_THREAD_VALIDATION_TAG);
		mManager.setRetail(retail, listener);
	}

	/**
	 * The same as {@link IndoorMapView#setRetail(Retail, MapViewLoadListener)} but the retail instance is
	 * created from the provided retailId
	 *
	 * @param retailId the Retail id that will be used to find the retail
	 * @param listener to get feedback about the Retail Map loading process
	 */
	public void setRetailById(String retailId, MapViewLoadListener listener)
	{
		// A Retail holding only the id is passed on, and the loader resolves the rest.
		Retail retail = new Retail();
		retail.setId(retailId);
		mManager.setRetail(retail, listener);
	}

	/**
	 * Sets (adds) a Retail Map to be loaded onto the MapView
	 * @param retailMap to be loaded
	 */
	public void setRetailMap(RetailMap retailMap)
	{
		mManager.setRetailMap(retailMap);
	}

	/**
	 * Sets the color used for routes
	 * @param color the new route color
	 */
	public void setRouteColor(int color)
	{
		// This needs the route view, which is created only on the first map load with routes
		// enabled.
		mRouteView.setRouteColor(color);
	}

	/**
	 * Changes the error string shown when no route is available
	 * @param resId the new error string's resource id. If you want to ignore this case, set 0 (ZERO)
	 */
	public void setRouteNotAvailableErrorStringId(int resId)
	{
		mRouteNotAvailableErrorStringId = resId;
	}

	/**
	 * Sets the stroke color used for stores includes the alpha channel
	 * @param color
	 */
	public void setStoreColor(int color)
	{
		mMapImageView.setStoresColor(color);
	}

	public void setStores(List<Store> stores)
	{
		mMapImageView.setStores(stores);
	}

	/**
	 * Sets the color of the text used on the map
	 * @param color
	 */
	public void setTextColor(int color)
	{
		mMapImageView.setTextColor(color);
	}

	/**
	 * Enables tracking the location of the user
	 * @param enabled whether track user is enabled
	 */
	public void setTrackUserEnabled(boolean enabled)
	{
		mIsTrackUserEnabled = enabled;
		if (mIsTrackUserEnabled)
		{
			focusOnUserPosition();
		}
	}

	/**
	 * Sets the new user location inside this MapView
	 * @param location
	 */
	public void setUserLocation(Location location)
	{
		if (mManager.matchesLocation(location))
		{
			long now = SystemClock.elapsedRealtime();
			// Location updates are throttled to one every 16 ms (about 60 per second); an update
			// arriving within 16 ms of the last accepted one is dropped entirely, including its
			// route progress and listener-side position change.
			if (now > mLastValidUserLocationReceivedTimestamp + PERIOD_FOR_60_FPS)
			{
				mLastValidUserLocationReceivedTimestamp = now;
				if (mOptions.userPositionEnabled)
				{
					if (mUserPositionView == null)
					{
						mUserPositionView = new UserPositionView(getContext());
					}
					// A null location or a view with no loaded map counts as not on the current
					// floor, which removes the pin. The null location is still passed to
					// setUserPosition.
					boolean equalsToCurrentMapFloor = location != null && mRetailMap != null
							&& location.getFloor() == mRetailMap.getFloor();
					// The parent is checked because addView throws if the child already has a
					// parent.
					if (mUserPositionView.getParent() == null)
					{
						if (equalsToCurrentMapFloor)
						{
							addView(mUserPositionView);
						}
					}
					else if (!equalsToCurrentMapFloor)
					{
						removeView(mUserPositionView);
					}
					mUserPositionView.setUserPosition(location);
				}

				if (mOptions.routeEnabled && location != null && (mState == MapState.NAVIGATING || mState == MapState.GOAL_IS_REACHED))
				{
					// mRouteView is dereferenced without a null check; the routeEnabled guard
					// matches the one in loadRetailMap, which creates it.
					int dis = mRouteView.updateProgress(location.getPoint(), mManager.getMapByFloor(location.getFloor()));
					// A distance from 1 to 5 counts as reaching the goal, and a distance above 5
					// returns the state to NAVIGATING and clears the goal flag. A distance of 0 or
					// less changes neither state nor flag, so the previous state is kept.
					if (dis > 0 && dis <= 5)
					{
						onGoalIsReached();
					}
					else if (dis > 5)
					{
						// mCloseRouteView is only created by showCloseRouteView, and not at all with a
						// close-route layout id of 0 or when the user started at the goal.
						if (mCloseRouteView != null)
						{
							mCloseRouteView.setGoalReached(false);
						}
						mState = MapState.NAVIGATING;
					}
					if (mIsTrackUserEnabled)
					{
						centralize(mUserPositionView, false);
					}
				}
				invalidate();
			}
		}
	}

	/**
	 * Set custom resources for user
	 * @param pinResourceId pin resource used to identify the user position
	 * @param pinArrowResourceId arrow pin resource used for the user position while navigating
	 * @param shadowColor color of pin shadow
	 */
	public void setUserResources(int pinResourceId, int pinArrowResourceId, int shadowColor)
	{
		// This needs the user position view, which is created only on the first map load or
		// location update with userPositionEnabled.
		mUserPositionView.setUserNavigationPin(pinResourceId);
		mUserPositionView.setUserNavigationArrowPin(pinArrowResourceId);
		mUserPositionView.setUserShadowColor(shadowColor);
	}

	/**
	 * Traces a route between two locations
	 * @param sourcePosition Route origin location point
	 * @param sourceMap Origin retail map
	 * @param destinationPosition end route destination location point
	 * @param destinationMap Destination retail map
	 * @return The route tracing result, or -1 if there is no route view. A result of 1 means the
	 * destination is the same as the source location.
	 */
	public int traceRoute(PointF sourcePosition, RetailMap sourceMap, PointF destinationPosition, RetailMap destinationMap)
	{
		return (mRouteView == null)
			? -1
			: mRouteView.traceRoute(sourcePosition, sourceMap, destinationPosition, destinationMap);
	}

	/**
	 * Traces a route from the user position to a store
	 * @param destinationStore the desired end route point
	 * @return The route tracing result, or -1 if there is no route view. A result of 1 means the
	 * destination is the same as the source location.
	 */
	public int traceRouteFromUser(Store destinationStore)
	{
		// This assumes a known user position. getUserPosition() is dereferenced twice without a
		// null check; onTraceRouteClick checks it beforehand.
		return (mRouteView == null)
			? -1
			: mRouteView.traceRoute(
				mUserPositionView.getUserPosition().getPoint(),
				mManager.getMapByFloor(mUserPositionView.getUserPosition().getFloor()),
				destinationStore.getPoint(),
				mManager.getMapById(destinationStore.getRetailMapId()));
	}

	/**
	 * Possible states of the Map View
	 *
	 */
	private enum MapState
	{
		EMPTY,
		LOADED,
		NAVIGATING,
		GOAL_IS_REACHED
	}

	/**
	 * Options to customizing the Map View behavior
	 *
	 */
	public static class Options {

		private boolean userInteractionEnabled;
		private boolean translationEnabled;
		private boolean zoomEnabled;
		private boolean routeEnabled;
		private boolean userPositionEnabled;

		/**
		 * Creates options with every feature enabled
		 */
		public static Options defaultOptions(){
			Options options = new Options();
			options.userInteractionEnabled = true;
			options.zoomEnabled = true;
			options.translationEnabled = true;
			options.routeEnabled = true;
			options.userPositionEnabled = true;
			return options;
		}

		/**
		 * Checks if route tracing is enabled. In case it is, stores can be highlighted
		 * on the Map View for route marking purpose
		 * @return true case the route is enabled
		 */
		public boolean isRouteEnabled() {
			return routeEnabled;
		}

		/**
		 * Checks if translation drawing call is enabled.
		 * @return true changes on the views position are allowed
		 */
		public boolean isTranslationEnabled() {
			return translationEnabled;
		}

		/**
		 * Checks if user interaction among the views is enabled
		 * @return true clicks on click interaction with the views are allowed
		 */
		public boolean isUserInteractionEnabled() {
			return userInteractionEnabled;
		}

		/**
		 * Checks zoom activation status
		 * @return true zoom gestures are allowed
		 */
		public boolean isZoomEnabled() {
			return zoomEnabled;
		}

		/**
		 * Enables route tracing. In case it is enabled, stores can be highlighted
		 * on the Map View for route marking purpose
		 * @param routeEnabled if is true, route is enabled
		 */
		public void setRouteEnabled(boolean routeEnabled) {
			this.routeEnabled = routeEnabled;
		}

		/**
		 * Sets translation enabled. When it is enabled, views can change their
		 * position on the MapView
		 * @param translationEnabled set if translation is allowed
		 */
		public void setTranslationEnabled(boolean translationEnabled) {
			this.translationEnabled = translationEnabled;
		}

		/**
		 * Sets custom interaction options for Map View
		 * @param userInteractionEnabled set if click interaction is allowed
		 */
		public void setUserInteractionEnabled(
				boolean userInteractionEnabled) {
			this.userInteractionEnabled = userInteractionEnabled;
		}

		/**
		 * Sets zoom activation status
		 * @param zoomEnabled set if zoom gestures are allowed
		 */
		public void setZoomEnabled(boolean zoomEnabled) {
			this.zoomEnabled = zoomEnabled;
		}

		/**
		 * Sets whether the user position is shown on the Map View
		 * @param userPositionEnabled set if the user position is shown
		 */
		public void setUserPositionEnabled(boolean userPositionEnabled) {
			this.userPositionEnabled = userPositionEnabled;
		}
	}

	public interface OnStoreClickListener
	{
		/**
		 * This method will be called when the view has received a tap on a store
		 * @param store the store that has been clicked
		 */
		public void onStoreClick(Store store);
	}

}
