/*
 * Adds onPause cleanup to BaseActivity: if a subclass has set rootView, its drawables are unbound
 * and garbage collection is requested before pausing.
 */
package com.dralatra.android.fiveseconds;

import android.view.View;

public abstract class BaseFragmentActivity extends BaseActivity {
	protected View rootView;


	@Override
	public void onPause() {
		// garbage collect and release references to drawables
		if (rootView != null) {
			Util.unbindDrawables(rootView);
			System.gc();

		}
		
		super.onPause();
	}
	@Override
	public void onDestroy() {
		System.gc();
		super.onDestroy();
	}
	
}
