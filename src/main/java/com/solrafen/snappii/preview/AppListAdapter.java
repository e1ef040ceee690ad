/*
 * Supplies a RecyclerView with one row per Application plus, while loading is set, one trailing
 * progress row. Row type is chosen by position alone: any position at or past the end of the list
 * is a progress row. addItems, showProgressView, removeProgressView and clear change the loading
 * flag together with the matching notify call, so the footer sits at index applications.size().
 * Item rows use the adapter's click listener, drawable manager and showDetails flag each time they
 * are bound.
 */
package com.solrafen.snappii.preview;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.controls.SnappiiFrame;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These values are returned by getItemViewType and switched on in onCreateViewHolder, where
     * any value other than VIEW_TYPE_ITEM inflates a progress row.
     */
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_PROGRESS = 2;

    private OnItemClickListener mOnItemClickListener;
    /**
     * True while the progress footer counts in getItemCount; it changes only together with the
     * matching notify call.
     */
    private boolean loading = false;
    /**
     * Read by each AppViewHolder.bind; changing it sends no notification, so it affects only rows
     * bound afterwards.
     */
    private boolean showDetails = false;

    public boolean isLoading() {
        return loading;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Backs every item row, so positions 0 to size()-1 are items.
     */
    List<Application> applications = new ArrayList<Application>();
    private DrawableManager dm;

    public AppListAdapter() {
        super();
        // Taken once from the application singleton and used by every view holder to load icons.
        dm = SnappiiApplication.getInstance().getDrawableManager();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Progress rows need no binding. The listener is set again on every bind, so a holder
        // always uses the adapter's current listener, including one set after the holder was
        // created.
        if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            AppViewHolder appViewHolder = (AppViewHolder) viewHolder;
            appViewHolder.bind(applications.get(position));
            appViewHolder.setOnClickListener(mOnItemClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 10 applications and loading set, getItemCount is 11 and position 10 is the
        // progress row.
        return position >= applications.size() ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final RecyclerView.ViewHolder viewHolder;
        if (viewType == VIEW_TYPE_ITEM) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.applist_row_layout, viewGroup, false);
            viewHolder = new AppViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.applist_row_progress_layout, viewGroup, false);
            viewHolder = new ProgressViewHolder(itemView);

        }
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        int count = applications == null ? 0 : applications.size();
        // extra row for the progress footer
        if (loading) {
            count++;
        }

        return count;
    }

    public Application getItem(int position) {
        return applications == null ? null : applications.get(position);
    }

    /**
     * If the footer is showing, it is removed first at index size(), so the insert that follows
     * starts at the same index. With 10 items and a footer, adding 5 removes position 10, then
     * inserts positions 10 to 14, leaving 15 rows. An empty list inserts nothing.
     */
    public void addItems(List<Application> items) {
        if (loading) {
            loading = false;
            notifyItemRemoved(applications.size());
        }

        int positionStart = applications.size();
        applications.addAll(items);
        notifyItemRangeInserted(positionStart, items.size());
    }

    public void clear() {
        if (applications != null) {
            applications.clear();
        }

        loading = false;

        // A full change notification, because the items and any footer disappear at once.
        notifyDataSetChanged();
    }

    public void showProgressView() {
        // The guard means repeated calls add only one footer, inserted at index size(), just after
        // the last item.
        if (!loading) {
            loading = true;
            notifyItemInserted(applications.size());
        }
    }

    public void removeProgressView() {
        if (loading) {
            notifyItemRemoved(applications.size());
            loading = false;
        }
    }

    public boolean isShowDetails() {
        return showDetails;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
    }

    /**
     * Looks up the row's views once and reports clicks on the whole row to the listener that the
     * adapter gives it at bind time.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView imageView;
        private TextView textViewAppLabel;
        private TextView textViewAppVersion;
        private TextView textViewAppStatus;

        private OnItemClickListener mOnItemClickListener;

        public AppViewHolder(View view) {

            super(view);

            textViewAppLabel = (TextView) view.findViewById(R.id.row_app_label);
            textViewAppVersion = (TextView) view.findViewById(R.id.row_app_version);
            textViewAppStatus = (TextView) view.findViewById(R.id.row_app_status);
            imageView = (ImageView) view.findViewById(R.id.row_app_icon);

            view.setOnClickListener(this);
        }


        public void bind(Application app) {
            // A null app leaves the row as it was, so a recycled row keeps its earlier contents.
            if (app != null) {
                textViewAppLabel.setText(app.getName());
                textViewAppLabel.setTextColor(0xfff48e1b);

                // Version and status are either shown or removed from the layout entirely, so the
                // row height changes with the flag.
                if (isShowDetails()) {
                    textViewAppVersion.setVisibility(View.VISIBLE);
                    textViewAppStatus.setVisibility(View.VISIBLE);
                    textViewAppVersion.setText(app.getVersion());
                    textViewAppVersion.setTextColor(Color.GRAY);

                    textViewAppStatus.setText(app.getStatus());
                    textViewAppStatus.setTextColor(Color.GRAY);
                } else {
                    textViewAppVersion.setVisibility(View.GONE);
                    textViewAppStatus.setVisibility(View.GONE);
                }

                String href = app.getIcon();
                // The placeholder goes in first, so a recycled row shows it rather than the
                // previous app's icon until the drawable manager supplies the new one. The link is
                // passed along with a 35 by 35 frame.
                imageView.setImageResource(R.drawable.app_list_icon);
                SnappiiFrame frame = new SnappiiFrame(35.0, 35.0);
                dm.fetchDrawableOnThread(href, imageView, frame);
            }

        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored until a listener is set; the position reported is the holder's
            // position at the time of the click.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, getPosition());
            }
        }

        public void setOnClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Holds the footer row. Its layout needs no data, and onBindViewHolder skips it.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressViewHolder(View itemView) {
            super(itemView);
        }
    }


}
