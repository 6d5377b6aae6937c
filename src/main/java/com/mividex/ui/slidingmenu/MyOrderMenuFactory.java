/*
 * Builds the side menu from MyOrderMenu entries created once as constants and shared by every
 * call. getMenuGroups returns the top-level entries in a fixed order and adds the wallet,
 * transactions, tickets, favourites and logout entries only when logged in. getMenuGroupChildren
 * builds on that same list and returns a parallel array whose row i holds the children of group i.
 * The wallet group is found by identity, which works because both methods use the same constant
 * instances.
 */
package com.mividex.ui.slidingmenu;

import com.mividex.R;
import com.mividex.core.IntentEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu. Logged out it lists the screens that need no account; logged in it adds the
 * wallet, transactions, tickets, favourites and logout.
 */
public class MyOrderMenuFactory {

    /**
     * Screens that only the menu opens, in the form of the IntentEnum actions. The info screen
     * leads on to the helpdesk, FAQ, about, privacy, terms and the tour.
     */
    public static final String ACTION_SCAN = "com.mividex.action.SCAN";
    public static final String ACTION_BASKET = "com.mividex.action.BASKET";
    public static final String ACTION_INFO = "com.mividex.action.INFO";
    public static final String ACTION_CHARGE = "com.mividex.action.CHARGE";
    public static final String ACTION_PAY_FRIEND = "com.mividex.action.PAY_FRIEND";
    public static final String ACTION_WITHDRAW = "com.mividex.action.WITHDRAW";
    public static final String ACTION_FEEDBACK = "com.mividex.action.FEEDBACK";

    /**
     * Each entry gets a label string id, an icon id, an action and an active flag, and all of them
     * here are active. Most actions come from IntentEnum; the local action strings above are used
     * for screens that only this menu opens.
     */
    private static final MyOrderMenu HOME = new MyOrderMenu(R.string.sidemenuhome, R.drawable.side_menu_home, IntentEnum.ACTION_HOME.getActionString(), true);
    private static final MyOrderMenu SCAN = new MyOrderMenu(R.string.scantitle, R.drawable.side_menu_scan, ACTION_SCAN, true);
    private static final MyOrderMenu BASKET = new MyOrderMenu(R.string.sidemenubasket, R.drawable.side_menu_basket, ACTION_BASKET, true);
    /**
     * The wallet group has a null action, so it has no screen of its own here. Its children from
     * getMenuGroupChildren carry the actions.
     */
    private static final MyOrderMenu WALLET = new MyOrderMenu(R.string.wallet, R.drawable.side_menu_wallet, null, true);
    private static final MyOrderMenu TRANSACTIONS = new MyOrderMenu(R.string.transactions, R.drawable.side_menu_transactions, IntentEnum.ACTION_TRANSACTION.getActionString(), true);
    private static final MyOrderMenu TICKETS = new MyOrderMenu(R.string.sidemenutickets, R.drawable.side_menu_tickets, IntentEnum.ACTION_TICKETS.getActionString(), true);
    private static final MyOrderMenu LOYALTY = new MyOrderMenu(R.string.sidemenuloyalty, R.drawable.side_menu_loyalty, IntentEnum.ACTION_LOYALTY_CARD.getActionString(), true);
    private static final MyOrderMenu FAVOURITES = new MyOrderMenu(R.string.sidemenufavourites, R.drawable.side_menu_favourites, IntentEnum.ACTION_FAVORITES.getActionString(), true);
    private static final MyOrderMenu PARKING = new MyOrderMenu(R.string.parking, R.drawable.side_menu_parking, IntentEnum.ACTION_PARKING_EXTERNAL.getActionString(), true);
    private static final MyOrderMenu FUEL = new MyOrderMenu(R.string.sidemenufuel, R.drawable.side_menu_fuel, IntentEnum.ACTION_FUEL.getActionString(), true);
    private static final MyOrderMenu SETTINGS = new MyOrderMenu(R.string.sidemenusettings, R.drawable.side_menu_settings, IntentEnum.ACTION_SETTINGS.getActionString(), true);
    private static final MyOrderMenu INFO = new MyOrderMenu(R.string.sidemenuinfo, R.drawable.side_menu_info, ACTION_INFO, true);
    private static final MyOrderMenu FEEDBACK = new MyOrderMenu(R.string.sidemenufeedback, R.drawable.side_menu_feedback, ACTION_FEEDBACK, true);
    private static final MyOrderMenu LOGOUT = new MyOrderMenu(R.string.sidemenulogout, R.drawable.side_menu_logout, IntentEnum.ACTION_LOGOUT.getActionString(), true);

    /**
     * Child entries use icon id 0, which means no icon.
     */
    private static final MyOrderMenu CHARGE = new MyOrderMenu(R.string.walletcharge, 0, ACTION_CHARGE, true);
    private static final MyOrderMenu PAY_FRIEND = new MyOrderMenu(R.string.payfriends, 0, ACTION_PAY_FRIEND, true);
    private static final MyOrderMenu WITHDRAW = new MyOrderMenu(R.string.withdraw, 0, ACTION_WITHDRAW, true);
    private static final MyOrderMenu PAYMENT_METHODS = new MyOrderMenu(R.string.paymentmenutitle, 0, IntentEnum.ACTION_PAYMENT_MENU.getActionString(), true);

    /**
     * The class has only static members and is never instantiated.
     */
    private MyOrderMenuFactory() {
    }

    /**
     * Logged out, this returns 9 entries: home, scan, basket, loyalty, parking, fuel, settings,
     * info and feedback. Logged in, it returns 14, with wallet, transactions and tickets after
     * basket, favourites after loyalty and logout last. So loyalty sits at index 3 in the first
     * case and at index 6 in the second.
     */
    public static MyOrderMenu[] getMenuGroups(boolean loggedIn) {
        List<MyOrderMenu> groups = new ArrayList<MyOrderMenu>();
        groups.add(HOME);
        groups.add(SCAN);
        groups.add(BASKET);
        if (loggedIn) {
            groups.add(WALLET);
            groups.add(TRANSACTIONS);
            groups.add(TICKETS);
        }
        groups.add(LOYALTY);
        if (loggedIn) {
            groups.add(FAVOURITES);
        }
        groups.add(PARKING);
        groups.add(FUEL);
        groups.add(SETTINGS);
        groups.add(INFO);
        groups.add(FEEDBACK);
        if (loggedIn) {
            groups.add(LOGOUT);
        }
        // A new array is built on each call, but the entries it holds are the shared constants.
        return groups.toArray(new MyOrderMenu[groups.size()]);
    }

    /**
     * One row per group of getMenuGroups(loggedIn), empty for groups without children. Paying a
     * friend and withdrawing need a smart wallet.
     */
    public static MyOrderMenu[][] getMenuGroupChildren(boolean loggedIn, boolean hasSmartWallet) {
        // Calling getMenuGroups with the same flag keeps the child rows lined up with the group
        // indexes, so reordering the groups moves the child rows with them.
        MyOrderMenu[] groups = getMenuGroups(loggedIn);
        MyOrderMenu[][] children = new MyOrderMenu[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            // Logged out there is no wallet group, so every row stays empty.
            if (groups[i] == WALLET) {
                // With a smart wallet the wallet gets four children: charge, pay friend, withdraw
                // and payment methods. Without one it gets only charge and payment methods.
                children[i] = hasSmartWallet
                        ? new MyOrderMenu[]{CHARGE, PAY_FRIEND, WITHDRAW, PAYMENT_METHODS}
                        : new MyOrderMenu[]{CHARGE, PAYMENT_METHODS};
            } else {
                // Groups without children get an empty array rather than null, so callers can read
                // the length directly.
                children[i] = new MyOrderMenu[0];
            }
        }
        return children;
    }
}
