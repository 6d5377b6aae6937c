/*
 * Inflates the info layout and, on confirm, asks the host activity to move to the next migration
 * state chosen by the logging-in flag.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import nl.mividex.lib.R;
import nl.mividex.lib.interfaces.OnFragmentStateChangeListener;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

/**
 * First screen of the wallet migration, explaining it. Its arguments are the activity's intent
 * extras; going on leads to the terms while logging in, and to the acceptance step otherwise.
 */
public class MOMigrationInfoFragment extends MyOrderFragment implements View.OnClickListener {

    private OnFragmentStateChangeListener stateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_migration_info, container, false);
        view.findViewById(R.id.confirmButton).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails as soon as the fragment is attached to an unsuitable host, so onClick can use the
        // listener without a null check.
        if (!(activity instanceof OnFragmentStateChangeListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentStateChangeListener");
        }
        stateChangeListener = (OnFragmentStateChangeListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Missing arguments or a missing flag count as not logging in and lead to the acceptance
        // step.
        boolean userIsLoggingIn = getArguments() != null
                && getArguments().getBoolean(MOWalletMigrationActivity.EXTRA_USER_IS_LOGGING_IN, false);
        if (userIsLoggingIn) {
            stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_TERMS, false, null);
        } else {
            stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_CONFIRM_ACCEPTANCE, false, null);
        }
    }
}
