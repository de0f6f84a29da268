/*
 * Lazily creates the single RecyclingPool that SensorSample.obtain and recycle share, passing 500
 * where RunningAveragePool passes 200.
 */
package com.nornera.android.private_;

final class SensorSamplePool
{
    private static volatile RecyclingPool<SensorSample> pool = null;

    static RecyclingPool<SensorSample> getPool()
    {
        if (pool == null)
        {
            initPool();
        }
        return pool;
    }

    static synchronized void initPool()
    {
        // Re-checked under the class lock, so callers that all saw null in getPool still end up
        // with one pool.
        if (pool == null)
        {
            pool = new RecyclingPool<SensorSample>(
                    new PoolItemFactory() {
                        public SensorSample create() {
                            return new SensorSample();
                        }

                        @Override
                        public Object newItem() {
                            return create();
                        }
                    },
                    500
            );
        }
    }
}
