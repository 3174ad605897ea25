/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.ui.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The first item added to an empty list is selected without an event; selecting another item of
 * the list fires ON_SELECT through the host's listener, as a user's pick does.
 */
public class SelectDropDownList extends Component {
	private final List<Object> items = new CopyOnWriteArrayList<>();
	private volatile Object selected;
	private volatile Runnable onSelect = () -> { };

	public void setOnSelect(Runnable onSelect) {
		this.onSelect = onSelect;
	}

	public void addItem(Object item) {
		items.add(item);
		if (items.size() == 1) {
			selected = item;
		}
	}

	public void setItems(List<?> newItems) {
		removeAllItems();
		items.addAll(newItems);
	}

	public void removeAllItems() {
		items.clear();
		selected = null;
	}

	public void selectItem(Object item) {
		if (items.contains(item) && !item.equals(selected)) {
			selected = item;
			onSelect.run();
		}
	}

	public Object getSelectedItem() {
		return selected;
	}

	public List<Object> getItems() {
		return items;
	}
}
