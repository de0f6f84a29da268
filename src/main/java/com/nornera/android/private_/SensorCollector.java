/*
 * Collects raw accelerometer, gyroscope, magnetometer and proximity readings on its own worker
 * thread and passes each reading to a SensorSampleListener as a pooled SensorSample. start creates
 * the thread and posts a task that registers every sensor the device has with that thread's
 * handler, so onSensorChanged runs there. stop unregisters the sensors and quits the thread. An
 * uncaught exception reaching this handler stops collection and is forwarded to the listener.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorCollector implements SensorEventListener, Thread.UncaughtExceptionHandler
{
    private MessageHandlerThread workerThread;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Sensor gyroscope;
    private final Sensor magnetometer;
    private final Sensor proximity;
    private final SensorSampleListener listener;
    private volatile boolean running;

    public SensorCollector(Context c, SensorSampleListener listener)
    {
        sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device lacks that sensor; every later use checks
        // for null, so missing sensors are skipped.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        proximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        this.listener = listener;
        this.running = false;
    }

    public void start()
    {
        // Each call creates a fresh worker thread and replaces the one held in workerThread.
        workerThread = new MessageHandlerThread("Sensor Manager", this);
        workerThread.start();
        // running is set before the task is posted, so a stop before this task runs quits the
        // thread and the task never registers.
        running = true;
        workerThread.post(new Runnable() {
            @Override
            public void run()
            {
                if (accelerometer != null)
                {
                    // Passing the worker's handler makes the sensor callbacks arrive on that
                    // thread rather than the main thread.
                    sensorManager.registerListener(SensorCollector.this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST, workerThread.getHandler());
                }

                if (magnetometer != null)
                {
                    sensorManager.registerListener(SensorCollector.this, magnetometer, SensorManager.SENSOR_DELAY_FASTEST, workerThread.getHandler());
                }

                if (gyroscope != null)
                {
                    sensorManager.registerListener(SensorCollector.this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST, workerThread.getHandler());
                }

                if (proximity != null)
                {
                    // Proximity is sampled at the normal rate, while the three motion sensors use
                    // the fastest rate.
                    sensorManager.registerListener(SensorCollector.this, proximity, SensorManager.SENSOR_DELAY_NORMAL, workerThread.getHandler());
                }
            }
        });
    }


    public void stop()
    {
        // Calling stop when not running, or a second time, does nothing.
        if (running)
        {
            running = false;
            if (accelerometer != null)
            {
                sensorManager.unregisterListener(this, accelerometer);
            }
            if (magnetometer != null)
            {
                sensorManager.unregisterListener(this, magnetometer);
            }
            if (gyroscope != null)
            {
                sensorManager.unregisterListener(this, gyroscope);
            }
            if (proximity != null)
            {
                sensorManager.unregisterListener(this, proximity);
            }

            if (workerThread != null)
            {
                // The thread is quit only after every present sensor has been unregistered.
                workerThread.quit();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    @Override
    public void onSensorChanged(android.hardware.SensorEvent event)
    {
        if (event != null)
        {
            // event.timestamp is in nanoseconds, and dividing by 1e9 gives seconds, e.g.
            // 2,500,000,000 ns becomes 2.5.
            double eventSeconds = (1.0d * event.timestamp) / 1e9;
            // The sample comes from the pool without being cleared, and this method never recycles
            // it; the listener receives it and is left to call recycle.
            SensorSample sensorEvent = SensorSample.obtain();
            sensorEvent.setSensorType(event.sensor.getType());
            sensorEvent.setTimestamp(eventSeconds);
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorEvent.setX(event.values[0]);
                    sensorEvent.setY(event.values[1]);
                    sensorEvent.setZ(event.values[2]);
                    break;

                case Sensor.TYPE_MAGNETIC_FIELD:
                    sensorEvent.setX(event.values[0]);
                    sensorEvent.setY(event.values[1]);
                    sensorEvent.setZ(event.values[2]);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    sensorEvent.setX(event.values[0]);
                    sensorEvent.setY(event.values[1]);
                    sensorEvent.setZ(event.values[2]);
                    break;

                case Sensor.TYPE_PROXIMITY:
                    // Proximity fills only x; y and z keep whatever the pooled sample held before.
                    sensorEvent.setX(event.values[0]);
                    break;
            }
            listener.onSensorSample(sensorEvent);
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Sensors are unregistered and the thread quit before the listener is told of the failure.
        stop();
        listener.uncaughtException(t, e);
    }
}
