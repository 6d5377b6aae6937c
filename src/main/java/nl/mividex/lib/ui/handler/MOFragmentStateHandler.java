/*
 * Swaps the fragment shown in one container of a FragmentActivity according to a MyOrderStateEnum,
 * through one shared instance. Callers may first set the container id and the transition
 * animations. Each later onFragmentStateChanged call reads those settings, picks a fragment for
 * the state, may replace it with a class named in the arguments, and commits a replace
 * transaction. The fragment last chosen is kept in mContent and is overwritten on every handled
 * state.
 */
package nl.mividex.lib.ui.handler;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.v2.MyOrderFragment;
import nl.mividex.lib.ui.v2.order.history.OrderHistoryDetailsFragment;
import nl.mividex.lib.ui.v2.order.history.OrderHistoryListFragment;
import nl.mividex.lib.ui.v2.wallet.MOWalletFragment;
import nl.mividex.lib.utils.MyOrderStateEnum;

@Deprecated
public class MOFragmentStateHandler {

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares the same
     * container id and animation settings.
     */
    private static MOFragmentStateHandler ourInstance = new MOFragmentStateHandler();

    public final static String FRAGMENT_CLASS_ARGS = "FragmentClass";
    /**
     * Id of the view the fragment is placed in; it starts as R.id.content_frame and applies to all
     * later transactions until it is changed.
     */
    private int resourceId;

    private Fragment mContent;

    /**
     * Zero means unset; the animations are applied only when the values are positive, as checked
     * before the transaction.
     */
    private Integer fragmentEnterAnimResource;
    private Integer fragmentExitAnimResource;
    private Integer fragmentPopEnterAnimResource;
    private Integer fragmentPopExitAnimResource;

    public static MOFragmentStateHandler getInstance() {
        return ourInstance;
    }

    private MOFragmentStateHandler() {
        resourceId = R.id.content_frame;
        fragmentEnterAnimResource = 0;
        fragmentExitAnimResource = 0;
        fragmentPopEnterAnimResource = 0;
        fragmentPopExitAnimResource = 0;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Does nothing when activity is null or the state is not one of the four handled cases. With
     * supportBack true the transaction is added to the back stack, so Back returns to the previous
     * fragment.
     */
    public void onFragmentStateChanged(FragmentActivity activity, MyOrderStateEnum state, boolean supportBack, Bundle fragmentArguments) {
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            switch (state) {
                case SHOW_HOME:
                    // The count is read once and one pop is requested per entry, which clears the
                    // whole stack before the wallet is shown; the pops are queued ahead of the
                    // replace committed below.
                    int count = fm.getBackStackEntryCount();
                    for (int i = 0; i < count; ++i) {
                        fm.popBackStack();
                    }
                    // falls through: home shows the wallet
                case FINISH_TRANSACTION:
                    mContent = new MOWalletFragment();
                    break;
                case PURCHASE_HISTORY:
                    mContent = new OrderHistoryListFragment();
                    break;
                case PURCHASE_HISTORY_DETAILS:
                    mContent = new OrderHistoryDetailsFragment();
                    break;

                default:
                    return;
            }
            // A non-empty class name in the arguments overrides the state's fragment. It is
            // resolved inside the providers package, so name X becomes
            // nl.mividex.lib.ui.providers.X.
            if (fragmentArguments != null) {
                String fragmentName = fragmentArguments.getString(
                        FRAGMENT_CLASS_ARGS);
                if (!TextUtils.isEmpty(fragmentName)) {
                    // Failures differ: ClassNotFoundException ends the method without any
                    // transaction, while InstantiationException and IllegalAccessException are
                    // only logged and the state's own fragment is shown.
                    try {
                        mContent = (MyOrderFragment) Class.forName(
                                "nl.mividex.lib.ui.providers" + "." + fragmentName).newInstance();
                    } catch (InstantiationException e) {
                        Log.e(MOFragmentStateHandler.class.getSimpleName(), e.getMessage());
                    } catch (IllegalAccessException e) {
                        Log.e(MOFragmentStateHandler.class.getSimpleName(), e.getMessage());
                    } catch (ClassNotFoundException e) {
                        Log.e(MOFragmentStateHandler.class.getSimpleName(), e.getMessage());
                        return;
                    }
                }
                // The arguments go to whichever fragment ends up in mContent, so both an
                // overriding class and the state's default fragment receive them.
                mContent.setArguments(fragmentArguments);
            }
            FragmentTransaction ft = fm.beginTransaction();
            // Four positive ids give enter, exit and pop animations; otherwise positive enter and
            // exit ids alone give a two-id transition with no pop animations, and anything else
            // keeps the default. For example setcustomAnimations(a, b, 0, 0) with a and b positive
            // takes the second branch.
            if (fragmentEnterAnimResource > 0 && fragmentExitAnimResource > 0 && fragmentPopEnterAnimResource > 0 && fragmentPopExitAnimResource > 0) {
                ft.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource, fragmentPopEnterAnimResource, fragmentPopExitAnimResource);
            } else if( fragmentEnterAnimResource > 0 && fragmentExitAnimResource > 0){
                ft.setCustomAnimations(fragmentEnterAnimResource, fragmentExitAnimResource);
            }
            if (supportBack) {
                // The back stack entry is named after the fragment's fully qualified class name.
                ft.addToBackStack(mContent.getClass().getName());
            }
            // replace removes the fragments currently in the container before it adds the new one.
            ft.replace(resourceId, mContent);
            ft.commit();
        }
    }


    /**
     * Pass zero for an id to leave it unset; the values take effect from the next state change.
     */
    public void setcustomAnimations(int enterAnimResource, int exitAnimResource, int popEnterAnimResource, int popExitAnimResource) {
        fragmentEnterAnimResource = enterAnimResource;
        fragmentExitAnimResource = exitAnimResource;
        fragmentPopEnterAnimResource = popEnterAnimResource;
        fragmentPopExitAnimResource = popExitAnimResource;
    }
}
