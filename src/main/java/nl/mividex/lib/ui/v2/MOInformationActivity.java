/*
 * Information screen that shows a title, a detail text and an image taken from its launching
 * intent. It reports the user's choice back as the activity result: the close button gives
 * RESULT_CANCELED and the next button gives RESULT_OK.
 */
package nl.mividex.lib.ui.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.mividex.lib.R;

public class MOInformationActivity extends MOBaseActivity implements View.OnClickListener {

    public static final String EXTRA_TITLE_TEXT = "EXTRA_TITLE_TEXT";
    public static final String EXTRA_DETAIL_TEXT = "EXTRA_DETAIL_TEXT";
    public static final String EXTRA_IMAGE_RESOURCE = "EXTRA_IMAGE_RESOURCE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_information);
        Intent intent = getIntent();
        if(intent != null){
            ((TextView)findViewById(R.id.titleLabel)).setText(intent.getStringExtra(EXTRA_TITLE_TEXT));
            ((TextView)findViewById(R.id.detailLabel)).setText(intent.getStringExtra(EXTRA_DETAIL_TEXT));
            ((ImageView)findViewById(R.id.infoImage)).setImageResource(intent.getIntExtra(EXTRA_IMAGE_RESOURCE, 0));

            // The listeners are attached only when an intent is present; without them neither
            // button ends the activity.
            findViewById(R.id.closeButton).setOnClickListener(this);
            findViewById(R.id.nextButton).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.closeButton){
            setResult(RESULT_CANCELED);
            finish();
        }
        else if(view.getId() == R.id.nextButton){
            setResult(RESULT_OK);
            finish();
        }
    }
}
