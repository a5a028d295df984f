/*
 * Supplies the rows of a RecyclerView from two parallel lists, icons and names, which share one
 * index per position. Each row is inflated from recyclerview_row, filled from both lists at the
 * bound position, and its container forwards taps and long taps to the callback. The callback
 * receives the row's position at the moment of the tap, so the owner maps it back to its own
 * lists. The item count comes from names alone, so icons must hold at least as many entries.
 */
package org.telbenor.spayremap;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * The app carousel's rows: icon and name at each position. A tap reports the row's position through
 * onItemClicked, a long tap through onItemLongClicked.
 */
public class MyRecyclerViewAdapter extends RecyclerView.Adapter<MyRecyclerViewAdapter.ViewHolder> {

    /**
     * Positions come from getAdapterPosition, which RecyclerView reports as NO_POSITION (-1) for a
     * row that is no longer in the adapter.
     */
    public interface AdapterCallback {
        void onItemClicked(Integer menuPosition);

        void onItemLongClicked(Integer menuPosition);
    }

    private final Context context;
    /**
     * Stored as passed: this adapter reads the caller's lists and makes no copy of them.
     */
    private final ArrayList<Drawable> icons;
    private final ArrayList<String> names;
    private final AdapterCallback callback;

    public MyRecyclerViewAdapter(Context context, ArrayList<Drawable> icons, ArrayList<String> names, AdapterCallback callback) {
        this.context = context;
        this.icons = icons;
        this.names = names;
        this.callback = callback;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout rowContainer;
        ImageView appIcon;
        TextView appName;

        ViewHolder(View view) {
            super(view);
            rowContainer = view.findViewById(R.id.row_container);
            appIcon = view.findViewById(R.id.app_icon);
            appName = view.findViewById(R.id.app_name);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.recyclerview_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.appIcon.setImageDrawable(icons.get(position));
        holder.appName.setText(names.get(position));
        // Holders are reused, so every bind sets the listeners again and replaces those from the
        // previous position.
        holder.rowContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position when the tap happens rather than capturing position, which
                // can be stale if rows shift after binding.
                callback.onItemClicked(holder.getAdapterPosition());
            }
        });
        holder.rowContainer.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                callback.onItemLongClicked(holder.getAdapterPosition());
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }
}
