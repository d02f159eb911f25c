package android.support.v7.widget;

import android.content.Context;
import android.view.View;

/** Stand-in for the support library's LinearLayoutManager: scrolling of the list it is set on. */
public class LinearLayoutManager {
	RecyclerView list;

	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (list != null) {
			list.setSelection(position);
		}
	}

	/** The first row that is shown whole, or NO_POSITION when none is. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (list == null) {
			return RecyclerView.NO_POSITION;
		}
		for (int i = 0, n = list.getChildCount(); i < n; i++) {
			View child = list.getChildAt(i);
			if (child.getTop() >= list.getPaddingTop() && child.getBottom() <= list.getHeight() - list.getPaddingBottom()) {
				return list.getFirstVisiblePosition() + i;
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
