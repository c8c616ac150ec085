package com.tellerix.android.commons.executor;

/**
 * Represents task to be executed on a TasksExecutor's thread.
 * 
 */
public interface Task
{
  /**
   * Task to be performed (on a thread, in the context of TasksExecutor).
   */
  public abstract void execute();

  /**
   * Group of the task - only one task from a particular group can be running at a time.
   * Other tasks will wait until all tasks with the same group are complete.
   * @return group of mutual exclusion
   */
  public abstract Object getTaskGroup();
}
