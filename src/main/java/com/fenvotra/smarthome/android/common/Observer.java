/*
 * Callback contract for both kinds of notification sent by Observable: integer old/new changes and
 * typed events.
 */
package com.fenvotra.smarthome.android.common;

public interface Observer {
	public void notifyChange(String idname, int oldValue, int newValue);
	public void notifyChange(Observable.NotificationType notifType, String idname, Object value);
}
