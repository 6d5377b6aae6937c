/*
 * Stand-in for Plot (geofence notifications): not served; a notification Plot is about to show,
 * which the app's filter may rewrite.
 */
package com.plotprojects.retail.android;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;

public class FilterableNotification implements Parcelable {

    private final String message;
    private String data;
    private Notification notification;

    private FilterableNotification(Parcel in) {
        message = in.readString();
        data = in.readString();
        notification = in.readParcelable(Notification.class.getClassLoader());
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(message);
        dest.writeString(data);
        dest.writeParcelable(notification, flags);
    }

    public static final Creator<FilterableNotification> CREATOR = new Creator<FilterableNotification>() {
        @Override
        public FilterableNotification createFromParcel(Parcel in) {
            return new FilterableNotification(in);
        }

        @Override
        public FilterableNotification[] newArray(int size) {
            return new FilterableNotification[size];
        }
    };
}
