/*
 * Feeds an ExpandableListView with a two-level menu: one header row per entry of the group array
 * and, under group i, one row per entry of the i-th child array. Rows are inflated from separate
 * group and child layouts, reused through convertView, and dimmed to half opacity when their menu
 * item is not active; inactive children also cannot be selected. onGroupExpanded collapses the
 * group recorded as last expanded, using the ExpandableListView handed to the constructor, so
 * opening one group closes the one opened before it.
 */
package com.mividex.ui.slidingmenu;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mividex.R;

import nl.mividex.lib.app.MyOrder;

/**
 * This the expandable menu list in the slide menu of the MyOder app.
 * 
 */
public class ExpandableMenuListAdapter extends BaseExpandableListAdapter {

    /**
     * Marks that no group has been expanded yet.
     */
    private static final int INDEX_DEFAULT = -1;
    private LayoutInflater inflater;
    private MyOrderMenu[] groupMenu;        // menu items to be displayed in the group of parents
    /**
     * Row i holds the children of groupMenu[i], so the outer length must cover every group
     * position the list asks about.
     */
    private MyOrderMenu[][] childMenu;      // menu items to be displayed in the items in the subgroup of children
    private ExpandableListView parentExpandableListView;
    int lastExpandedGroupPosition;      // default value

    public ExpandableMenuListAdapter(Context context, ExpandableListView menuExapandListView, MyOrderMenu[] groupMenu, MyOrderMenu[][] childMenu) {
        inflater = LayoutInflater.from(context);
        if (groupMenu != null) {
            // clone copies only the outer array: the menu objects, and for childMenu the inner
            // arrays, stay shared with the caller. A null argument leaves the field null, so both
            // arrays are needed before the list asks for counts.
            this.groupMenu = groupMenu.clone();
        }
        if (childMenu != null) {
            this.childMenu = childMenu.clone();
        }
        this.parentExpandableListView = menuExapandListView;
        lastExpandedGroupPosition = INDEX_DEFAULT;
    }

    @Override
    public MyOrderMenu getGroup(int groupPosition) {
        return groupMenu[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupMenu.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, in line with hasStableIds returning false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every view state set below must be set on each call.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_group_list_row, parent, false);
        }
        // set group object data
        MyOrderMenu currentGroupMenuItem = getGroup(groupPosition);
        ImageView groupImageView = (ImageView) convertView.findViewById(R.id.list_group_imgView);
        TextView walletBalance = (TextView) convertView.findViewById(R.id.walletBalance);
        // Only a positive resource id is applied as the icon background.
        if (currentGroupMenuItem.getImageResourceId() > 0) { // if there is an icon defined
        	groupImageView.setBackgroundResource(getGroup(groupPosition).getImageResourceId());
        }
        MyOrder.getInstance().getPrimaryWallet();
        // the wallet balance is never shown
        walletBalance.setVisibility(View.INVISIBLE);
        // display arrow indicating the group header can be 'expanded'
        ImageView indicatorImageView = (ImageView) convertView.findViewById(R.id.explist_indicator);
        // A group whose child array is empty, for example length 0, shows no expand arrow at all.
        if (this.getChildrenCount(groupPosition) == 0) {
        	// hide the indicator image view
        	indicatorImageView.setVisibility(View.GONE);
        } else {
        	indicatorImageView.setVisibility(View.VISIBLE);
        	if (isExpanded) { // display the arrow pointing upward
        		indicatorImageView.setImageResource(R.drawable.ic_menu_arrow_expanded_dark_blue);
        	} else {
        		indicatorImageView.setImageResource(R.drawable.ic_menu_arrow_collapsed_dark_blue);
        	}
        }
        // change the background color of the relative layout
        RelativeLayout listRelativeLayout = ((RelativeLayout) convertView.findViewById(R.id.relativeParent));
        // An open header turns white; a closed one uses the lightest grey color resource.
        if (isExpanded) {
            listRelativeLayout.setBackgroundColor(Color.WHITE);
        } else {
            listRelativeLayout.setBackgroundResource(R.color.lightest_grey);
        }
        // display the menu text and dis/enable the item based on the set parameter
        TextView textView = (TextView) convertView.findViewById(R.id.list_item_text_view);
        textView.setText(currentGroupMenuItem.getNameResourceId());
        textView.setVisibility(View.VISIBLE);
        // Both branches set alpha because a recycled row may still carry the dimmed value from an
        // inactive item.
        if (!currentGroupMenuItem.isActive()) {
        	textView.setAlpha(0.5f);
        	groupImageView.setAlpha(0.5f);
        } else {
        	textView.setAlpha(1.0f);
        	groupImageView.setAlpha(1.0f);
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.menu_child_list_row, parent, false);
        }
        // display the child menu icon and text label
        TextView textView = (TextView) convertView.findViewById(R.id.list_child_item_text_view);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.list_child_imgView);
        MyOrderMenu currentChildMenuItem = this.getChild(groupPosition, childPosition);
        // Alpha is reset in both branches since convertView may come from a row that was dimmed.
        if (!currentChildMenuItem.isActive()) {
        	textView.setAlpha(0.5f);
        	imageView.setAlpha(0.5f);
        } else {
        	textView.setAlpha(1.0f);
        	imageView.setAlpha(1.0f);
        }
        textView.setText(currentChildMenuItem.getNameResourceId());
        imageView.setBackgroundResource(currentChildMenuItem.getImageResourceId());
        return convertView;
    }

    @Override
    public MyOrderMenu getChild(int groupPosition, int childPosition) {
        return childMenu[groupPosition][childPosition];
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Throws if groupPosition is beyond childMenu, so the two arrays must match in length.
        return childMenu[groupPosition].length;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
    	MyOrderMenu menuItem = this.getChild(groupPosition, childPosition);
        // Clicks on inactive children are refused by making them unselectable, while group headers
        // stay enabled.
        return menuItem.isActive();
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // Trace: expanding group 2 first calls collapseGroup(-1) and records 2; expanding group 0
        // then collapses 2 and records 0. Expanding the recorded group again skips the collapse.
        if (groupPosition != lastExpandedGroupPosition) {
            // another group was expanded before, collapse it
            parentExpandableListView.collapseGroup(lastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        // Recorded after the superclass call, so the next expansion knows which group to close.
        lastExpandedGroupPosition = groupPosition;
    }
}
