package nl.mividex.lib.ui;

import android.content.Context;

import nl.mividex.lib.storage.MOStorage;

/**
 * The same store as MOStorage.
 */
public class MyOrderStorage extends MOStorage {

    public MyOrderStorage(Context context) {
        super(context);
    }
}
