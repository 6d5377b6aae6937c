/*
 * Feeds the policy list, building one row per PolicyItem that shows only the item's name.
 */
package com.mividex.horica.info.policy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mividex.horica.R;

import java.util.ArrayList;
import java.util.List;

public class PolicyListAdapter extends BaseAdapter {

    /**
     * Never null: the constructor puts an empty list here in place of a null argument.
     */
    private final List<PolicyItem> policyList;
    private Context mContext;

    /**
     * A null list gives an empty adapter with a count of 0; any other list is kept by reference
     * and is not copied.
     */
    public PolicyListAdapter(Context _context, List<PolicyItem> policyItems) {
        if (policyItems == null) {
            policyList = new ArrayList<PolicyItem>();
        } else {
            this.policyList = policyItems;
        }
        mContext = _context;

    }

    @Override
    public int getCount() {
        return policyList.size();

    }

    @Override
    public Object getItem(int position) {
        return policyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so each call inflates a fresh row.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.policy_item, parent, false);

        TextView policyName = (TextView) v.findViewById(R.id.txt_policy);
        policyName.setText(policyList.get(position).getName());
        return v;
    }

}
