package com.nornera.android.private_;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;

import com.nornera.android.log.LogTagUtils;

public class OrientationTracker
{
	final static String TAG = LogTagUtils.getTag(OrientationTracker.class);
	
	//time constant for updating the gyro bias calibration.
	private static final double IPO_TIME_CONSTANT = 60; //seconds
	
	private static final double MAG_IPO_TIME_CONSTANT = 0.1; //seconds
	
	private static final double ACC_IPO_TIME_CONSTANT = 1; //seconds
		
    /**
     * Recreated by resetState with time constants 1.0 and 0.1. The counts say how many consecutive
     * closely spaced samples each filter has taken.
     */
    private LowPassFilter accelFilter, magnetFilter;    
    private int accelCount, magnetCount;
    
    //track time so we can reset things if they go out of date.
    private double accelTimestamp, magnetTimestamp, gyroTimestamp, lastStepTime;
    
    // The current and the previously stored orientation of the device frame relative to the earth
    private Quaternion orientation = null;
    private Quaternion previousOrientation = null;
    
    private Quaternion gyroBias = null;
    
    //rotation of the model which accounts for magnetic declination
    private Quaternion declinationRotation = null;
    
    // tracks the magnetic field at our current location.
    private GeomagneticField geomagneticField;
    
    // True if the gyro bias calibration is in use.
    private boolean gyroValid;
    
    // True if we've acquired enough accel and mag samples to initialize the filter
    private boolean initialized;
    
    /**
     * resetOrientation, through resetState, creates the filters and quaternions, so every field is
     * usable after construction.
     */
    public OrientationTracker() 
    {
        resetOrientation(); 
    }
    
    private void updateGyro(Vector3 vect, double timestamp) 
    {
        double elapsedTime = timestamp - gyroTimestamp;
        // A zero timestamp means no previous reading, so the first reading never resets. A reset
        // drops initialization, so the accelerometer and magnetometer must collect 20 samples
        // again.
        if (gyroTimestamp != 0 && elapsedTime > 2.0) 
        {
            // Gyro time intervals have exceeded 2 seconds -- reset.
            resetState();
        }
        
        gyroTimestamp = timestamp;
        
        // Also true for the first reading, whose gap is measured from 0, so that reading only
        // records the timestamp.
        if (elapsedTime > 0.1)
        {
            // Gyro time intervals exceed 100ms.  Skip this reading.
            return;
        }
        
        if (!initialized) 
        {
            // Not initialized yet. Nothing to do.
            return;
        }
        
        // Update calibration data if enough time has elapsed.
        if (gyroValid && (timestamp - lastStepTime) > 2.0)
        {
            double interval = timestamp - lastStepTime;
            lastStepTime = timestamp;
            if (interval < 4.0)
            {
            	//this is used to keep 'delayFactor' between [0 and 1]
                double delayFactor = 1.0 - Math.exp(-interval / IPO_TIME_CONSTANT);
                Quaternion inversePrevious = previousOrientation.inverse();
                Quaternion change = orientation.multiply(inversePrevious);
                Quaternion scaledChange = change.scale(interval);

                Quaternion temp2 = gyroBias;
                Quaternion temp = scaledChange.scale(delayFactor);
                gyroBias = gyroBias.multiply(temp);
                
                // Each intermediate is released exactly once after its last use; temp2 still holds
                // the bias that was just replaced.
                inversePrevious.release();
                change.release();
                scaledChange.release();
                temp2.release();
                temp.release();
            }
            previousOrientation.release();
            // A copy, because orientation is replaced and its old object released on later
            // updates.
            previousOrientation = orientation.copy();
        }
        
        // Rotation over the elapsed interval, built from the negated angular rates.
        Quaternion deltaRotation = Quaternion.fromRotation(
        	vect.getX() * elapsedTime * (-1),
        	vect.getY() * elapsedTime * (-1),
        	vect.getZ() * elapsedTime * (-1)
        );
        
        if (gyroValid)
        {
            // temp keeps each replaced quaternion until its product exists, then releases it.
            Quaternion temp2 = gyroBias.scale(elapsedTime);
            Quaternion temp = deltaRotation;
            deltaRotation = deltaRotation.multiply(temp2);
            temp.release();
            temp2.release();
            temp = previousOrientation;
            previousOrientation = deltaRotation.multiply(previousOrientation);
            temp.release();
        }
        
        Quaternion temp = orientation;
        orientation = deltaRotation.multiply(orientation);
        temp.release();
        
        deltaRotation.release();
    }
    
    private void updateMagnetometer(Vector3 vect, double timestamp)
    {
        double elapsedTime = timestamp - magnetTimestamp;
        if (magnetTimestamp != 0 && elapsedTime > 2.0) {
            // Magnetometer timestamps are 2 seconds older than they should be, reset state.
            resetState();
        }
        
        magnetTimestamp = timestamp;
        
        if (!initialized) 
        {
            // The first reading's gap is measured from 0, so it restarts the count. Only the count
            // restarts, not the filter. Initialization needs 20 readings in a row, each within
            // 0.05 of the previous one.
            if (elapsedTime > 0.05) 
            {
                // Magnetometer time intervals exceed 50ms.  Reset the filter.
                magnetCount = 0;
            }
            magnetFilter.add(vect, timestamp);
            ++magnetCount;
            applyFilterEstimate();            
            return;
        }
        
        //remove the component of the reading along the model's z axis,
        //then rotate the model's y axis towards the remaining horizontal component.
        
        Vector3 modeledMagneticField = orientation.getZAxis();
        Vector3 magneticFieldDifference = vect.project(modeledMagneticField);
        
        Vector3 altitudeVector = vect.subtract(magneticFieldDifference);
        Vector3 gravity = orientation.getYAxis();
        double theta = gravity.angleTo(altitudeVector);
        
        // Example: a gap of 0.02 with the 0.1 constant gives 1 - exp(-0.2), about 0.18, so 18% of
        // the measured angle is corrected per reading.
        double delayFactor = 1.0 - Math.exp(-elapsedTime / MAG_IPO_TIME_CONSTANT);
        
        Vector3 rotationAxis = gravity.cross(altitudeVector);
        Quaternion deltaRotation = Quaternion.fromAxisAngle(rotationAxis, theta * delayFactor);
        
        Quaternion temp = orientation;
        // The old orientation is released with the other intermediates below, after its product
        // exists.
        orientation = deltaRotation.multiply(orientation);
        
        modeledMagneticField.release();
        magneticFieldDifference.release();
        altitudeVector.release();
        gravity.release();
        rotationAxis.release();
        deltaRotation.release();
        temp.release();
    }
    
    private void updateAccelerometer(Vector3 vect, double timestamp)
    {
        double elapsedTime = timestamp - accelTimestamp;
        if (accelTimestamp != 0 && elapsedTime > 2.0) {
            // Accelerometer time intervals exceed 2 seconds, reset state.
            resetState();
        }
        
        accelTimestamp = timestamp;
        if (!initialized) 
        {
            if (elapsedTime > 0.05) 
            {
                // Accelerometer time interval exceeds 50ms.  Reset the filter.
            	accelCount = 0;
            }
            accelFilter.add(vect, timestamp);
            ++accelCount;
            applyFilterEstimate();            
            return;
        }
        
        //the confidence in the accelerometer decreases as its magnitude differs from 1g. we use a gaussian function to model this exponential decline.
        Vector3 gravity = orientation.getZAxis();
        double theta = gravity.angleTo(vect);
        double magnitude = vect.length();
                
        	// exp(-(m - 9.81)^2): a reading of 9.81 gives 1, 10.81 gives about 0.37 and 11.81
        	// about 0.018, so readings under extra acceleration barely rotate the model.
        	double confidenceFactor = Math.exp((magnitude - 9.81) * -(magnitude - 9.81));
	        // Example: a gap of 0.02 at full confidence gives about 0.0198 of the angle.
	        double delayFactor = (1.0 - Math.exp(-elapsedTime / ACC_IPO_TIME_CONSTANT)) * confidenceFactor;
	        Vector3 rotationAxis = gravity.cross(vect);
	        Quaternion deltaRotation = Quaternion.fromAxisAngle(rotationAxis, theta * delayFactor);
	            
            Quaternion temp = orientation;
            orientation = deltaRotation.multiply(orientation);
            
            temp.release();
	        deltaRotation.release();
	        gravity.release();
	        rotationAxis.release();
    }
       
    private void applyFilterEstimate()
    {
        // Reached only before initialization, so initialize runs once per reset.
        if (accelCount >= 20 && magnetCount >= 20) 
        {
            // enough accelerometer and magnetometer samples to estimate the base world frame
            initialize(accelFilter.getValue(), magnetFilter.getValue());
        }
    }
    
    public synchronized Vector3 getCorrectedVector(Vector3 inVector)
    {
        if (!initialized)
        {
            // the current estimate is used even before initialization
        }
        
        // The declination rotation is identity until setLocation runs.
        Quaternion temp = orientation.multiply(declinationRotation);
        double[] matrix = temp.toMatrix();
        inVector = MathUtils.transform(matrix, inVector);
        
        // The matrix is handed back here and must not be used afterwards.
        MathUtils.release(matrix);
        
        temp.release();
        
        return inVector;
    }
    
    public void resetOrientation()
    {
        // Unlike resetState alone, this also turns off the gyro bias and drops the declination set
        // by setLocation.
        resetState();
        gyroValid = false;
        geomagneticField = null;
        if(declinationRotation != null)
        {
        	declinationRotation.release();
        }
        
        declinationRotation = Quaternion.identity();
    }
    
    public void setLocation(double latitude, double longitude, double altitude)
    {
    	long timeStamp = System.currentTimeMillis();
        // Uses the current time for the field model. The declination comes in degrees and becomes
        // a rotation about the z axis.
        geomagneticField = new GeomagneticField((float) latitude, (float) longitude, (float) altitude, timeStamp);    
        double declination = Math.toRadians(geomagneticField.getDeclination());
        Vector3 vectZ = Vector3.obtain(0, 0, 1 );
        
        if(declinationRotation != null)
        {
        	declinationRotation.release();
        }
        
        declinationRotation = Quaternion.fromAxisAngle(vectZ, declination);
        vectZ.release();
    }
    
    public synchronized void onSensorEvent(SensorSample event)
    {
    	Vector3 vectTmp;
    	// Other sensor types are ignored. The vector is released right after each update, so
    	// update methods must not keep it.
    	switch (event.getSensorType()) 
        {
            case Sensor.TYPE_ACCELEROMETER:
                vectTmp = Vector3.obtain(event.getX(), event.getY(), event.getZ());    
                updateAccelerometer(vectTmp, event.getTimestamp());
                vectTmp.release();
                break;
                
            case Sensor.TYPE_MAGNETIC_FIELD:      
                vectTmp = Vector3.obtain(event.getX(), event.getY(), event.getZ());    
                updateMagnetometer(vectTmp, event.getTimestamp());
                vectTmp.release();
                break;
                
            case Sensor.TYPE_GYROSCOPE:  
                vectTmp = Vector3.obtain(event.getX(), event.getY(), event.getZ());    
                updateGyro(vectTmp, event.getTimestamp()); 
                vectTmp.release();
                break;
        }    		
    } 
    
    private void initialize(Vector3 acceleration, Vector3 magnetic)
    {
        Vector3 gravity = acceleration.normalize();
        // If the magnetic reading is parallel to the acceleration, this cross product is zero and
        // gives no east direction.
        Vector3 east = magnetic.cross(gravity);
        Vector3 eastUnit = east.normalize();
        Vector3 north = gravity.cross(eastUnit);
        double[] matrix = MathUtils.matrixFromAxes(eastUnit, north, gravity);

        Quaternion temp = orientation;
        Quaternion temp2 = previousOrientation;
        orientation = Quaternion.fromMatrix(matrix);
        previousOrientation = orientation.copy();
        
        //the previous orientation starts as a copy of the new orientation.
        temp.release();
        temp2.release();
        
        east.release();
        eastUnit.release();
        north.release();
        gravity.release();        
        MathUtils.release(matrix);
        
        // Set last, after orientation and previousOrientation have been replaced.
        initialized = true;
    }
    
    /**
     * Resets the orientation, gyro bias, timestamps and sample filters;
     * the tracker has to be initialized again afterwards.
     */
    public void resetState()
    {
    	// The null checks cover the first call from the constructor, before any quaternion exists.
    	if(orientation != null)
    	{
    		orientation.release();
    	}
    	
    	orientation = Quaternion.identity();
    	
    	if(previousOrientation != null)
    	{
    		previousOrientation.release();
    	}
	
    	previousOrientation = Quaternion.identity();
    	
    	if(gyroBias != null)
    	{
    		gyroBias.release();
    	}

    	gyroBias = Quaternion.identity();
    	
    	// Zero marks each timestamp as having no previous reading for the 2.0 reset checks.
    	accelTimestamp = magnetTimestamp = gyroTimestamp = lastStepTime = 0;
    	initialized = false;

    	accelFilter = new LowPassFilter(1.0);
    	// New filters replace the old ones, so samples from before the reset are dropped.
    	magnetFilter = new LowPassFilter(0.1);
    	accelCount = magnetCount = 0;
    }    
    
    public boolean isInitialized()
    {
        return initialized;
    }
}
