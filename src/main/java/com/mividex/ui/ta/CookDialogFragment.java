/*
 * Shows a full-screen, untitled dialog that lists the meals of one MealCook and opens the detail
 * of a tapped meal. The MealCook comes from setCookDetails or, when the field is empty after
 * re-creation, from the "mealCook" argument. loadData binds a CookAdapter only when there is at
 * least one meal. A tap builds a meal-detail intent, hands it to the hosting activity, and closes
 * the dialog.
 */
package com.mividex.ui.ta;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.mividex.R;
import com.mividex.core.IntentEnum;
import com.mividex.core.api.model.Meal;
import com.mividex.core.api.model.MealCook;
import com.mividex.core.ga.AnalyticsScreenName;
import com.mividex.core.ga.GAHelper;
import com.mividex.core.state.FragmentChangeListener;

public class CookDialogFragment extends DialogFragment implements
        AdapterView.OnItemClickListener {
    private MealCook mealCook = null;
    private CookAdapter cookAdapter = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // Window features must be requested before setContentView adds content, or the request
        // throws.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.cook_dialog);
        // A transparent background means only the layout's own background shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        ImageView imgClose = (ImageView) dialog.findViewById(R.id.imgClose);
        ListView listCook = (ListView) dialog.findViewById(R.id.listCook);
        // The listener is set before any adapter. When loadData binds nothing, taps never arrive
        // and the list stays empty.
        listCook.setOnItemClickListener(this);
        loadData(listCook);

        imgClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CookDialogFragment.this.dismiss();
            }
        });
        // This logs on every dialog creation, including the re-creation after a rotation.
        GAHelper.logScreen(AnalyticsScreenName.TA_CHEFS.getName(), getActivity());
        return dialog;
    }

    /**
     * Must be called before the dialog is shown, because onCreateDialog reads mealCook through
     * loadData.
     */
    public void setCookDetails(MealCook mealCook) {
        this.mealCook = mealCook;
        // Kept in the arguments too, so a dialog restored after a rotation lists the same meals.
        Bundle arguments = new Bundle();
        arguments.putSerializable("mealCook", mealCook);
        setArguments(arguments);
    }

    private void loadData(ListView listCook) {
        // The field set by setCookDetails wins. The argument is read only when the field is null,
        // as after the fragment is rebuilt.
        if (mealCook == null && getArguments() != null) {
            mealCook = (MealCook) getArguments().getSerializable("mealCook");
        }
        // A null MealCook, a null meal list or an empty one leaves cookAdapter null.
        if (mealCook != null && mealCook.getMeals() != null && mealCook.getMeals().size() > 0) {
            cookAdapter = new CookAdapter(getActivity(), mealCook);
            listCook.setAdapter(cookAdapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (cookAdapter != null) {
            Meal meal = cookAdapter.getItem(position);
            if (meal != null) {
                // The intent carries the meal id, the whole meal, and the cook id under "id". The
                // hosting activity must implement FragmentChangeListener, or the cast fails.
                Intent intent = new Intent(IntentEnum.ACTION_MEAL_DETAIL.getActionString());
                intent.putExtra("mealId", meal.getId());
                intent.putExtra("meal", meal);
                intent.putExtra("id", meal.getCookId());
                ((FragmentChangeListener) getActivity()).changeFragment(intent);
            }
        }
        // The dialog closes after every tap, whether or not a detail screen was opened.
        dismiss();
    }
}
