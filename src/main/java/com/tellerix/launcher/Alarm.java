package com.tellerix.launcher;

/**
 * A timer that calls an OnAlarmListener. Only OnAlarmListener names it; nothing sets one.
 */
public class Alarm {
}
