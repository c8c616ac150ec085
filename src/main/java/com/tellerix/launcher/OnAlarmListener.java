/*
 * Single-method callback interface that receives an Alarm through onAlarm.
 */
package com.tellerix.launcher;

public interface OnAlarmListener {
    public void onAlarm(Alarm alarm);
}
