/*
 * Smooths three-axis samples with a time-weighted moving average and exposes the smoothed
 * magnitude, its latest change, the smoothed z value and the last sample time.
 */
package com.nornera.android.private_;

public class AccelerationFilter
{
	private float x, y, z;
	private double magnetude;
	private long timestamp;
	
	private static double magnitudeChange;
	
	public void update(float newX, float newY, float newZ, long newTimestamp)
	{
		double oldMagnetude = Math.sqrt(x*x + y*y + z*z);
		
		float Trc = 23; 
		
		// With dt as the gap since the previous sample, w works out to dt/(dt+23): a gap of 23
		// gives w = 0.5, and the first call measures dt from zero, so w is close to 1.
		float Errc = (newTimestamp - timestamp)/Trc;
		// weight of the new sample grows with the time since the previous one
		float w = 1 - ( 1/(1+Errc));
		
		x = w*newX + (1-w)*x;
		y = w*newY + (1-w)*y;
		z = w*newZ + (1-w)*z;
		
		magnetude = Math.sqrt(x*x + y*y + z*z);
		magnitudeChange = magnetude - oldMagnetude;
		
		timestamp = newTimestamp;
	}
	
	public double getMagnitude()
	{
		return magnetude;
	}
	
	public float getZ(){
        return z;
    }
	
	public long getTimestamp()
	{
		return timestamp;
	}
	
	public static double getMagnitudeChange()
	{
		return magnitudeChange;
	}
}
