package com.mividex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mividex.core.api.model.Merchant;
import com.mividex.core.api.model.MerchantType;
import com.mividex.horica.merchant.list.MerchantTypeListFragment;
import com.mividex.ui.MyOrderActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class ShopTest extends AppTestBase {

    @Test
    public void restaurantTileListsNearbyRestaurantsAndSearchesACity() {
        at(52.3745, 4.897);
        MyOrderActivity home = startHome();
        openTile(home, "Restaurants");
        ListView list = home.findViewById(R.id.merchantListView);
        idleUntil("restaurants", () -> names(list).size() == 15);
        assertEquals("De Gouden Lepel", names(list).get(0));

        AutoCompleteTextView search = home.findViewById(R.id.autoComplete);
        search.setText("Rot");
        idleUntil("city suggestions", () -> search.getAdapter() != null && search.getAdapter().getCount() == 1);
        assertEquals("Rotterdam", search.getAdapter().getItem(0));
        search.setText("Rotterdam");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil("Rotterdam restaurants", () -> names(list).size() == 3);
        assertEquals(List.of("Havenrestaurant", "Markthal Bistro", "Wok Rotterdam"), sorted(names(list)));
    }

    /** The device knows its position (user at the given place, location permission granted). */
    private static void at(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    private void openTile(MyOrderActivity home, String name) {
        ViewGroup grid = home.findViewById(R.id.merchantTypeGridView);
        idleUntil("merchant type tiles", () -> grid.getChildCount() > 0);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((MerchantType) tile.getTag()).getName())) {
                tile.performClick();
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            names.add(((Merchant) adapter.getItem(i)).getName());
        }
        return names;
    }

    private static List<String> sorted(List<String> values) {
        List<String> copy = new ArrayList<>(values);
        java.util.Collections.sort(copy);
        return copy;
    }
}
