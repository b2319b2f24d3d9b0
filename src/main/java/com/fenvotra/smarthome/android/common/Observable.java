/*
 * Keeps two observer registries, one for observers that receive every event and one keyed by
 * idname, and fans each notification out to both. Each notifyObservers overload calls every
 * all-events observer first, then the observers registered under that exact idname, in insertion
 * order. An observer in both registries, or added twice, is called once per registration.
 */
package com.fenvotra.smarthome.android.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class Observable {

	public static enum NotificationType{
		NEW,
		EDIT,
		DELETE
	}

	private List<Observer> allEventsObservers = new ArrayList<Observer>();
	/**
	 * Lists are created on the first add for an idname and stay in the map, even when emptied,
	 * until removeAllObservers runs.
	 */
	private HashMap<String, List<Observer>> idnameObservers = new HashMap<String, List<Observer>>();

	public void addObserver(Observer observer){
		allEventsObservers.add(observer);
	}

	/**
	 * Affects only the all-events list; an observer registered under an idname must be removed
	 * with the two-argument overload.
	 */
	public void removeObserver(Observer observer){
		allEventsObservers.remove(observer);
	}

	public void removeAllObservers(){
		allEventsObservers.clear();
		idnameObservers.clear();
	}

	public void addObserver(Observer observer, String idname){
		List<Observer> observersList = idnameObservers.get(idname);
		if (observersList == null){
			observersList = new ArrayList<Observer>();
			idnameObservers.put(idname, observersList);
		}
		observersList.add(observer);
	}

	public void removeObserver(Observer observer, String idname){
		List<Observer> observersList = idnameObservers.get(idname);
		if (observersList != null){
			observersList.remove(observer);
		}
	}

	public void notifyObservers(String idname, int oldValue, int newValue){
		Iterator<Observer> all = allEventsObservers.iterator();
		while (all.hasNext()){
			all.next().notifyChange(idname, oldValue, newValue);
		}

		List<Observer> observersList = idnameObservers.get(idname);
		if (observersList != null){
			Iterator<Observer> it = observersList.iterator();
			while (it.hasNext()){
				it.next().notifyChange(idname, oldValue, newValue);
			}
		}
	}

	public void notifyObservers(Observable.NotificationType notifType, String idname, Object value){
		Iterator<Observer> all = allEventsObservers.iterator();
		while (all.hasNext()){
			all.next().notifyChange(notifType, idname, value);
		}

		List<Observer> observersList = idnameObservers.get(idname);
		if (observersList != null){
			Iterator<Observer> it = observersList.iterator();
			while (it.hasNext()){
				it.next().notifyChange(notifType, idname, value);
			}
		}
	}
}
