/*
 * Reads the visible text of view trees and drives lists the way a user does, so tests can assert
 * on what screens show. texts walks a tree depth first and collects non-empty visible TextView
 * text in order. rows builds each adapter row and reads it the same way. find returns the first
 * view of a type in that same order.
 */
package com.jalvador.smartcall;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What the screens show, read from their views. */
public final class Views {

	private Views() {
	}

	/** The texts each row of the list shows. */
	public static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no recycled view, so rows off screen are read too, and
			// all rows' texts go into one flat list.
			texts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	/** The texts a view shows. */
	public static List<String> shown(View view) {
		List<String> texts = new ArrayList<String>();
		texts(view, texts);
		return texts;
	}

	private static void texts(View view, List<String> texts) {
		// A TextView with empty text adds nothing, so a field showing only its hint yields no
		// entry.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), texts);
		}
	}

	/** Taps the row that shows item, as the user does. */
	public static void click(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity, so item must be the very object the adapter returns, not an
			// equal copy.
			if (list.getAdapter().getItem(i) == item) {
				// No row view is passed, and the position also serves as the row id.
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(item + " is not shown");
	}

	/** The first view under view (or view itself) of the type. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth first with the parent before its children, so an outer match wins over one nested
		// inside it.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
