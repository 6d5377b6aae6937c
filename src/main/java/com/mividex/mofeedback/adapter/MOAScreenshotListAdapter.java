/*
 * Feeds a RecyclerView with an add tile followed by the screenshot bitmaps, so each adapter
 * position is one more than the list index it shows. Taps on any tile, the add tile included, go
 * to one optional listener along with the tapped position.
 */
package com.mividex.mofeedback.adapter;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Position 0 is the tile that adds a screenshot; position n shows the n-th screenshot. The
 * item layout's root view is the ImageView.
 */
public class MOAScreenshotListAdapter extends RecyclerView.Adapter<MOAScreenshotListAdapter.ViewHolder> {

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    private final List<Bitmap> screenshots;
    private final int itemLayout;
    private OnRecyclerViewItemClickListener itemClickListener;

    public MOAScreenshotListAdapter(List<Bitmap> screenshots, int itemLayout) {
        // Copying the list means later changes to the caller's list do not reach the adapter; only
        // add changes what is shown.
        this.screenshots = new ArrayList<Bitmap>(screenshots);
        this.itemLayout = itemLayout;
    }

    public void setItemClickListener(OnRecyclerViewItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void add(Bitmap screenshot) {
        screenshots.add(screenshot);
        // After the add, the list holds n bitmaps and the new one sits at index n − 1, which is
        // adapter position n because of the add tile. For example, with one screenshot already
        // shown, adding a second inserts at position 2.
        notifyItemInserted(screenshots.size());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        if (position == 0) {
            holder.image.setImageResource(android.R.drawable.ic_input_add);
        } else {
            holder.image.setImageBitmap(screenshots.get(position - 1));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // The position is read when the tap happens, not when the row was bound, so it
                    // stays correct after later inserts.
                    itemClickListener.onItemClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return screenshots.size() + 1;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView;
        }
    }
}
