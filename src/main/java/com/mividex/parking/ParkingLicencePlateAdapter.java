package com.mividex.parking;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.mividex.collection.view.coverFlow.FancyCoverFlowAdapter;
import com.mividex.core.api.model.LicensePlate;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class ParkingLicencePlateAdapter set Kenteken text boxes
 */
public class ParkingLicencePlateAdapter extends FancyCoverFlowAdapter {

    /** The list licence plates. */
    private List<LicensePlate> listLicensePlates = new ArrayList<LicensePlate>();

    /** The m inflater. */
    private final LayoutInflater mInflater;

    /** The listener. */
    private TextView.OnEditorActionListener listener;

    /** animation variable for error**/
    private int errorPosition = -1;

    /**
     * Instantiates a new parking licence plate adapter.
     *
     * @param onEditorActionListener the on editor action listener
     * @param licensePlates the list of licence plates
     * @param context the context
     */
    public ParkingLicencePlateAdapter(TextView.OnEditorActionListener onEditorActionListener, List<LicensePlate> licensePlates, Context context) {
        // The caller's list is kept, not copied. getItem, updateList and typing all change that
        // same list.
        super();
        this.listLicensePlates = licensePlates;
        listener = onEditorActionListener;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Gets the list licence plates.
     *
     * @return the list licence plates
     */
    public List<LicensePlate> getListLicensePlates() {
        return listLicensePlates;
    }

    /**
     * Sets the list licence plates.
     *
     * @param listLicensePlates the new list licence plates
     */
    public void setListLicensePlates(List<LicensePlate> listLicensePlates) {
        this.listLicensePlates = listLicensePlates;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return listLicensePlates.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public LicensePlate getItem(int position) {
        // An empty list gets one blank plate added here, so position 0 always has an item to show.
        if (listLicensePlates.size() == 0) {
            listLicensePlates.add(new LicensePlate());
        }
        return listLicensePlates.get(position);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when the list changes.
        return position;
    }

    /* (non-Javadoc)
     * @see com.mividex.collection.view.coverFlow.FancyCoverFlowAdapter#getCoverFlowItem(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        View v = reuseableView;
        // Views are inflated only when none is recycled. A recycled view carries its holder in its
        // tag.
        if (v == null) {
            v = mInflater.inflate(R.layout.licence_plate_layout, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.editText = (EditText) v.findViewById(R.id.licence_plate);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.editText.setOnEditorActionListener(listener);
        // The position in the tag tells the text watcher which plate to update.
        viewHolder.editText.setTag(position);
        viewHolder.editText.addTextChangedListener(new GenericTextWatcher(viewHolder.editText));

        // The cursor is placed after the existing plate text.
        if (getCount() > 0 && !TextUtils.isEmpty(getItem(position).getLicensePlate())) {
            viewHolder.editText.setText(getItem(position).getLicensePlate());
            viewHolder.editText.setSelection(getItem(position).getLicensePlate().length());
        }

        // The error shows once. Resetting to -1 stops it repeating on the next rebind of this
        // position.
        if (errorPosition == position) {
            showError(viewHolder);
            // reset position after animation
            errorPosition = -1;
        }

        // return our view
        return v;
    }

    /**
     * Shakes the item's text box and colors its hint red to show an error.
     *
     * @param holder the view holder of the item
     */
    private void showError(final ViewHolder holder) {

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(500);
        // Shakes 20 px left and right over 500 ms and ends at 0, so the box returns to its place.
        animator.setFloatValues(-20, 20, -20, 20, 0);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                holder.editText.setTranslationX((float) animation.getAnimatedValue());
            }

        });

        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.start();
        // The red hint stays after the shake ends; this method never resets it.
        holder.editText.setHintTextColor(holder.editText.getContext().getResources().getColor(R.color.alert_red));
    }

    /**
     * The Class ViewHolder.
     */
    private static final class ViewHolder {

        /** The edit text. */
        private EditText editText;
    }

    /**
     * Update list.
     *
     * @param licencePlateList the licence plate list
     */
    public void updateList(List<LicensePlate> licencePlateList) {
        // Same empty-list rule as getItem: at least one blank plate is always present.
        this.listLicensePlates = licencePlateList;
        if (listLicensePlates.size() == 0) {
            listLicensePlates.add(new LicensePlate());
        }
        setListLicensePlates(listLicensePlates);
        notifyDataSetChanged();
    }

    /**
     * Takes effect the next time that position is bound, so the caller must cause a rebind.
     */
    public void setAnimError(int pos) {
        this.errorPosition = pos;
    }

    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable editable) {
            // Reads the position stored in the tag by getCoverFlowItem and writes the text
            // straight into that plate.
            int pos = (Integer) view.getTag();
            listLicensePlates.get(pos).setLicensePlate(editable.toString());
        }
    }
}
