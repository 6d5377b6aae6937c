/*
 * Runs a full suggestion fetch and evaluation through SuggestionsEngine and shows only the
 * resulting log, one entry per line, ignoring the suggestions themselves.
 */
package com.mividex.suggestions;

import android.os.Bundle;
import android.widget.TextView;

import com.mividex.core.BaseActivity;
import com.mividex.core.api.model.Suggestion;

import java.util.List;

public class SuggestionsLogActivity extends BaseActivity {

    private TextView logTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggestions_log);

        logTextView = (TextView) findViewById(R.id.log);

        SuggestionsEngine suggestionsEngine = SuggestionsEngine.getInstance(this);
        suggestionsEngine.startEvaluation(new SuggestionsEngine.SuggestionsListener() {

            @Override
            public void onSuggestionsEvaluated(List<Suggestion> suggestions, List<String> log) {

                StringBuilder stringBuilder = new StringBuilder();
                for(String line : log){
                    stringBuilder.append(line+"\n");
                }

                // With no stored suggestions the engine passes an empty log, so the text ends up
                // empty; otherwise blank lines separate the blocks of the suggestions.
                logTextView.setText(stringBuilder);
            }
        });
    }
}
