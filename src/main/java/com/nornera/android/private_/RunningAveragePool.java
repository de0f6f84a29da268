/*
 * Lazily builds the one shared RecyclingPool of RunningAverage objects that RunningAverage.obtain
 * and recycle use.
 */
package com.nornera.android.private_;

final class RunningAveragePool
{
    private static volatile RecyclingPool<RunningAverage> pool = null;

    static RecyclingPool<RunningAverage> getPool()
    {
        // The volatile read skips the lock once the pool exists; initPool checks again under its
        // lock, so two racing callers create only one pool.
        if (pool == null)
        {
            initPool();
        }
        return pool;
    }

    static synchronized void initPool()
    {
        if (pool == null)
        {
            pool = new RecyclingPool<RunningAverage>(
                    new PoolItemFactory() {
                        public RunningAverage create() {
                            return new RunningAverage();
                        }

                        @Override
                        public Object newItem() {
                            return create();
                        }
                    },
                    200
            );
        }
    }
}
