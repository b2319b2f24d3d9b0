package com.fenvotra.smarthome.android.common;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each event as text ("idname old new" or "TYPE idname value"), behind its prefix.
 */
public class RecordingObserver implements Observer {

	public final List<String> heard;
	private final String prefix;

	public RecordingObserver() {
		// A thread-safe list, since events are added on the server's threads while the test reads
		// it in await.
		this(new CopyOnWriteArrayList<String>(), "");
	}

	public RecordingObserver(List<String> heard, String prefix) {
		this.heard = heard;
		this.prefix = prefix;
	}

	@Override
	public void notifyChange(String idname, int oldValue, int newValue) {
		heard.add(prefix + idname + " " + oldValue + " " + newValue);
	}

	@Override
	public void notifyChange(Observable.NotificationType notifType, String idname, Object value) {
		heard.add(prefix + notifType + " " + idname + " "
				+ (value instanceof byte[] ? Arrays.toString((byte[]) value) : value));
	}

	/** True once the event has been heard, false after five seconds without it. */
	public boolean await(String event) throws InterruptedException {
		// Fifty polls of 100 ms make the five-second limit.
		for (int i = 0; i < 50 && !heard.contains(event); i++) {
			Thread.sleep(100);
		}
		return heard.contains(event);
	}
}
