package nl.mividex.lib.model;

import java.io.Serializable;

/**
 * An item of an order sent to the payment flow.
 */
public class MOOrderItem extends BaseModel implements Serializable {
}
