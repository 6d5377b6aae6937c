/*
 * Shows the account verification screen opened after a ONEWAY registration. If an "errorMessage"
 * intent extra is present, it is reported once as an error when the screen resumes.
 */
package nl.mividex.lib.ui.v2.register;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import nl.mividex.lib.R;
import nl.mividex.lib.ui.v2.MOBaseActivity;

public class MORegisterVerificationActivity extends MOBaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_verification_activity);

        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("errorMessage"))) {

        }

        findViewById(R.id.close).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("errorMessage"))) {

            final String message = getIntent().getStringExtra("errorMessage");
            // The extra is cleared before posting so a later resume does not show the same message
            // again.
            getIntent().putExtra("errorMessage", "");
            // The error is shown on the main thread after a 100 ms delay rather than during
            // onResume itself.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MORegisterVerificationActivity.this.onError(message);
                }
            }, 100);
        }
    }

    public void close(View v) {
        finish();
    }

    public void back(View v) {
        onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.close) {
            close(view);
        } else if (view.getId() == R.id.back) {
            back(view);
        }
    }
}
