/*
 * Offers automatic charging after a wallet migration. Both buttons report
 * MIGRATE_WALLET_AUTO_FINISHED to the host activity, and only the activate button adds
 * START_AUTOMOATIC_CARGE_FLOW set to true to the arguments. The host must implement
 * OnFragmentStateChangeListener, which onAttach checks.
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

public class MOMigrationAutoInfoFragment extends MyOrderFragment implements View.OnClickListener {

    /**
     * Bundle key read by whoever handles the auto-finished state. Use this constant, spelling
     * included, rather than retyping the string.
     */
    public static final String START_AUTOMOATIC_CARGE_FLOW = "START_AUTOMOATIC_CARGE_FLOW";
    private OnFragmentStateChangeListener stateChangeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.migration_auto_info_fragment,container,false);
        view.findViewById(R.id.activate).setOnClickListener(this);
        view.findViewById(R.id.cancel_activation).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnFragmentStateChangeListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentStateChangeListener");
        }
        stateChangeListener = (OnFragmentStateChangeListener) activity;
    }

    @Override
    public void onClick(View view) {
        // Reuses the fragment's own arguments when present. The cancel button sets nothing, so any
        // value already stored under the key is passed on as it is.
        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        if (view.getId()==R.id.activate){
            args.putBoolean(START_AUTOMOATIC_CARGE_FLOW,true);
        }
        stateChangeListener.onStateChange(MyOrderStateEnum.MIGRATE_WALLET_AUTO_FINISHED,false,args);
    }
}
