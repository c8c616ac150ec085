/*
 * Runs queued tasks on a bounded pool of worker threads started on demand, never running two tasks
 * of the same group at once. addTask queues a task and either wakes waiting workers or starts a
 * new one. Each worker loops on getNextTask, executes the task and reports back through
 * handleTaskCompleted, which frees its group. All shared state is guarded by the executor's
 * monitor, on which idle workers also wait.
 */
package com.tellerix.android.commons.executor;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TasksExecutor {

    private static final String TAG = "TasksExecutor";
    private static final boolean DEBUG = false;

    /**
     * Groups with a task currently executing; a HashSet compares groups by equals and hashCode, so
     * null also counts as a group.
     */
    private Set<Object> mGroupsInProgress;
    private List<Task> mTasks;
    private int maxThreadsCount;
    private List<Thread> mThreads;
    /**
     * Workers blocked in wait inside getNextTask; while above zero, addTask wakes them instead of
     * starting a new thread.
     */
    private int mIdleThreadsCount;


    public TasksExecutor(int maxThreadsCount) {
        mGroupsInProgress = new HashSet<Object>();
        mTasks = new ArrayList<Task>();
        mThreads = new ArrayList<Thread>();
        this.maxThreadsCount = maxThreadsCount;
    }


    public synchronized void addTask(Task task) {
        mTasks.add(task);
        if (mIdleThreadsCount > 0) {
            notifyAll();
        } else if (mThreads.size() < maxThreadsCount) {
            // Threads are never removed from the list, so names count up from ExecThread#0 and at
            // most maxThreadsCount workers ever exist; with a maximum of zero, tasks stay queued.
            ExecutionThread t = new ExecutionThread("ExecThread#" + mThreads.size());
            mThreads.add(t);
            t.start();
        }
    }


    public final synchronized boolean isIdle() {
        return mGroupsInProgress.isEmpty() && mTasks.isEmpty();
    }


    public synchronized void shutdown() {
        for (Thread t : mThreads) {
            t.interrupt();
        }
    }


    protected void  handleAllJobsDone() {
    }


    protected final synchronized void handleTaskCompleted(Task mTask) {
        // The group is released before isIdle is checked, so idleness depends only on queued tasks
        // and other running groups; otherwise waking waiters lets them take tasks of the freed
        // group.
        mGroupsInProgress.remove(mTask.getTaskGroup());
        if (isIdle()) {
            handleAllJobsDone();
        } else {
            notifyAll();
        }
    }


    protected synchronized Task getNextTask() {
        while (!Thread.currentThread().isInterrupted()) {
            Task task;

            // pick the first task whose group is not already running
            Iterator<Task> iter = mTasks.iterator();
            while (iter.hasNext()) {
                task = iter.next();
                Object group = task.getTaskGroup();
                // Tasks whose group is busy are skipped but left queued, so a later task of a free
                // group can run ahead of them.
                if (!mGroupsInProgress.contains(group)) {
                    mGroupsInProgress.add(group);
                    iter.remove();
                    return task;
                }
            }

            mIdleThreadsCount ++;
            try {
                wait();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag cleared by wait, so the worker's loop sees the
                // interruption.
                Thread.currentThread().interrupt();
                return null;
            } finally {
                mIdleThreadsCount --;
            }
        }

        return null;
    }


    private class ExecutionThread extends Thread {
        private volatile boolean mInterrupted = false;

        public ExecutionThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            while (!isInterrupted() && !mInterrupted) {
                Task task = getNextTask();

                if (task != null) {
                    try {
                        task.execute();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Task threw an exception", e);
                    } finally {
                        // Runs even when execute throws, so the task's group is always freed.
                        handleTaskCompleted(task);
                    }
                }
            }
        }

        @Override
        public void interrupt() {
            // The volatile flag stops the run loop even if the thread's interrupt status is
            // cleared later.
            mInterrupted = true;
            super.interrupt();
        }
    }
}
