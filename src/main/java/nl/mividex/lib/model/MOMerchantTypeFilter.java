package nl.mividex.lib.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A merchant type the order history can be filtered on. Two filters are equal when their ids
 * are, and toString() gives the id, which is how the filter is sent as a query value.
 */
public class MOMerchantTypeFilter extends BaseModel implements Serializable {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MOMerchantTypeFilter)) {
            return false;
        }
        String otherId = ((MOMerchantTypeFilter) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
