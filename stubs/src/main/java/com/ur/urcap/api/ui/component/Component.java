/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.ui.component;

/** What every element of a screen keeps; the PolyScope stand-in reads it to show the screen. */
public abstract class Component {
	private volatile String text = "";
	private volatile boolean visible = true;
	private volatile boolean enabled = true;

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
