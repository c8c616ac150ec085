package com.tellerix.launcher;

/**
 * Callback for listening to changes the value of the tween.
 */
interface TweenCallback {
    /**
     * Notifies this listener that the tween started.
     */
    public void onTweenStarted();

    /**
     * Notifies this listener that the value of the tween changed.
     * @param oldValue The old value
     * @param newValue The new value
     */
    public void onTweenValueChanged(float oldValue, float newValue);

    /**
     * Notifies this listener that the tween has completed.
     */
    public void onTweenFinished();
}
