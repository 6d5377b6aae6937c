/*
 * Shows either the wallet screen or, when an order is passed in, the payment-method picker for
 * that order. onCreate reads the order and a highlight flag from the arguments. onCreateView binds
 * the views and starts a wallet refresh, and onActivityCreated fills the provider list from the
 * configured providers, sorted by priority. The refreshed primary wallet is kept in the wallet
 * field and drives updateWalletView, the balance labels and the raise-limit row. Each row click
 * goes through onClick, which reads the PaymentMethod stored in the view tag and passes the choice
 * to the host's MOPaymentStateListener, while verification and limit screens report back through
 * onActivityResult and trigger another refresh.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.configuration.PaymentProviderType;
import nl.mividex.lib.image.ImageLoader;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOOrder;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.paymentprovider.PaymentMethod;
import nl.mividex.lib.paymentprovider.PaymentOption;
import nl.mividex.lib.paymentprovider.PaymentProvider;
import nl.mividex.lib.paymentprovider.v2.MOTransaction;
import nl.mividex.lib.paymentprovider.v2.auto.MOAutoRechargeTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOPayYourFriendTransaction;
import nl.mividex.lib.paymentprovider.v2.minitix.MOWalletTransaction;
import nl.mividex.lib.paymentprovider.v2.withdraw.MOWithdrawTransaction;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.ui.v2.MOTransactionFragment;
import nl.mividex.lib.ui.v2.MOUpdateEmailActivity;
import nl.mividex.lib.ui.v2.MOUpdatePhoneActivity;
import nl.mividex.lib.ui.v2.register.MORegisterVerificationActivity;
import nl.mividex.lib.utils.MOAnalyticsActionName;
import nl.mividex.lib.utils.MOAnalyticsCategoryName;
import nl.mividex.lib.utils.MOAnalyticsLableName;
import nl.mividex.lib.utils.MOAnalyticsScreenName;
import nl.mividex.lib.utils.MOAnimationUtils;
import nl.mividex.lib.utils.MyOrderUtils;

/**
 * Works in two modes chosen by whether order is null: wallet mode, which loads and shows the
 * wallet and toggles its detail panel, and order mode, where the wallet container acts as the row
 * of the wallet provider.
 */
public class MOWalletFragment extends MOTransactionFragment implements View.OnClickListener {
    /**
     * Request code for the limit screen; a RESULT_OK reply shows a message chosen by the number of
     * open KYC upgrades and then refreshes the wallets.
     */
    private static final int REQUEST_TO_INCREASE_LIMIT = 1000;
    /**
     * Request code for the wallet migration screen; any result other than RESULT_CANCELED triggers
     * a wallet refresh.
     */
    private static final int REQUEST_TO_CREATE_WALLET = 1001;
    private TextView totalAmountTextView;
    private TextView remainingLimitTextView;
    private TextView annualLimitTextView;
    private View myOrderContainerLayout;
    private View walletContainerLayout;
    private Button increaseLimitButton;
    /**
     * Maps a lower-cased provider type to a logo drawable; getViewPaymentView looks up
     * provider.getType().toLowerCase() here, and a type without an entry keeps the layout's
     * default image.
     */
    private static Map<String, Integer> imageMapping = new HashMap<String, Integer>();
    private LinearLayout paymentLayout;
    private MOOrder order;
    private String location;
    private View morePaymentLayout;
    /**
     * Read when rows are inflated in getViewPaymentView and when row heights are adjusted in
     * onActivityCreated, so it only takes effect if it is set before onActivityCreated runs.
     */
    private boolean showSmallerPaymentOptions;
    /**
     * Host activity, set in onAttach; onClick reports selections, payment starts and payment
     * success through it.
     */
    private MOPaymentStateListener mCallback;
    private TextView txtPayWith;
    private TextView txtPayOrCharge;
    /**
     * Open KYC level upgrades of the primary wallet, filled by the wallet refresh; null before
     * that or when there is no wallet.
     */
    private List<MOKYCLevel> kycUpgrades;
    /**
     * One-shot flag from the arguments: onCreateView highlights the automatic recharge row and
     * then clears it, so a later onCreateView on the same instance does not highlight again.
     */
    private boolean animateAutomaticOption = false;

    static {
        imageMapping.put("wallet", R.drawable.wirecard_logo);
        imageMapping.put("ideal", R.drawable.ic_payment_ideal);
        imageMapping.put("creditcard", R.drawable.ic_payment_mastercard);
        imageMapping.put("paypal", R.drawable.ic_payment_paypal);
        imageMapping.put("chargecard", R.drawable.card_chargecard);
        imageMapping.put("ota", R.drawable.ic_payment_sepa);
    }

    private View autoRechargeLayout;
    private View payYourFriendLayout;
    private View walletDetailLayout;
    /**
     * Rotatable arrow shared by the container image and the expand and collapse animations; it is
     * attached to the image view only in wallet mode.
     */
    private RotateDrawable walletContainerDisclosureDrawable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // order stays null when there are no arguments or no serialized order, which puts the
        // fragment in wallet mode. getBoolean yields false when the key is absent.
        if (getArguments() != null) {
            order = (MOOrder) getArguments().getSerializable(MOOrder.class.getSimpleName());
            animateAutomaticOption = getArguments().getBoolean("ANIMATE_AUTOMATIC_RELOAD");
        }

        // Wallet mode needs a configured wallet provider; without one there is nothing to show, so
        // the error is reported and the host activity is closed.
        if (order == null && !MyOrder.getInstance().isPaymentProviderConfigured(PaymentProviderType.WALLET.getType())) {
            ((MOBaseActivity) getActivity()).onError(getString(R.string.systemerror), true);
            getActivity().finish();
        }
    }

    private View withdrawLayout;
    private View increaseLimitLayout;
    private View verificationView;
    private TextView verificationText;
    /**
     * Primary wallet from the last successful refresh; null before the first response, while the
     * login is not valid, or when the account has no primary wallet.
     */
    private MOWallet wallet;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wallet_fragment, container, false);

        myOrderContainerLayout = v.findViewById(R.id.myOrderContainerLayout);
        walletContainerLayout = v.findViewById(R.id.walletContainerLayout);
        walletContainerLayout.setOnClickListener(this);

        walletDetailLayout = v.findViewById(R.id.walletDetailLayout);
        // The detail panel starts collapsed; toggleWalletContainer expands it in wallet mode.
        walletDetailLayout.setVisibility(View.GONE);

        walletContainerDisclosureDrawable = (RotateDrawable) getResources().getDrawable(R.drawable.white_disclosure_rotatable);

        // The disclosure arrow appears only in wallet mode, where a tap on the container expands
        // or collapses the details; setOrder keeps this in sync later.
        if (getOrder() == null) {
            ((ImageView) v.findViewById(R.id.walletDisclosureImageView)).setImageDrawable(walletContainerDisclosureDrawable);
        }

        increaseLimitButton = (Button) v.findViewById(R.id.raiseLimitItem);
        increaseLimitButton.setOnClickListener(this);
        totalAmountTextView = (TextView) v.findViewById(R.id.balanceLabel);
        remainingLimitTextView = (TextView) v.findViewById(R.id.remainingLimitLabel);
        annualLimitTextView = (TextView) v.findViewById(R.id.annualLimitLabel);

        paymentLayout = (LinearLayout) v.findViewById(R.id.payment_providers);
        txtPayWith = (TextView) v.findViewById(R.id.txt_paywith);
        txtPayOrCharge = (TextView) v.findViewById(R.id.txt_payment_load_or_pay);
        morePaymentLayout = v.findViewById(R.id.morePaymentLayout);
        payYourFriendLayout = v.findViewById(R.id.payYourFriendLayout);
        // Option rows carry the PaymentMethod info of a new transaction in their tag; onClick
        // casts the tag back to decide what to open.
        MOPayYourFriendTransaction payYourFriendTransaction = new MOPayYourFriendTransaction();
        payYourFriendLayout.setTag(payYourFriendTransaction.getInfo());

        autoRechargeLayout = v.findViewById(R.id.automaticChargeProvider);
        MOAutoRechargeTransaction autoRechargeTransaction = new MOAutoRechargeTransaction();
        autoRechargeLayout.setTag(autoRechargeTransaction.getInfo());

        // Draws attention to the automatic recharge row, for example when the caller asked for it
        // via the arguments.
        if (animateAutomaticOption) {
            MOAnimationUtils.highlightView(autoRechargeLayout);
            animateAutomaticOption = false;
        }

        increaseLimitLayout = v.findViewById(R.id.raiseLimitLayout);
        withdrawLayout = v.findViewById(R.id.withdrawLayout);
        MOWithdrawTransaction withdrawTransaction = new MOWithdrawTransaction();
        withdrawLayout.setTag(withdrawTransaction.getInfo());
        // Must run after the three option rows and both header texts are bound, since it changes
        // their visibility and text.
        updatePaymentOptionsView();

        verificationView = v.findViewById(R.id.verification_link_layout);
        verificationText = (TextView) v.findViewById(R.id.verification_text);

        payYourFriendLayout.setOnClickListener(this);
        autoRechargeLayout.setOnClickListener(this);
        increaseLimitLayout.setOnClickListener(this);
        withdrawLayout.setOnClickListener(this);
        // Started last, once every view that its response updates is bound.
        getWallets();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A provider is kept when it allows the current mode's operation (wallet operations
        // without an order, order operations with one) and either the login is valid or the
        // provider is open.
        List<PaymentProvider> providers = new ArrayList<PaymentProvider>();

        for (PaymentProvider provider : MyOrder.getInstance().getConfiguredPaymentProviders()) {
            if (order == null && provider.isAllowWalletOperation()) {
                if (MyOrder.getInstance().isValidLogin()) {
                    providers.add(provider);
                } else if (provider.isOpen()) {
                    providers.add(provider);
                }
                // Header texts are set whenever a provider matches the mode, even when a
                // logged-out user does not get that provider added.
                txtPayWith.setText("");
                txtPayOrCharge.setText(getString(R.string.loadyourwallet));
            } else if (order != null && provider.isAllowOrderOperation()) {
                if (MyOrder.getInstance().isValidLogin()) {
                    providers.add(provider);
                } else if (provider.isOpen()) {
                    providers.add(provider);
                }
                txtPayWith.setText(getString(R.string.paywith));
                txtPayOrCharge.setText(getString(R.string.selectdifferentpaymenttype));
            }
        }

        // Ascending priority: a provider with priority 1 is listed before one with priority 5.
        Collections.sort(providers, new Comparator<PaymentProvider>() {
            @Override
            public int compare(PaymentProvider lhs, PaymentProvider rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });

        // Cleared first so that repeated calls do not add duplicate rows.
        paymentLayout.removeAllViews();

        // Hidden unless a wallet-type provider survives the filter above.
        myOrderContainerLayout.setVisibility(View.GONE);

        for (PaymentProvider provider : providers) {

            // The wallet provider gets no row of its own; the wallet container stands in for it,
            // and in order mode its tag becomes the provider so onClick can pay with it.
            if (PaymentProviderType.fromName(provider.getType()) == PaymentProviderType.WALLET) {
                myOrderContainerLayout.setVisibility(View.VISIBLE);

                if (order != null) {
                    walletContainerLayout.setTag(provider);
                    walletContainerLayout.setOnClickListener(this);
                }
            } else {
                paymentLayout.addView(getViewPaymentView(provider));

                // Each provider row is followed by a divider whose height is wallet_divier_height.
                View divider = new View(getActivity());
                divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.wallet_divier_height)));
                paymentLayout.addView(divider);
            }
        }

        // Only provider rows contain R.id.name, so dividers keep their height while the rows are
        // set to small_payment_option_height.
        if (showSmallerPaymentOptions) {
            for (int i = 0; i < paymentLayout.getChildCount(); i++) {
                View child = paymentLayout.getChildAt(i);
                if (child.findViewById(R.id.name) != null) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                    params.height = getResources().getDimensionPixelSize(R.dimen.small_payment_option_height);
                    child.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Shows balance, remaining limit and annual limit of the primary wallet; a missing or
     * isMTXWallet wallet hides the balance and clears all three labels. The annual limit label
     * keeps its previous text when no KYC level matches.
     */
    private void updateBalanceAmount() {
        MOWallet wallet = MyOrder.getInstance().getPrimaryWallet();

        if (wallet != null && !wallet.isMTXWallet()) {
            totalAmountTextView.setVisibility(View.VISIBLE);
            Context context = getActivity();
            totalAmountTextView.setText(MyOrderUtils.getFormattedMoney(context, wallet.getBalance(), wallet.getCurrency()));
            remainingLimitTextView.setText(MyOrderUtils.getFormattedMoney(context, wallet.getRemainingLimit(), wallet.getCurrency()));

            MOKYCLevel level = MyOrder.getInstance().getPrimaryWallet().getKycLevel(MyOrder.getInstance().getKYCLevels());

            if (level != null) {
                annualLimitTextView.setText(MyOrderUtils.getFormattedMoney(context, level.getAnnualLimit(), wallet.getCurrency()));
            }
        } else {
            totalAmountTextView.setVisibility(View.GONE);
            totalAmountTextView.setText("");
            remainingLimitTextView.setText("");
            annualLimitTextView.setText("");
        }
    }

    /**
     * Does nothing while the login is not valid, leaving the wallet field as it was. Otherwise
     * shows the cached balance at once, then refreshes the wallets behind a progress dialog.
     */
    private void getWallets() {
        if (MyOrder.getInstance().isValidLogin()) {
            updateBalanceAmount();
            showProgressDialog();
            MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
                @Override
                public void onResponse(MOWalletsResponse response) {
                    dismissProgressDialog();

                    // The response can arrive after the fragment lost its activity or view;
                    // updating views then would fail, so the result is dropped.
                    if (getActivity() == null || getView() == null) return;

                    wallet = MyOrder.getInstance().getPrimaryWallet();
                    kycUpgrades = wallet != null ? wallet.getKycLevelUpgrades(MyOrder.getInstance().getKYCLevels()) : null;
                    updateWalletView();

                    // The raise-limit row and button show only with a verified email and one or
                    // two open upgrades: 2 upgrades show them, while 0 or 3 upgrades, or a null
                    // list, hide them.
                    int visible = MyOrder.getInstance().isEmailVerified() && kycUpgrades != null && (kycUpgrades.size() == 1 || kycUpgrades.size() == 2) ? View.VISIBLE : View.GONE;
                    getView().findViewById(R.id.raiseLimitLayout).setVisibility(visible);
                    getView().findViewById(R.id.raiseLimitItem).setVisibility(visible);
                    // Called again so the labels reflect the refreshed wallet data rather than the
                    // cached values shown before the request.
                    updateBalanceAmount();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    dismissProgressDialog();
                    if (getActivity() != null) {
                        // The error is shown only while attached, since showing it needs a host
                        // activity.
                        showError(error.getMessage());
                    }
                }
            }, getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and analytics screen name follow the mode: payment for an order, wallet otherwise.
        if (getOrder() != null) {
            setTitle(R.string.payment);
            logScreenName(MOAnalyticsScreenName.ORDER.getName());
        } else {
            setTitle(R.string.wallet);
            logScreenName(MOAnalyticsScreenName.WALLET.getName());
        }

        // The more-payment section shows in wallet mode, and in order mode when the configured
        // options are null or empty; it is hidden only for an order with options.
        if (getOrder() == null || MyOrder.getInstance().getConfiguredPaymentOptions() == null || MyOrder.getInstance().getConfiguredPaymentOptions().size() == 0) {
            morePaymentLayout.setVisibility(View.VISIBLE);
        } else {
            morePaymentLayout.setVisibility(View.GONE);
        }

        // An unverified email gets a notice whose last line is a tappable link that starts email
        // verification.
        if (!MyOrder.getInstance().isEmailVerified()) {
            verificationView.setVisibility(View.VISIBLE);
            verificationText.setMovementMethod(LinkMovementMethod.getInstance());
            String text = getString(R.string.emailverificationnotice) + "\n" + getString(R.string.verifyemail);
            String linkText = getString(R.string.verifyemail);

            ClickableSpan termSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    startEmailVerification();
                }
            };

            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(text);
            // The span covers the first occurrence of the link text; with a 20-character notice
            // and a 6-character link the text is 27 characters, and the span runs from 21 to 27
            // when the notice itself does not contain the link text.
            sb.setSpan(termSpan, text.indexOf(linkText), text.indexOf(linkText) + linkText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            verificationText.setText(sb);
        }

        // Runs on every resume so the container reflects verification changes made on other
        // screens.
        updateWalletView();
    }

    /**
     * Three states: no wallet disables the container; an inactive or isMTXWallet wallet keeps it
     * clickable but styled as disabled, so onClick can show the status message or open migration;
     * an active wallet is enabled only once phone or email is verified.
     */
    private void updateWalletView() {
        if (wallet == null) {
            walletContainerLayout.setEnabled(false);
            walletContainerLayout.setBackgroundResource(R.drawable.minitx_wallet_bg_disabled);
            totalAmountTextView.setVisibility(View.GONE);
        } else if (!wallet.getActive() || wallet.isMTXWallet()) {
            walletContainerLayout.setEnabled(true);
            walletContainerLayout.setBackgroundResource(R.drawable.minitx_wallet_bg_disabled);
        } else {
            if (!MyOrder.getInstance().isPhoneVerified() && !MyOrder.getInstance().isEmailVerified()) {
                // The wallet stays disabled until at least the phone or the email is verified
                walletContainerLayout.setEnabled(false);
                walletContainerLayout.setBackgroundResource(R.drawable.minitx_wallet_bg_disabled);
            } else {
                // A verified phone or email means the verification notice is no longer needed.
                verificationView.setVisibility(View.GONE);
                walletContainerLayout.setEnabled(true);
                walletContainerLayout.setBackgroundResource(R.drawable.minitx_wallet_bg);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results can arrive after detach; nothing is touched then.
        if (getActivity() == null) return;

        // A cancelled migration keeps the current state; any other result refreshes, then passes
        // through the switch below without matching a case.
        if (requestCode == REQUEST_TO_CREATE_WALLET) {
            if (resultCode == Activity.RESULT_CANCELED) {
                return;
            }

            getWallets();
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TO_INCREASE_LIMIT:
                    // A single open upgrade means the request was only submitted, so a warning is
                    // shown instead of the success message.
                    if (kycUpgrades != null && kycUpgrades.size() == 1) {
                        showWarning(getString(R.string.smartwalletlimitincreasesubmitted));
                    } else {
                        showSuccess(getString(R.string.smartwalletupdatelimitraised));
                    }
                    getWallets();
                    break;
                // 1111 is the request code that validateUserStateForPaymentMethod and
                // startEmailVerification use for phone and email verification.
                case 1111:
                    showNotification(getString(R.string.mofuseraccountverifiedsuccess));
                    getWallets();
                    break;
            }
        }
    }

    /**
     * Builds one provider row, inflating the small or regular layout according to
     * showSmallerPaymentOptions, and tags it with the provider so onClick can read it back.
     */
    public View getViewPaymentView(PaymentProvider provider) {
        View view = View.inflate(getActivity(), showSmallerPaymentOptions ? R.layout.payment_provider_item_small_layout : R.layout.payment_provider_item_layout, null);
        TextView textView = (TextView) view.findViewById(R.id.name);
        textView.setText(provider.getDisplayName());
        view.setTag(provider);
        view.setOnClickListener(this);

        try {
            // For iDEAL the image of the last selected bank is loaded from the URL in credential
            // storage; any exception in this lookup is swallowed and the row is returned without
            // it.
            if (PaymentProviderType.fromName(provider.getType()) == PaymentProviderType.IDEAL) {
                if (MyOrder.getInstance().getCredentialStorage() != null && !TextUtils.isEmpty(MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankURL"))) {
                    String url = MyOrder.getInstance().getCredentialStorage().get("lastSelectedBankURL");

                    ImageView imgView = (ImageView) view.findViewById(R.id.rabo_bank_image);
                    imgView.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance(getActivity()).displayImage(url, imgView, R.drawable.myorder_app_icon);
                }
            }
        } catch (Exception e) {}

        // The type is lower-cased before the lookup, so "IDEAL" and "ideal" map to the same
        // drawable; a missing or zero id leaves the default image.
        Integer resId = imageMapping.get(provider.getType().toLowerCase());
        if (resId != null && resId != 0) {
            ImageView img = ((ImageView) view.findViewById(R.id.provider_image));
            img.setImageResource(resId);

        }

        return view;
    }

    /**
     * All three option rows start hidden and are shown only for options configured while the login
     * is valid, so a logged-out user sees none of them.
     */
    private void updatePaymentOptionsView() {
        autoRechargeLayout.setVisibility(View.GONE);
        withdrawLayout.setVisibility(View.GONE);
        payYourFriendLayout.setVisibility(View.GONE);
        if (MyOrder.getInstance().isValidLogin()) {
            for (PaymentOption option : MyOrder.getInstance().getConfiguredPaymentOptions()) {
                showPaymentOptions(option);
                txtPayWith.setText("");
                txtPayOrCharge.setText(getString(R.string.loadyourwallet));
            }
        }
    }

    /**
     * Maps an option type to its row; types other than AUTO, WITHDRAW and PYF change nothing.
     */
    private void showPaymentOptions(PaymentOption option) {
        PaymentProviderType type = PaymentProviderType.fromName(option.getType());
        switch (type) {
            case AUTO:
                autoRechargeLayout.setVisibility(View.VISIBLE);
                break;
            case WITHDRAW:
                withdrawLayout.setVisibility(View.VISIBLE);
                break;
            case PYF:
                payYourFriendLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // In wallet mode an inactive wallet blocks every click, showing its status message if it
        // has one.
        if (getOrder() == null && wallet != null && !wallet.getActive()) {
            if (!TextUtils.isEmpty(wallet.getStatusMessage())) {
                showError(wallet.getStatusMessage());
            }

            return;
        }

        // The tag holds the PaymentMethod set on the row; the raise-limit views get no tag here,
        // so after increaseSpendingLimit the payment block below is skipped because paymentMethod
        // is null.
        PaymentMethod paymentMethod = (PaymentMethod) v.getTag();
        int viewId = v.getId();

        // An isMTXWallet wallet opens migration first; its result comes back as
        // REQUEST_TO_CREATE_WALLET.
        if (viewId == R.id.walletContainerLayout && wallet != null && wallet.isMTXWallet()) {
            startActivityForResult(new Intent(getActivity(), MOWalletMigrationActivity.class), REQUEST_TO_CREATE_WALLET);
            return;
        } else if (order == null && viewId == R.id.walletContainerLayout) {
            toggleWalletContainer();
            return;
        } else if (viewId == R.id.raiseLimitButton || viewId == R.id.raiseLimitLayout || viewId == R.id.raiseLimitItem) {
            increaseSpendingLimit();
        }

        // Payment actions need an order or a verified email or phone, a tagged PaymentMethod, and
        // the method's own verification needs; validateUserStateForPaymentMethod may start a
        // verification screen and return false.
        if ((getOrder() != null || MyOrder.getInstance().isEmailVerified() || MyOrder.getInstance().isPhoneVerified()) && paymentMethod != null && validateUserStateForPaymentMethod(paymentMethod)) {
            // Option rows pass title, type and a fragment class name built from the transaction's
            // simple class name plus "Fragment": an option yielding MOAutoRechargeTransaction
            // gives "MOAutoRechargeTransactionFragment".
            if (viewId == R.id.automaticChargeProvider) {
                Bundle arg = new Bundle();
                arg.putString("screenTitle", paymentMethod.getDisplayName());
                arg.putString(PaymentProvider.class.getSimpleName(), paymentMethod.getType());
                arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForOption(paymentMethod.getType()).getClass().getSimpleName() + "Fragment");
                mCallback.onPaymentOptionSelect((PaymentOption) paymentMethod, arg);
            } else if (viewId == R.id.payYourFriendLayout) {
                Bundle arg = new Bundle();
                arg.putString("screenTitle", paymentMethod.getDisplayName());
                arg.putString(PaymentProvider.class.getSimpleName(), paymentMethod.getType());
                arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForOption(paymentMethod.getType()).getClass().getSimpleName() + "Fragment");
                mCallback.onPaymentOptionSelect((PaymentOption) paymentMethod, arg);
            } else if (viewId == R.id.withdrawLayout) {
                Bundle arg = new Bundle();
                arg.putString("screenTitle", paymentMethod.getDisplayName());
                arg.putString(PaymentProvider.class.getSimpleName(), paymentMethod.getType());
                arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForOption(paymentMethod.getType()).getClass().getSimpleName() + "Fragment");
                mCallback.onPaymentOptionSelect((PaymentOption) paymentMethod, arg);
            } else if (viewId == R.id.walletContainerLayout) {
                if (wallet != null && !wallet.getActive()) {
                    if (!TextUtils.isEmpty(wallet.getStatusMessage())) {
                        showError(wallet.getStatusMessage());
                    }
                } else {
                    final PaymentProvider provider = (PaymentProvider) paymentMethod;
                    if (!TextUtils.isEmpty(provider.getType())) {
                        // The listener is told the payment started with no arguments, since the
                        // wallet pays in place instead of opening a provider screen.
                        mCallback.onPaymentStart(provider, order == null ? false : true, null);

                        // The wallet provider's transaction is kept as a MOWalletTransaction so it
                        // can be handed to the success callback.
                        final MOWalletTransaction minitixTransaction = (MOWalletTransaction) MyOrder.getInstance().newTransactionForProvider(provider.getType());

                        if (order != null) {
                            // Goes through this class's setOrder, which stores the order and hides
                            // the disclosure arrow.
                            setOrder(order);
                            logScreenName(MOAnalyticsScreenName.SMART_WALLET.getName());
                            // On success the payment is logged, the dialog dismissed, and the
                            // transaction handed to the listener in a bundle keyed by
                            // MOTransaction's class name.
                            performTransaction(minitixTransaction, new Response.Listener() {
                                @Override
                                public void onResponse(Object response) {
                                    logEvent(MOAnalyticsCategoryName.ORDER.getName(), MOAnalyticsActionName.PAYMENT_AGREED.getName(), MOAnalyticsLableName.SMART_WALLET.getName());
                                    dismissProgressDialog();
                                    Bundle arg = new Bundle();
                                    arg.putSerializable(MOTransaction.class.getName(), minitixTransaction);
                                    mCallback.onPaymentSuccess(provider, arg, getString(R.string.paymentcompleted));
                                }
                            });
                        }
                    }
                }
            } else {
                // Other providers open their own screen: the bundle carries title, type, fragment
                // class name and, in order mode, the order, and onPaymentStart receives it.
                dismissProgressDialog();
                PaymentProvider provider = (PaymentProvider) paymentMethod;
                Bundle arg = new Bundle();
                arg.putString("screenTitle", provider.getDisplayName());
                arg.putString(PaymentProvider.class.getSimpleName(), provider.getType());
                arg.putString("FragmentClass", MyOrder.getInstance().newTransactionForProvider(provider.getType()).getClass().getSimpleName() + "Fragment");

                if (order != null) {
                    arg.putSerializable(MOOrder.class.getSimpleName(), order);
                }

                mCallback.onPaymentStart(provider, order == null ? false : true, arg);
            }
        }
    }

    /**
     * Phone is checked before email, so a method needing both first sends the user to phone
     * verification; both screens use request code 1111, and the click is dropped until the user
     * taps again.
     */
    private boolean validateUserStateForPaymentMethod(PaymentMethod method) {
        boolean allowed = false;

        if (method.isVerifiedPhoneRequired() && !MyOrder.getInstance().isPhoneVerified()) {
            startActivityForResult(new Intent(getActivity(), MOUpdatePhoneActivity.class), 1111);
        } else if (method.isVerifiedEmailRequired() && !MyOrder.getInstance().isEmailVerified()) {
            startEmailVerification();
        } else {
            allowed = true;
        }

        return allowed;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof MOPaymentStateListener)) {
            throw new ClassCastException(activity.toString()
                    + " must implement MOPaymentStateListener");
        }
        mCallback = (MOPaymentStateListener) activity;
    }

    private void startEmailVerification() {
        // Users whose status is UNKNOWN in any letter case are sent to enter an email, with an
        // explanatory text; others go to the registration verification screen. Both report back
        // with 1111.
        if ("UNKNOWN".equalsIgnoreCase(MyOrder.getInstance().getMOSession().getUserStatus())) {
            Intent intent = new Intent(getActivity(), MOUpdateEmailActivity.class);
            intent.putExtra("EMAIL_INFO_TEXT", getString(R.string.smartwalletverifytransferdetail));
            startActivityForResult(intent, 1111);
        } else {
            startActivityForResult(new Intent(getActivity(), MORegisterVerificationActivity.class), 1111);
        }
    }

    @Override
    public MOOrder getOrder() {
        return order;
    }

    /**
     * Besides storing the order, shows the disclosure arrow only when the order is null, and only
     * once the view exists.
     */
    @Override
    public void setOrder(MOOrder order) {
        this.order = order;

        if (getView() != null && getView().findViewById(R.id.walletDisclosureImageView) != null) {
            ((ImageView) getView().findViewById(R.id.walletDisclosureImageView)).setImageDrawable(order == null ? walletContainerDisclosureDrawable : null);
        }
    }

    public String getLocation() {
        return location;
    }

    /**
     * An inactive wallet shows its status message instead of toggling; otherwise the panel
     * collapses when visible and expands when hidden, rotating the shared arrow.
     */
    private void toggleWalletContainer() {
        if (wallet != null && !wallet.getActive()) {
            if (!TextUtils.isEmpty(wallet.getStatusMessage())) {
                showError(wallet.getStatusMessage());
            }
        } else {
            if (walletDetailLayout.getVisibility() == View.VISIBLE) {
                MOAnimationUtils.collapseViewWithAnimation(walletDetailLayout, walletContainerDisclosureDrawable);
            } else {
                MOAnimationUtils.expandViewWithAnimation(walletDetailLayout, walletContainerDisclosureDrawable, new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Make the layout items wrap content when animation finishes
                        ViewGroup.LayoutParams layoutParams = walletDetailLayout.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        walletDetailLayout.setLayoutParams(layoutParams);
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
            }
        }
    }

    /**
     * The limit screen's result is handled under REQUEST_TO_INCREASE_LIMIT in onActivityResult.
     */
    private void increaseSpendingLimit() {
        startActivityForResult(new Intent(getActivity(), MOWalletLimitActivity.class), REQUEST_TO_INCREASE_LIMIT);
    }

    /**
     * Rows already built keep their layout; only rows built afterwards use the new value.
     */
    public void setShowSmallerPaymentOptions(boolean showSmallerPaymentOptions) {
        this.showSmallerPaymentOptions = showSmallerPaymentOptions;
    }
}
