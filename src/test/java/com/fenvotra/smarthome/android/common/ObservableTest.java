/*
 * Checks the Observable's two kinds of registration. Observers added without an id hear every
 * notification. Observers added with an id hear only notifications for that id. Removal is checked
 * for both kinds.
 */
package com.fenvotra.smarthome.android.common;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ObservableTest {

	@Test
	public void catchAllObserversHearFirstAndIdObserversOnlyTheirId() {
		Observable observable = new Observable() {};
		List<String> heard = new ArrayList<String>();
		RecordingObserver door = new RecordingObserver(heard, "door: ");
		RecordingObserver all = new RecordingObserver(heard, "all: ");
		RecordingObserver light = new RecordingObserver(heard, "light: ");
		observable.addObserver(door, "33");
		observable.addObserver(all);
		observable.addObserver(light, "11");

		observable.notifyObservers(Observable.NotificationType.EDIT, "33", 1);
		observable.notifyObservers("11", 0, 1);
		// The door observer was added before the catch-all one, yet the catch-all one hears first,
		// for both kinds of notification.
		assertEquals(Arrays.asList("all: EDIT 33 1", "door: EDIT 33 1", "all: 11 0 1", "light: 11 0 1"), heard);

		heard.clear();
		observable.removeObserver(all);
		observable.removeObserver(door, "33");
		observable.notifyObservers(Observable.NotificationType.EDIT, "33", 0);
		observable.notifyObservers("11", 1, 0);
		// Only the light observer is left, so only the change for id 11 is heard.
		assertEquals(Arrays.asList("light: 11 1 0"), heard);
	}
}
