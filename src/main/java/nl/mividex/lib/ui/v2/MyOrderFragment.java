package nl.mividex.lib.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.interfaces.MONotificationHandler;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.ui.CustomDialog;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * This class handles some common functionality for Myorder Fragments.
 *
 */
public class MyOrderFragment extends Fragment {
    /**
     * This progress dialog is shown while application performing any operation.
     */
    protected CustomDialog progressDialog;

    /**
     * This order object provided by application's fragment.
     */
    protected MOOrder order;
    private InputMethodManager inputMethodManager;
    /**
     * When set through setActivity, this takes precedence over getActivity() for every helper in
     * this class.
     */
    private Activity mActivity;

    /**
     * Returns the activity of this fragment. Or activity provided by using setActivity method.
     *
     * @return the activity as Activity.
     */
    protected Activity getActivityContext() {
        return mActivity != null ? mActivity : getActivity();
    }

    /**
     * Sets activity for this fragment.
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Shows a progress dialog.
     */
    public void showProgressDialog() {
        // At most one dialog exists at a time, so repeated calls while it is set do nothing.
        // dismissProgressDialog clears it, and the next call creates a new one.
        if (progressDialog == null) {
            // This needs a non-null activity context, which is dereferenced immediately.
            progressDialog = new CustomDialog(getActivityContext(), getActivityContext().getResources().getString(R.string.loading));
            hideSoftInput();
            // Non-cancelable, so only dismissProgressDialog closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Dismiss the previously opened progress dialog.
     *
     */
    public void dismissProgressDialog() {
        // Dismiss failures are swallowed, and the reference is cleared in finally so a failed
        // dismiss cannot block the next showProgressDialog.
        try {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        } catch (IllegalArgumentException ie) {
        } catch (Exception e) {
        } finally {
            progressDialog = null;
        }
    }

    /**
     * Returns the currency code of the order's price. Or If it is not present, the currency of the primary wallet. Or If
     * that is not present either, default currency code for your application.
     *
     * @return currency code as String.
     */
    public String getCurrencyCode() {
        // Order: the order's price currency, then the primary wallet's currency, then MyOrder's
        // default currency.
        return order != null && order.getPrice() != null ? order.getPrice().getCurrency() : MyOrder.getInstance()
                .getPrimaryWallet() != null ? MyOrder.getInstance().getPrimaryWallet().getCurrency() : MyOrder.getInstance().getDefaultCurrency();
    }

    /**
     * Returns an order assigned to this fragment.
     *
     * @return MOOrder object.
     */
    public MOOrder getOrder() {
        return order;
    }

    /**
     * Assign an order for this fragment.
     */
    public void setOrder(MOOrder order) {
        this.order = order;
    }

    /**
     * This method hides the Soft keyboard if present.
     */
    protected void hideSoftInput() {
        if (getActivityContext() != null) {
            View view = getActivityContext().getCurrentFocus();
            // The InputMethodManager is looked up once and then reused.
            if (inputMethodManager == null)
                inputMethodManager = (InputMethodManager) getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // With no focused view there is no window token, so nothing is hidden.
            if (view != null)
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        hideSoftInput();
    }

    /**
     * Shows an error message. Message is handed to the activity if it implements MONotificationHandler, otherwise it is
     * shown as Toast.
     */
    public void showError(String message) {
        // With no activity context, the message is dropped without notice. The same holds for the
        // other show methods.
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onError(message);
        } else if (getActivityContext() != null) {
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows an error message with given Intent object. Message is handed to the activity if it implements
     * MONotificationHandler, otherwise it is shown as Toast.
     */
    public void showError(String message, Intent exceptionIntent) {
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onError(message, exceptionIntent);
        } else if (getActivityContext() != null) {
            // The Toast fallback drops exceptionIntent, so no screen is opened.
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a Notification message. Message is handed to the activity if it implements MONotificationHandler, otherwise
     * it is shown as Toast.
     */
    public void showNotification(String message) {
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onNotification(message);
        } else if (getActivityContext() != null) {
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a Success message. Message is handed to the activity if it implements MONotificationHandler, otherwise it is
     * shown as Toast.
     */
    public void showSuccess(String message) {
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onSuccess(message);
        } else if (getActivityContext() != null) {
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a Success message. Message is handed to the activity if it implements MONotificationHandler, together with
     * asToast, otherwise it is shown as Toast.
     */
    public void showSuccess(String message, boolean asToast) {
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onSuccess(message, asToast);
        } else if (getActivityContext() != null) {
            // The Toast fallback ignores asToast and always shows a Toast.
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a Warning message. Message is handed to the activity if it implements MONotificationHandler, otherwise it is
     * shown as Toast.
     */
    public void showWarning(String message) {
        if (getActivityContext() instanceof MONotificationHandler) {
            ((MONotificationHandler) getActivityContext()).onWarning(message);
        } else if (getActivityContext() != null) {
            Toast.makeText(getActivityContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fonts are reapplied to the view tree on every resume.
        MyOrderUtils.applyFonts(getView(), getActivityContext());
    }

    /**
     * Returns true or false for network connectivity.
     */
    public boolean isNetworkAvailable() {
        // This needs a non-null activity context. A connecting network counts as available.
        ConnectivityManager connMgr = (ConnectivityManager) getActivityContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    /**
     * Log Screen name, if a payment analytics listener is set on MyOrder.
     */
    public void logScreenName(String screen) {
        if (MyOrder.getInstance().getPaymentAnalyticsListener() != null) {
            MyOrder.getInstance().getPaymentAnalyticsListener().logScreenName(screen);
        }
    }

    /**
     * Log an event, if a payment analytics listener is set on MyOrder.
     */
    public void logEvent(String category, String action, String label) {
        if (MyOrder.getInstance().getPaymentAnalyticsListener() != null) {
            MyOrder.getInstance().getPaymentAnalyticsListener().logEvent(category, action, label);
        }
    }

    public void setTitle(String titleString){
        // Empty titles are ignored. The action bar title is preferred over the activity title when
        // an action bar exists.
        if(!TextUtils.isEmpty(titleString)&&getActivityContext()!=null){
            if(getActivityContext().getActionBar()!=null)
                getActivityContext().getActionBar().setTitle(titleString);
            else
                getActivityContext().setTitle(titleString);
        }
    }

    public void setTitle(int titleResourceId){
        // Zero and negative ids are ignored.
        if(titleResourceId>0&&getActivityContext()!=null){
            if(getActivityContext().getActionBar()!=null)
                getActivityContext().getActionBar().setTitle(titleResourceId);
            else
                getActivityContext().setTitle(titleResourceId);
        }
    }

}
