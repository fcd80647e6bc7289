/*
 * Listener base class whose callbacks do nothing, so subclasses override only the city-load and
 * weather-update events they need; TaskController calls them from its worker thread.
 */
package com.rentebex.world;

public class TaskListener {

	private static String TAG = "TaskListener";

	//--- city db update sequence
	// Started(total)/(ProgressTick)*/Completed

	public void updateCityStarted(int totalItems) {
	}

	/**
	 * lineNum counts the header line, so ticks arrive at 20, 40, and so on.
	 */
	public void updateCityProgressTick(int lineNum) {
	}

	public void updateCityCompleted() {
	}

	//--- my city update sequence
	// Started/(MyCityUpdated/ProgressTick)*/Completed

	public void updateServiceStarted() {
	}


	public void updateServiceProgressTick(float progress) {
	}


	public void updateServiceCompleted(int nUpdated) {
	}

	public void myCityUpdated(long rowId, String location) {
	}

}
