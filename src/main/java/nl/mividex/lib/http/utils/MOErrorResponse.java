package nl.mividex.lib.http.utils;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Error delivered to the error listeners of MOJacksonRequest and MOJacksonListRequest, read from
 * the server's error body, e.g. {"type": "ParkingAreaNotSupportedError", "message": "..."}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MOErrorResponse extends VolleyError {

    @JsonProperty("type")
    private String type;

    @JsonProperty("message")
    private String message;

    public MOErrorResponse() {
    }

    public MOErrorResponse(String message) {
        super(message);
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
