/*
 * Hooks the ad banner into the list's lifecycle: it is created after the list is built, reloaded
 * on every resume and destroyed before the activity tears down.
 */
package br.com.velrelia.muambatracker;

import android.os.Bundle;

/**
 * Packages list activity with an ad banner.
 */
public class Packages extends AbstractPackages {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdSetup.createAdView(this);
	}

	@Override
	protected void onDestroy() {
		AdSetup.destroyAdView(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdSetup.loadAd(this);
	}
}
