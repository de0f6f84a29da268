/*
 * Mutable pair of a position and a weight. copy builds a new LocationData from the position and
 * keeps the same weight.
 */
package com.nornera.android.private_;

/**
 * A position estimate with associated weights for fusing with other
 * location information.
 */
public class Particle
{
  private LocationData position;
  /**
   * ParticleFilter treats the weight as a distance, so lower is better and positive infinity marks
   * a particle that crossed a zone border.
   */
  private double weight;

  Particle(LocationData newPosition, double newWeight)
  {
    setPosition(newPosition);
    setWeight(newWeight);
  }

  public LocationData getPosition()
  {
    return position;
  }

  public void setWeight(double weight)
  {
    this.weight = weight;
  }

  public void setPosition(LocationData position)
  {
    this.position = position;
  }

  public Particle copy()
  {
    return new Particle(new LocationData(this.position), this.getWeight());
  }

  public double getWeight()
  {
    return weight;
  }
}
