/*
 * Lets the user raise the annual limit of the primary wallet by one or two identity-check levels.
 * On creation it refreshes the wallets through MyOrder, and updateWallet then reads the current
 * level and the available upgrades. It either fills the current-limit label and up to two upgrade
 * buttons, or closes when a check is pending or no upgrade exists. A button click starts the
 * screen for that level's requirement. Choosing the second limit first runs the first upgrade and,
 * once that returns OK, the second, tracked by secondUpgradePending; only an OK result from the
 * final step is passed back to the caller.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOKYCLevel;
import nl.mividex.lib.model.MOWallet;
import nl.mividex.lib.model.MOWalletsResponse;
import nl.mividex.lib.ui.v2.MOBaseActivity;
import nl.mividex.lib.utils.MyOrderUtils;

public class MOWalletLimitActivity extends MOBaseActivity implements View.OnClickListener {
    private MOWallet moWallet;
    /**
     * Upgrades offered on screen, in the order getKycLevelUpgrades returns them; both stay null
     * until updateWallet has filled them, and onClick ignores a button whose level is null.
     */
    private MOKYCLevel firstUpgrade;
    private MOKYCLevel secondUpgrade;
    private Button firstUpgradeButton;
    private Button secondUpgradeButton;
    /**
     * Set when the user picked the second limit, so that an OK from the first upgrade (request
     * 2001) chains into the second one instead of closing.
     */
    private boolean secondUpgradePending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet_limit);

        findViewById(R.id.cancelIncreaseTextView).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        firstUpgradeButton = (Button) findViewById(R.id.firstUpgradeButton);
        firstUpgradeButton.setOnClickListener(this);
        secondUpgradeButton = (Button) findViewById(R.id.secondUpgradeButton);
        secondUpgradeButton.setOnClickListener(this);

        // Both callbacks dismiss the progress dialog before doing anything else.
        showProgressDialog();
        MyOrder.getInstance().updateWallets(new Response.Listener<MOWalletsResponse>() {
            @Override
            public void onResponse(MOWalletsResponse response) {
                dismissProgressDialog();
                updateWallet();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                onError(error.getMessage());
                // When the refresh fails but a primary wallet is already held, the screen stays
                // open without calling updateWallet, so both upgrade fields stay null and the
                // upgrade buttons do nothing.
                if (MyOrder.getInstance().getPrimaryWallet() == null) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }, this);
    }

    private void updateWallet() {
        moWallet = MyOrder.getInstance().getPrimaryWallet();
        if (moWallet != null) {
            List<MOKYCLevel> kycLevels = MyOrder.getInstance().getKYCLevels();
            // A pending level means an upgrade is already being processed, so the user can only
            // acknowledge it, and the dialog closes the screen with RESULT_CANCELED.
            if (this.moWallet.getPendingKycLevel(kycLevels) != null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.mysmartwalletincreaselimit)
                        .setMessage(R.string.smartwalletlimitincreasepending)
                        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        })
                        .show();
            } else {
                MOKYCLevel kycLevel = this.moWallet.getKycLevel(kycLevels);
                List<MOKYCLevel> upgrades = moWallet.getKycLevelUpgrades(kycLevels);

                // With no higher level to offer there is nothing to show, so the screen closes
                // straight away as cancelled.
                if (upgrades.size() == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    ((TextView) findViewById(R.id.currentLimitTextView)).setText(MyOrderUtils.getFormattedMoney(this, kycLevel.getAnnualLimit(), this.moWallet.getCurrency()));
                    firstUpgrade = upgrades.get(0);
                    firstUpgradeButton.setText(MyOrderUtils.getFormattedMoney(this, firstUpgrade.getAnnualLimit(), this.moWallet.getCurrency()));

                    // With two or more upgrades only the first two are used; with exactly one, the
                    // second button is hidden and secondUpgrade is reset, so a later click on it
                    // is ignored.
                    if (upgrades.size() > 1) {
                        secondUpgrade = upgrades.get(1);
                        ((TextView) findViewById(R.id.detailsDescription)).setText(getString(R.string.smartwalletlimitincreasedetail1, firstUpgrade.getAnnualLimit(), secondUpgrade.getAnnualLimit()));
                        secondUpgradeButton.setText(MyOrderUtils.getFormattedMoney(this, secondUpgrade.getAnnualLimit(), this.moWallet.getCurrency()));
                    } else {
                        ((TextView) findViewById(R.id.detailsDescription)).setText(getString(R.string.smartwalletlimitincreasedetail2, firstUpgrade.getAnnualLimit()));
                        secondUpgrade = null;
                        secondUpgradeButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Opens the step matching the level's requirement under the given request code; limit is the
     * already formatted amount shown in the profile screen title. Any other requirement starts
     * nothing, so the screen stays as it is.
     */
    private void startUpgradeForKYCLevel(MOKYCLevel kycLevel, int requestCode, String limit) {
        switch (kycLevel.getRequirement()) {
            case COMPLETE_PROFILE:
                startActivityForResult(new Intent(this, MOWalletCombinedProfileActivity.class)
                                    .putExtra("EXTRA_KYC_LEVEL", kycLevel)
                                    .putExtra("EXTRA_TITLE_TEXT", getResources().getString(R.string.profileincreaselimittitle, limit)),
                        requestCode);
                break;
            case DOCUMENT_UPLOAD:
                startActivityForResult(new Intent(this, MOWalletDocumentUploadActivity.class)
                        .putExtra("EXTRA_UPLOADS_REQUIRED", new String[]{"passportDocument", "billDocument"}), requestCode);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int viewID = v.getId();

        // Close finishes without setting a result, and because the next check is a separate if, no
        // other branch matches this view.
        if (viewID == R.id.close) {
            finish();
        }

        if (viewID == R.id.cancelIncreaseTextView) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (viewID == R.id.firstUpgradeButton && this.firstUpgrade != null) {
            this.secondUpgradePending = false;
            startUpgradeForKYCLevel(this.firstUpgrade, 2001, MyOrderUtils.getFormattedMoney(this, this.firstUpgrade.getAnnualLimit(), null));
        } else if (viewID == R.id.secondUpgradeButton && this.secondUpgrade != null) {
            this.secondUpgradePending = true;
            // Picking the higher limit still starts with the first upgrade's requirement, but the
            // screen title shows the second limit; onActivityResult then continues with the second
            // level.
            startUpgradeForKYCLevel(this.firstUpgrade, 2001, MyOrderUtils.getFormattedMoney(this, this.secondUpgrade.getAnnualLimit(), null));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than OK are ignored, leaving this screen open so the user can choose
        // again.
        if (resultCode == RESULT_OK) {
            // Example: after the second button, the first step returns OK with 2001 and the flag
            // set, so the second level starts with 2002; that OK then lands in the else branch and
            // closes with RESULT_OK and the returned data. After the first button the flag is
            // cleared, so 2001 closes directly.
            if (requestCode == 2001 && this.secondUpgradePending) {
                startUpgradeForKYCLevel(this.secondUpgrade, 2002, MyOrderUtils.getFormattedMoney(this, this.secondUpgrade.getAnnualLimit(), null));
            } else {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }
}
