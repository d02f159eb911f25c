package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView: a platform ListView whose adapter creates and
 * binds view holders the way RecyclerView's does.
 */
public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Rows are laid out by the list itself; nothing to fix. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LinearLayoutManager layoutManager) {
		layoutManager.list = this;
	}

	@Override
	public Adapter getAdapter() {
		return (Adapter) super.getAdapter();
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/** Rows are views of holders: a recycled row keeps its holder in its tag. */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		public abstract int getItemCount();

		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		@Override
		public final int getCount() {
			return getItemCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final View getView(int position, View convertView, ViewGroup parent) {
			VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, getItemViewType(position));
			holder.itemView.setTag(holder);
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
