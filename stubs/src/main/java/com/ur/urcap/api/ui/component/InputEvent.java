/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.ui.component;

public class InputEvent {
	public enum EventType { ON_CHANGE, ON_PRESSED }

	private final EventType eventType;

	public InputEvent(EventType eventType) {
		this.eventType = eventType;
	}

	public EventType getEventType() {
		return eventType;
	}
}
