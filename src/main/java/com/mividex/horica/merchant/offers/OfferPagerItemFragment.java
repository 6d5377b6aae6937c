/*
 * Shows one merchant as a pager card with its name, its logo and a "see all" label built from two
 * string resources. The merchant is read from the "merchantObject" argument in onCreate and used
 * in onCreateView. When it is absent, only the label is filled.
 */
package com.mividex.horica.merchant.offers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mividex.core.CoreFragment;
import com.mividex.core.api.model.Media;
import com.mividex.core.api.model.Merchant;
import com.mividex.horica.R;
import com.mividex.horica.utils.HoricaUtils;

import nl.mividex.lib.image.ImageLoader;

public class OfferPagerItemFragment extends CoreFragment {

    private Merchant merchant;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            merchant = (Merchant) getArguments().get("merchantObject");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.offer_pager_item, container, false);
        ImageView logo = v.findViewById(R.id.logo);
        TextView title = v.findViewById(R.id.title);
        TextView showAll = v.findViewById(R.id.showAll);

        // The arrow string is appended straight after the see-all text, with no separator.
        showAll.setText(getString(R.string.seeall) + getString(R.string.greater_than));
        if(merchant != null){
            title.setText(merchant.getName());

            // Follows the same logo rule as the merchant list: the first media titled "logo" ends
            // the search, and only a non-empty URL is loaded. Otherwise the image view keeps its
            // layout content, since no placeholder is set here.
            String logoUrl = null;
            if (merchant.getMedias() != null) {
                for (Media media : merchant.getMedias()) {
                    if ("logo".equals(media.getTitle())) {
                        if(!TextUtils.isEmpty(media.getUrl())){
                            logoUrl = media.getUrl();
                        }
                        break;
                    }
                }
            }

            if(!TextUtils.isEmpty(logoUrl)){
                ImageLoader.getInstance(getActivity()).displayImage(logoUrl, logo, HoricaUtils.getListImagePlaceHolder(merchant.getType(), getActivity()));
            }
        }
        return v;
    }
}
