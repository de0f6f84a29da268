package com.nornera.android.private_;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * A particle-based sequential estimator.
 */
class ParticleFilter implements PositionFilter
{

  /**
   * Gives the golden angle in units of pi, so the spiral points in scatterParticles do not line
   * up.
   */
  private static final double GOLDEN_RATIO_FRACTION = 3 - Math.sqrt(5);
  private List<Particle> particles = new Vector<Particle>();
  private LocationData estimate;
  private final Comparator<Particle> distanceComparator = new ParticleWeightComparator();
  private final SvgMapRenderer renderer;
  private MapConfig motionModel;

  public ParticleFilter(MapConfig motionModel, SvgMapRenderer renderer)
  {
    this.renderer = renderer;
    this.motionModel = motionModel;
  }

  /**
   * Resamples the density function from the current distribution of particles.
   *
   * @param nParticles the number of particles to return.
   * @return the newly sampled list of particles (not same object as previous list).
   */
  private List<Particle> resample(int nParticles)
  {
        /*
         * Scatters new particles around each cluster, with particle counts proportional
         * to the cluster size and a radius growing with the square root of that count.
         */

    // Pick top performers
    particles = this.selectTop(particles, 50);
    // The seed count is taken before clustering, so the cluster sizes in weight add up to nSeeds.
    int nSeeds = particles.size();

    // Cluster points for efficiency
    List<Integer> weight = new ArrayList<Integer>();
    particles = clusterParticles(particles, weight);

    // For each seed, pick neighbouring particles
    List<Particle> newParticles = new ArrayList<Particle>();
    for(int i=0;i<particles.size();++i)
    {
      Particle seed = particles.get(i);
      // Integer division; e.g. a cluster of 5 out of 50 seeds with 1000 requested gets 100
      // particles.
      int particlesForSeed = (weight.get(i) * nParticles) / nSeeds;

      double dW = 1;

      // (particlesForSeed + 1) / 4 is integer division, so the radius grows in steps; fewer than 3
      // particles gives radius 0.
      double radius = motionModel.scale(dW * Math.sqrt((particlesForSeed + 1) / 4));
      scatterParticles(seed.getPosition(), radius, particlesForSeed, newParticles);
    }
    return newParticles;
  }

  /**
   * Reduces the cardinality of particles by discretisation of the
   * plane. Averages the positions of the particles in each discrete cell
   * into a single particle.
   *
   * @param list         the input list of particles.
   * @param clusterSizes on exit, the number of raw particles per cluster.
   * @return a list of particles
   */
  private List<Particle> clusterParticles(List<Particle> list,
      List<Integer> clusterSizes)
  {

    // Local neighborhood is divided up into a fixed grid of cells. Particles from each cell are
    // consolidated into a single representative particle.

    if (list.size() > 0)
    {
      // Discretise plane
      float mm = (float) motionModel.scale(1);
      // ref is a copy, so setting its minimum coordinates leaves the input particle unchanged.
      Particle ref = list.get(0).copy();
      LocationData mini = ref.getPosition();
      mini.setX(Float.MAX_VALUE);
      mini.setY(Float.MAX_VALUE);

      for (Particle p : list)
      {
        mini.setX(Math.min(mini.getX(), p.getPosition().getX()));
        mini.setY(Math.min(mini.getY(), p.getPosition().getY()));
      }

      ParticleDistanceComparator c = new ParticleDistanceComparator(ref, mm);
      // Sorting by cell puts particles from the same cell next to each other, so one pass can
      // average each run.
      Collections.sort(list, c);
      int partIdx = list.size() - 1;
      // The floor, spread and angle come from the first particle and apply to every cluster.
      int z = mini.getFloor();
      double dW = mini.getSpread();
      double dA = mini.getAngle();
      List<Particle> discretePoints = new ArrayList<Particle>();
      float xAvg = 0.0f, yAvg = 0.0f;
      int i = 0;
      while (partIdx >= 0)
      {
        Particle p = list.get(partIdx);
        xAvg += p.getPosition().getX();
        yAvg += p.getPosition().getY();
        i += 1;
        // Runs end when the neighbour is in another cell; the sizes go into clusterSizes in output
        // order.
        if (partIdx != 0 &&
            c.compareCells(list.get(partIdx), list.get(partIdx - 1)) == 0)
        {
          --partIdx;
        }
        else
        {
          LocationData location = new LocationData(xAvg / i, yAvg / i, z, dW, dA);
          Particle newPointParticle = new Particle(location, 0);
          discretePoints.add(newPointParticle);
          clusterSizes.add(i);
          xAvg = yAvg = 0;
          i = 0;
          --partIdx;
        }

      }
      return discretePoints;
    }
    return list;
  }

  private boolean isSameBucket(int color1, int color2)
  {
    // Colour 0 means outside the map, which is in no zone, not even the default one.
    if (color1 == 0 || color2 == 0) return false;
    // The default colour is a wildcard that matches any zone.
    return color1 == color2 || color1 == SvgMapRenderer.DEFAULT_COLOR ||
        color2 == SvgMapRenderer.DEFAULT_COLOR;
  }

  /**
   * Generates a random perturbation of the given motion. Particles will attempt to
   * follow the motion with some noise as well as exploring a little to the sides if wrong.
   *
   * @param motion base motion.
   * @return a perturbed motion.
   */
  private Motion perturbMotion(Motion motion)
  {
    Motion distribution = motion.copy();
    // Step length is scaled by 0.8 to 1.2 and the heading is turned by plus or minus pi/10.
    distribution.setScale(0.8 + Math.random() * 0.4);
    distribution.setRotation(Math.PI * Math.random() / 5 - Math.PI / 10);
    return distribution;
  }

  /**
   * Simple estimate of current location.
   */
  private void updateEstimate()
  {
    if (particles.size() == 0) return;

    sortByWeight(particles);

    double topWeight = particles.get(0).getWeight();

    // Pick particles within 20% of the top weight
    LocationData wl = new LocationData(0, 0, particles.get(0).getPosition().getFloor(), 0, particles.get(0).getPosition().getAngle());

    // Average their positions.
    int i;
    // Since weights are costs sorted ascending, this averages particles whose cost is within 1.2
    // times the best.
    for (i = 0; i < particles.size() &&
        particles.get(i).getWeight() <= topWeight * 1.2; i++)
    {
      wl.setX(wl.getX() + particles.get(i).getPosition().getX());
      wl.setY(wl.getY() + particles.get(i).getPosition().getY());
    }
    wl.setX(wl.getX() / i);
    wl.setY(wl.getY() / i);

    estimate = wl;
  }

  /**
   * Adds particles scattered in a disc pattern with given radius centred at given location.
   * Points are distributed using a spiral pattern to avoid local clustering.
   *
   * @param seedLoc   point the discs are centered around
   * @param radius    radius of the discs.
   * @param particles number of particles to scatter
   * @return number of particles scattered
   */
  public int scatterParticles(LocationData seedLoc, double radius, int particles, List<Particle>
      outputList)
  {
    int nOld = outputList.size();
    double r, theta;
    for (double i = 0; i < particles; ++i)
    {
      // The square root of the index gives a uniform area density across the disc.
      r = Math.sqrt(i / particles) * radius;
      theta = Math.PI * i * GOLDEN_RATIO_FRACTION;
      float x = (float) (seedLoc.getX() + Math.cos(theta) * r);
      float y = (float) (seedLoc.getY() + Math.sin(theta) * r);
      int z = seedLoc.getFloor();
      LocationData l = new LocationData(x, y, z);
      Particle particle = new Particle(l, 0);
      outputList.add(particle);
    }
    return outputList.size() - nOld;

  }

  @Override
  public LocationData getEstimate()
  {
    return estimate;
  }

  public List<Particle> selectTop(List<Particle> in, int keep)
  {
    sortByWeight(in);
    // subList is a view, so removals below also change the caller's list.
    List<Particle> top = in.subList(0, Math.min(keep, in.size()));

    // Remove infinite weights after the first.
    for (int i = top.size() - 1; i > 0 &&
        top.get(i).getWeight() == Double.POSITIVE_INFINITY; --i)
    {
      top.remove(i);
    }
    return top;
  }

  @Override
  public void setMotionModel(MapConfig motionModel)
  {
    this.motionModel = motionModel;
  }

  /**
   * Weights the particles by their distance to a new location measurement,
   * resamples them and updates the estimate.
   *
   * @param loc New location measurement.
   */
  @Override
  public void correct(LocationData loc)
  {
    boolean isFar = true; // All particles out of range or weight inf
    double minDist = Float.POSITIVE_INFINITY;
    for (Particle particle : particles)
    {

      // isFar stays true only if every particle is dead; an empty list also counts as far.
      isFar = isFar && (particle.getWeight() == Double.POSITIVE_INFINITY);
      minDist = Math.min(minDist, particle.getPosition().distanceTo(loc));
    }

    // Weight all observations proportional to the distance of model
    isFar = isFar || minDist > motionModel.scale(10);

    for (Particle particle : particles)
    {

      if (!isFar)
      {
        // Exponential smoothing keeps 70 percent of the past cost.
        particle.setWeight(0.7 * particle.getWeight() +
            0.3 * particle.getPosition().distanceTo(loc));
      }
      else
      {
        particle.setWeight(particle.getPosition().distanceTo(loc));
      }

    }
    particles = resample(1000);
    updateEstimate();
  }

  @Override
  public void reset(LocationData loc, double scale)
  {
    particles.clear();
    // The scatter radius is capped at 15 model units.
    scatterParticles(loc, Math.min(scale, 15.0 * motionModel.getScale()), 1000, this.particles);
    for (int i = 0; i < particles.size(); i++)
    {
      particles.get(i).setWeight(loc.distanceTo(particles.get(i).getPosition()));
    }
    updateEstimate();
  }

  @Override
  public void predict(Motion motion)
  {
    List<Particle> newParticles = new Vector<Particle>();
    for (Particle particle : particles)
    {
      Particle newParticle = new Particle(new LocationData
          (particle.getPosition()).transform(perturbMotion(motion)),
          particle.getWeight());
      int color1 = renderer.getPixelColor(particle.getPosition().getX(),
          particle.getPosition().getY());
      int color2 = renderer.getPixelColor(newParticle.getPosition().getX(),
          newParticle.getPosition().getY());

      newParticles.add(newParticle);

      // A particle that crosses a zone boundary is kept but given infinite cost, so resampling
      // drops it.
      if (!isSameBucket(color1, color2))
      { // Cross plots; kill particle
        newParticle.setWeight(Float.POSITIVE_INFINITY);
      }
    }

    setParticles(newParticles);
    updateEstimate();
  }

  public void sortByWeight(List<Particle> dest)
  {
    Collections.sort(dest, distanceComparator);
  }

  @Override
  public MapConfig getMotionModel()
  {
    return motionModel;
  }

  public void setParticles(List<Particle> particles)
  {
    this.particles = particles;
  }

  static class ParticleWeightComparator implements Serializable, Comparator
  {

    public int compareByWeight(Particle obj1, Particle obj2)
    {
      int result = 0;
      // Equal infinities compare as 0, giving a stable ascending cost order.
      if (obj1.getWeight() == obj2.getWeight())
      {
        result = 0;
      }
      else if (obj1.getWeight() < obj2.getWeight())
      {
        result = -1;
      }
      else
      {
        result = 1;
      }
      return result;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
      return compareByWeight((Particle) object1, (Particle) object2);
    }
  }

  private static class ParticleDistanceComparator implements Serializable, Comparator
  {
    private Particle reference;
    private float cellSize;

    public ParticleDistanceComparator(Particle reference, float cellSize)
    {
      this.reference = reference;
      this.cellSize = cellSize;
    }

    public int compareCells(Particle obj1, Particle obj2)
    {
      float obj1x = (obj1.getPosition().getX() - reference.getPosition().getX()) / cellSize;
      float obj1y = (obj1.getPosition().getY() - reference.getPosition().getY()) / cellSize;
      float obj2x = (obj2.getPosition().getX() - reference.getPosition().getX()) / cellSize;
      float obj2y = (obj2.getPosition().getY() - reference.getPosition().getY()) / cellSize;
      int result = -1;
      // The casts truncate toward zero, so cells at -0.5 and 0.5 share index 0; the offset from
      // the minimum corner keeps values non-negative.
      if ((int) obj1x == (int) obj2x && (int) obj1y == (int) obj2y)
      {
        result = 0;
      }
      else if ((int) obj1x == (int) obj2x)
      {
        result = (int) obj1y >= (int) obj2y ? 1 : -1;
      }
      else
      {
        result = (int) obj1x >= (int) obj2x ? 1 : -1;
      }
      return result;
    }

    @Override
    public int compare(Object object1, Object object2)
    {
      return compareCells((Particle) object1, (Particle) object2);
    }
  }
}
