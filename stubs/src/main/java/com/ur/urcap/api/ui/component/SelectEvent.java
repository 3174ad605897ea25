/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.ui.component;

public class SelectEvent {
	public enum EventType { ON_SELECT }

	private final EventType event;

	public SelectEvent(EventType event) {
		this.event = event;
	}

	public EventType getEvent() {
		return event;
	}
}
