/*
 * Single callback contract that hands an Intent to its implementer.
 */
package com.mividex.core.state;

import android.content.Intent;

public interface FragmentChangeListener {
	public void changeFragment(Intent fragmentIntent);
}
