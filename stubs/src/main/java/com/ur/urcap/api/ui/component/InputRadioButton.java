/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.ui.component;

import java.util.List;

/** Selecting one radio button clears the others of its group (the page's radios of one name). */
public class InputRadioButton extends Component {
	private final List<InputRadioButton> group;
	private volatile boolean selected;

	public InputRadioButton(List<InputRadioButton> group) {
		this.group = group;
		group.add(this);
	}

	public void setSelected() {
		for (InputRadioButton other : group) {
			other.selected = false;
		}
		selected = true;
	}

	public boolean isSelected() {
		return selected;
	}
}
