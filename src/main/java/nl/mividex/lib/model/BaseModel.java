package nl.mividex.lib.model;

import java.io.Serializable;

/**
 * Base model ensures that all models implements the Serializable interface so that they can be easily
 * passed between the activities.
 */
public class BaseModel implements Serializable {
}
