/*
 * Supplies cover-flow items for a list of pumps and picks one of two layouts per entry: a bare
 * selection indicator when the pump id is null, and a numbered pump tile otherwise. The selected
 * pump tile is drawn as a solid white shape with the number and icon cut out of it. It is built in
 * three bitmap steps: a black mask with the children's shapes punched out, a snapshot of the tile
 * with its filled background, and a DST_IN blend of the two, which is shown in the mask image
 * view. Unselected tiles get a stroked background with a white icon and white text. Each item's
 * look depends on getSelectedPosition at the moment getCoverFlowItem runs.
 */
package com.mividex.mofuel.pump;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.collection.view.coverFlow.FancyCoverFlowAdapter;
import com.mividex.core.api.model.Pump;
import com.mividex.mofuel.R;

import java.util.ArrayList;
import java.util.List;

public class PumpListAdapter extends FancyCoverFlowAdapter {

    /**
     * View type values returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * - 1.
     */
    public static final int TYPE_NO_PUMP = 0;
    public static final int  TYPE_PUMP = 1;
    /**
     * Starts empty so a null constructor argument gives zero items; otherwise the caller's list
     * object itself is kept, so later changes to it show in getCount and getItem.
     */
    private List<Pump> pumps = new ArrayList<>();

    private final LayoutInflater mInflater;
    public PumpListAdapter(List<Pump> pumps, Context mContext) {
        if(pumps != null) {
            this.pumps = pumps;
        }

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return pumps.size();
    }

    @Override
    public Pump getItem(int position) {
        return pumps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public int getItemViewType(int position) {
        Pump pump = pumps.get(position);
        // An entry whose pump id is null is treated as the no-pump choice.
        if (pump.getPumpId() != null) {
            return TYPE_PUMP;
        } else {
            return TYPE_NO_PUMP;
        }
    }
    @Override
    public View getCoverFlowItem(int position, View reuseableView, ViewGroup viewGroup) {
        int viewType = getItemViewType(position);
        ViewHolder viewHolder;
        ViewHolderNoPump viewHolderNoPump;
        Pump pump = pumps.get(position);
        // The getTag casts below rely on reuseableView having been built for the same view type as
        // this position.
        switch (viewType) {

            case TYPE_NO_PUMP:
                if (reuseableView == null) {
                    reuseableView = mInflater.inflate(R.layout.pump_list_item_no_pump, viewGroup, false);
                    viewHolderNoPump = new ViewHolderNoPump();
                    viewHolderNoPump.selectPumpIndicator = (ImageView) reuseableView.findViewById(R.id.select_pump_indicator);
                    reuseableView.setTag(viewHolderNoPump);
                } else {
                    viewHolderNoPump = (ViewHolderNoPump) reuseableView.getTag();
                }

                if (position == getSelectedPosition()) {
                    viewHolderNoPump.selectPumpIndicator.setImageResource(R.drawable.select_pump);
                } else {
                    viewHolderNoPump.selectPumpIndicator.setImageResource(R.drawable.select_pump_idle);
                }
                return reuseableView;
            case TYPE_PUMP:
        if (reuseableView == null) {
            reuseableView = mInflater.inflate(R.layout.pump_list_item, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.pumpName = (TextView) reuseableView.findViewById(R.id.fuel_station_pump_number);
            viewHolder.maskImage = (ImageView) reuseableView.findViewById(R.id.mask_image);
            viewHolder.pumpImage = (ImageView) reuseableView.findViewById(R.id.pump_icon);
            reuseableView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) reuseableView.getTag();
        }
        reuseableView.forceLayout();


        viewHolder.pumpName.setText(pump.getPumpNumber());
        // In the selected branch the order matters. The filled background is set before both
        // captures. The mask image is cleared so an older masked bitmap is not captured. The mask
        // is taken while the icon and number are visible, so their shapes become holes. They are
        // then hidden before the snapshot, so the snapshot holds only the white fill.
        if (position == getSelectedPosition()) {
            reuseableView.setBackgroundResource(R.drawable.rounded_white_fill_button);
            viewHolder.maskImage.setImageDrawable(null);
            Bitmap mask = getMaskForView(reuseableView);
            viewHolder.pumpImage.setVisibility(View.INVISIBLE);
            viewHolder.pumpName.setVisibility(View.INVISIBLE);
            Bitmap original = loadBitmapFromView(reuseableView);
            Bitmap maskedImage = getMaskedImage(original, mask);
            // With the background transparent, only the masked bitmap is visible, and whatever
            // lies behind the tile shows through the holes.
            reuseableView.setBackgroundColor(Color.TRANSPARENT);
            viewHolder.maskImage.setImageBitmap(maskedImage);
            viewHolder.maskImage.setVisibility(View.VISIBLE);

            viewHolder.pumpName.setTextColor(Color.BLACK);
            viewHolder.pumpImage.getDrawable().mutate().setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
        } else {
            // Recycled views may come from the selected branch, so every change it makes is undone
            // here: visibility is restored and the mask is hidden. mutate keeps the tint from
            // reaching other drawables that share the same state.
            reuseableView.setBackgroundResource(R.drawable.rounded_white_stroke_button);
            viewHolder.pumpImage.getDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            viewHolder.pumpName.setTextColor(Color.WHITE);
            viewHolder.pumpName.setVisibility(View.VISIBLE);

            viewHolder.maskImage.setVisibility(View.INVISIBLE);
            viewHolder.pumpImage.setVisibility(View.VISIBLE);
            }
        }
        return reuseableView;
    }


    /**
     * Draws the snapshot, then the mask with DST_IN, which keeps each snapshot pixel scaled by the
     * mask's alpha. For example, an opaque white pixel under a mask alpha of 255 stays white, and
     * under alpha 0 it becomes transparent. Both bitmaps are drawn from the top-left corner, and
     * the result takes the mask's size.
     */
    private Bitmap getMaskedImage(Bitmap original, Bitmap mask) {
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        tempCanvas.drawBitmap(original, 0, 0, null);
        tempCanvas.drawBitmap(mask, 0, 0, paint);
        paint.setXfermode(null);
        return result;
    }

    /**
     * Measures and lays out the view at its unconstrained natural size, fills a bitmap of that
     * size with opaque black, then draws each child's snapshot at the child's offset with DST_OUT,
     * which clears the black wherever the child has opaque pixels. The view must be a ViewGroup
     * because of the casts.
     */
    private Bitmap getMaskForView(final View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap myBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(myBitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            Rect bounds = new Rect();
            // The child's bounds are read before loadBitmapFromView, because that call lays the
            // child out again at 0,0 and would change them.
            child.getHitRect(bounds);
            Bitmap childImg = loadBitmapFromView(child);
            // A child with a zero measured size yields null and leaves no hole.
            if (childImg != null) {
                canvas.drawBitmap(childImg, bounds.left, bounds.top, paint);
            }
        }
        return myBitmap;
    }

    /**
     * Lays the view out at its natural size and draws it into a new ARGB bitmap. It returns null
     * when either measured dimension is zero, because createBitmap rejects a zero size.
     */
    private static Bitmap loadBitmapFromView(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        Bitmap bitmap = null;
        if (v.getMeasuredHeight() != 0 && v.getMeasuredWidth() != 0) {
            bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bitmap);
            v.draw(c);

        }
        return bitmap;

    }

    private static final class ViewHolderNoPump {
     private   ImageView selectPumpIndicator;
    }

    private static final class ViewHolder {

        private TextView pumpName;
        private ImageView maskImage;
        private ImageView pumpImage;

    }
}
