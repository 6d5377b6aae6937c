/*
 * Builds small shared views: a row of rating icons for a movie, and a full-width divider line.
 * setAge fills a caller-supplied LinearLayout with one ImageView per recognised age or content
 * rating. getDividerView returns a new View, coloured and sized from app resources, which the
 * caller adds to a layout.
 */
package com.mividex.ui.view.helpers;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mividex.R;
import com.mividex.core.api.model.Movie;

/**
 * helper class used for setting some common views and layout.
 */
public class ViewHelper {

    public static void setAge(Movie movie, LinearLayout ageLayout, Context mContext) {

        // Clears the icons from any earlier call, so calling this again on the same layout does
        // not stack the previous movie's icons.
        ageLayout.removeAllViews();
        // A null or empty rating list hides the whole layout through the else branch instead of
        // adding icons.
        if (movie.getAgeEnums() != null && movie.getAgeEnums().size() > 0) {
            for (Movie.AgeEnum ageEnum : movie.getAgeEnums()) {
                // Each rating gets its own ImageView, added in list order, so duplicate ratings
                // show duplicate icons.
                ImageView img = new ImageView(mContext);
                switch (ageEnum) {

                    case AGE_6:
                        img.setImageResource(R.drawable.ic_kijkcijfer_6);
                        break;

                    case AGE_9:

                        img.setImageResource(R.drawable.ic_kijkcijfer_9);
                        break;

                    case AGE_12:

                        img.setImageResource(R.drawable.ic_kijkcijfer_12);
                        break;

                    case AGE_16:

                        img.setImageResource(R.drawable.ic_kijkcijfer_16);
                        break;

                    case ALL:
                        img.setImageResource(R.drawable.ic_kijkcijfer_al);
                        break;

                    case DISCRIMINATIE:
                        img.setImageResource(R.drawable.ic_kijkcijfer_discriminatie);
                        break;

                    case ANGST:
                        img.setImageResource(R.drawable.ic_kijkcijfer_angst);
                        break;

                    case DRUGS:
                        img.setImageResource(R.drawable.ic_kijkcijfer_drugs_alcohol);
                        break;

                    case GEWELD:
                        img.setImageResource(R.drawable.ic_kijkcijfer_geweld);
                        break;

                    case GROF:
                        img.setImageResource(R.drawable.ic_kijkcijfer_grof_taalgebruik);
                        break;

                    case SEX:
                        img.setImageResource(R.drawable.ic_kijkcijfer_sex);
                        break;

                    // continue skips addView, so a rating with no case here leaves no empty
                    // ImageView in the layout.
                    default:
                        // unknown ratings get no icon
                        continue;
                }

                ageLayout.addView(img);
            }
        } else {
            ageLayout.setVisibility(View.GONE);
        }
    }

    /** Method to get list view divider.
     */
    public static View getDividerView(Context context) {
        View dividerView = new View(context);
        dividerView.setBackgroundColor(context.getResources().getColor(R.color.divider_view_color));

        // The params are LinearLayout ones, so they take effect when the parent is a LinearLayout.
        // Width matches the parent, and height is the divider_height dimension converted to
        // pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.divider_height));
        dividerView.setLayoutParams(params);
        return dividerView;
    }
}
