package com.nornera.android.private_;

/**
 * Estimates the current location of the device.
 */
public interface PositionFilter
{

  /**
   * Replaces the motion model used by the filter.
   *
   * @param motionModel the new model to use.
   */
  void setMotionModel(MapConfig motionModel);

  /**
   * Presents the filter with a new measurement which it will
   * then attempt to fuse all available information about in
   * order to produce a new location estimate.
   *
   * @param loc a new location reading.
   */
  void correct(LocationData loc);

  /**
   * Forgets all previous readings and resets the filter to a
   * new one reading.
   * @param loc origin location to use as the seed for the filter.
   * @param radius radius to scatter the new particles in.
   */
  void reset(LocationData loc, double radius);

  /**
   * Generates a prediction of a new position using the underlying motion model
   * of the filter.
   * @param transform transform to apply.
   */
  void predict(Motion transform);

  /**
   * Calculates an estimate of the position of the system.
   * @return an estimate of the current location.
   */
  LocationData getEstimate();

  /**
   * Internal access to the motion model
   * @return the motion model of the system
   */
  MapConfig getMotionModel();
}
