/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which no registry serves.
 * It renders no map: it keeps only the state and members that PartyFinder calls.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final List<Item> items = new ArrayList<Item>();

	/**
	 * The default marker is dropped here, while the add-on draws items without a marker of their
	 * own with it.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/** Places the marker so that its bottom centre lies on the point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	/** Takes the items that the subclass now holds, as the map draws them. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++)
			items.add(createItem(i));
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** The map calls this when the marker of the item at index is tapped. */
	protected boolean onTap(int index) {
		return false;
	}
}
