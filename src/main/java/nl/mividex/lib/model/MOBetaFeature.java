/*
 * Jackson model holding one nullable Boolean flag read from the suggestion key.
 */
package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MOBetaFeature extends BaseModel {

    @JsonProperty("suggestion")
    private Boolean Suggestion;

    public Boolean getSuggestion() {
        return Suggestion;
    }
}
