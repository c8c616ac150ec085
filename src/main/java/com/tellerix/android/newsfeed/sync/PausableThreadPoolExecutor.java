/*
 * Delays each task while the pool is paused. beforeExecute runs on the worker thread that is about
 * to run a task, and it waits on mUnpaused while mIsPaused is set. onPause sets the flag; onResume
 * clears it and wakes every waiting worker. Tasks that are already running are not stopped.
 */
package com.tellerix.android.newsfeed.sync;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A thread pool whose workers wait before each task while it is paused (DbSyncHelper pauses
 * it while the news feed screen is not shown). Tasks stay queued until onResume.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();
    /**
     * Read and written only while mPauseLock is held.
     */
    private boolean mIsPaused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime,
            TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        mPauseLock.lock();
        try {
            // The loop rechecks the flag after each wake-up, so a worker keeps waiting if the pool
            // was paused again before it got the lock.
            while (mIsPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait: the interrupt status is restored and the task then runs,
            // even if the pool is still paused.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public void onPause() {
        mPauseLock.lock();
        try {
            mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void onResume() {
        mPauseLock.lock();
        try {
            mIsPaused = false;
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}
