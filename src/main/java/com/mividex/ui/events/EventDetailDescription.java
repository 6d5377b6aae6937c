/*
 * Shows the detail description of one event: its cover image, description and tag line. onCreate
 * reads the Event from the fragment arguments under the key "stcEventDetailObj". onCreateView
 * inflates the layout, sets the screen title to the event name and fills the views. Without
 * arguments the views stay empty and no title is set.
 */
package com.mividex.ui.events;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.R;
import com.mividex.app.MyOrderApplication;
import com.mividex.core.CoreFragment;
import com.mividex.core.api.model.Event;
import com.mividex.ui.utils.AppUtils;

import nl.mividex.lib.image.ImageLoader;

/**
 * This Fragment for display description view for Event
 *
 */
public class EventDetailDescription extends CoreFragment {

    private ImageView eventCoverImage;
    private TextView txtEventDescription;
    private TextView txtEventTagLine;
    private Event eventDetail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The argument must be an Event, because the cast fails for any other type.
            eventDetail = (Event) getArguments().get("stcEventDetailObj");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stc_event_detail_desc, null, false);
        eventCoverImage = (ImageView) view.findViewById(R.id.imgEventCover);
        txtEventDescription = (TextView) view.findViewById(R.id.txtEventDesc);
        txtEventTagLine = (TextView) view.findViewById(R.id.txtEventTag);

        if (eventDetail != null) {
            setTitle(eventDetail.getEventName());
            populateEventDetailview(eventDetail);
        }
        return view;
    }

    private void populateEventDetailview(Event mEventDetail) {
        // The image URL has its whitespace removed before loading. The placeholder serves both as
        // the loading fallback and when no image is given.
        if (!TextUtils.isEmpty(mEventDetail.getImage())) {
            ImageLoader.getInstance(MyOrderApplication.getAppContext()).displayImage(AppUtils.removeWhiteSpace(mEventDetail.getImage()),
                eventCoverImage, R.drawable.events_placeholder);
        } else {
            eventCoverImage.setImageResource(R.drawable.events_placeholder);
        }
        txtEventDescription.setText(mEventDetail.getDescription());
        txtEventTagLine.setText(mEventDetail.getTagLine());
    }
}
