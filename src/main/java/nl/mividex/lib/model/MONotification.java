/*
 * Message record for user notifications: text, a type, an optional click Intent, a toast flag and
 * a creation time stamped when the object is built. Every value is fixed by a constructor, since
 * the class has no setters.
 */
package nl.mividex.lib.model;

import android.content.Intent;

import java.util.Date;

/**
 * Notification wrapper class to ensure a good robust solution to notify a user about results
 * of certain actions.
 */
public class MONotification extends BaseModel {

    public enum NotificationType {
        ERROR, WARNING, SUCCESS
    }

    private String message;
    /**
     * Optional; both constructors store whatever is passed, including null.
     */
    private Intent onClickIntent;
    private NotificationType notificationType;
    private Date creationDate;
    private boolean showAsToast;

    /**
     * Defaults showAsToast to false; otherwise it sets the same fields as the four-argument
     * constructor.
     */
    public MONotification(String message, NotificationType notificationType, Intent onClickIntent) {
        this.message = message;
        this.notificationType = notificationType;
        this.onClickIntent = onClickIntent;
        this.showAsToast = false;
        // Records the moment of construction, not when the notification is later shown.
        this.creationDate = new Date();
    }

    public MONotification(String message, NotificationType notificationType, Intent onClickIntent, boolean showAsToast) {
        this.message = message;
        this.notificationType = notificationType;
        this.onClickIntent = onClickIntent;
        this.showAsToast = showAsToast;
        this.creationDate = new Date();
    }

    public String getMessage() {
        return message;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Intent getOnClickIntent() {
        return onClickIntent;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public boolean isShowAsToast() {
        return showAsToast;
    }
}
