/*
 * Runs a ParticleFilter on its own MessageHandlerThread. Each public call posts a task, so filter
 * work runs one task at a time, off the caller's thread. After a correct, predict or reset, the
 * new estimate is passed to the IndoorLocationTracker through updateOffset, and errors go to the
 * tracker's uncaughtException. shutdown quits the thread and cancel drops tasks that have not
 * started.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.location.MapRepository;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.RetailMap;
import com.nornera.android.resources.exception.NorneRaException;

public class ParticleFilterHandler
{
  protected static final String TAG = LogTagUtils.getTag(ParticleFilterHandler.class);
  private final MessageHandlerThread executor;
  private final SvgMapRenderer renderer;
  private final IndoorLocationTracker stateTracker;
  private final Context context;
  private PositionFilter filter;

  public ParticleFilterHandler(MapConfig motionModel, Context context,
      IndoorLocationTracker stateTracker)
  {
    // The thread is started here so that tasks posted by later calls can run.
    executor = new MessageHandlerThread("Particle Filter Handler", stateTracker);
    executor.start();
    // The renderer is shared with the filter, so a map rendered in reloadMap changes the zone
    // colours that predict checks.
    renderer = new SvgMapRenderer(context);
    this.stateTracker = stateTracker;
    this.context = context;
    filter = new ParticleFilter(motionModel, renderer);
  }

  public void shutdown()
  {
    if (executor != null) executor.quit();
  }

  public void setMotionModel(final MapConfig motionModel)
  {
    executor.post(new Runnable()
    {
      @Override
      public void run()
      {
        filter.setMotionModel(motionModel);
      }
    });
  }

  public void updatePosition(final LocationData position)
  {
    executor.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // The estimate is read only after correct has resampled, so the tracker gets the updated
          // position.
          filter.correct(position);
          stateTracker.updateOffset(filter.getEstimate());
        }
        catch (Exception e)
        {
          stateTracker.uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * @param position    new zone offset to position the map at
   * @param targetScale scale to distribute particles in
   */
  public void reloadMap(final LocationData position, final double targetScale, final String
      vendorId, final boolean isInBounds)
  {
    //reload map only if inBounds flag is true
    executor.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // If the position is out of bounds or its floor has no map, the filter and renderer are
          // left untouched.
          if (isInBounds)
          {
            RetailMap retailMap = RetailMap.getRetailMapByFloor(filter
                .getMotionModel().getRetailMaps(), position.getFloor());
            if (retailMap != null)
            {
              //load new map
              MapSvgObject svgObject = MapRepository.loadMap(context,
                  vendorId, retailMap.getId(), true);
              renderer.render(svgObject.getMapDocument());

              // The reset follows the render, so new particles are checked against the new map on
              // the next predict.
              filter.reset(position, targetScale);
              stateTracker.updateOffset(filter.getEstimate());
            }
          }
        }
        catch (Throwable t)
        {
          // Only errors that count as unhandled reach the tracker; all others are dropped without
          // a report.
          if (NorneRaException.isUnhandledError(t))
          {
            stateTracker.uncaughtException(Thread.currentThread(), t);
          }
        }
      }
    });
  }

  public void predictMotion(final Motion motion)
  {
    executor.post(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Moves every particle by a randomly perturbed copy of the motion before the estimate is
          // published.
          filter.predict(motion);
          stateTracker.updateOffset(filter.getEstimate());
        }
        catch (Exception e)
        {
          stateTracker.uncaughtException(Thread.currentThread(), e);
        }

      }
    });
  }

  public void cancel()
  {
    // A null token removes every pending callback and message on the handler; a task that is
    // already running still finishes.
    executor.getHandler().removeCallbacksAndMessages(null);
  }
}
