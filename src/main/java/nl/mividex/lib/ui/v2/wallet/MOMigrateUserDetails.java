/*
 * Reads the user from the arguments, shows its names, and on confirm checks that both trimmed
 * names are filled in. It then copies them onto that user, sends the update, and on success hands
 * over to updateWallet with the newsletter choice from the arguments.
 */
package nl.mividex.lib.ui.v2.wallet;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import nl.mividex.lib.R;
import nl.mividex.lib.app.MyOrder;
import nl.mividex.lib.model.MOUser;

/**
 * Asks for the first and last name the wallet needs when the profile lacks them. They are saved
 * on the user given in the arguments, and the migration then goes on, with the newsletter
 * choice when one was passed along.
 */
public class MOMigrateUserDetails extends BaseMigrationConfirmFragment implements View.OnClickListener {

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private MOUser user;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_migration_user_details, container, false);
        firstNameEditText = (EditText) view.findViewById(R.id.firstNameEditText);
        lastNameEditText = (EditText) view.findViewById(R.id.lastNameEditText);
        view.findViewById(R.id.confirmButton).setOnClickListener(this);

        if (getArguments() != null) {
            // The user is stored under the simple class name, "MOUser".
            user = (MOUser) getArguments().getSerializable(MOUser.class.getSimpleName());
        }
        if (user == null) {
            // An empty user stands in when none was passed, so the fields and the update never see
            // null.
            user = new MOUser();
        }
        firstNameEditText.setText(user.getFirstName());
        lastNameEditText.setText(user.getLastName());
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirmButton) {
            // Whitespace-only input counts as empty; the error names the field by its hint.
            if (TextUtils.isEmpty(firstNameEditText.getText().toString().trim())) {
                showError(getString(R.string.notfilledin, firstNameEditText.getHint()));
            } else if (TextUtils.isEmpty(lastNameEditText.getText().toString().trim())) {
                showError(getString(R.string.notfilledin, lastNameEditText.getHint()));
            } else {
                hideSoftInput();
                user.setFirstName(firstNameEditText.getText().toString().trim());
                user.setLastName(lastNameEditText.getText().toString().trim());
                showProgressDialog();
                MyOrder.getInstance().updateUserDetails(user, new Response.Listener<MOUser>() {
                    @Override
                    public void onResponse(MOUser response) {
                        dismissProgressDialog();
                        Bundle args = getArguments();
                        // Stays null unless the arguments mark the newsletter choice as changed;
                        // then the stored boolean is passed, false if absent.
                        Boolean newsLetter = null;
                        if (args != null && args.getBoolean("newsLetterChanged")) {
                            newsLetter = args.getBoolean("newsLetter");
                        }
                        updateWallet(newsLetter);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showError(error.getMessage());
                    }
                }, getActivity());
            }
        }
    }
}
