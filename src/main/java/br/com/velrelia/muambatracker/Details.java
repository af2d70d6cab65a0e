/*
 * Adds the banner to the details screen: it is created after the parent's onCreate, loaded on each
 * resume, and destroyed before the parent's onDestroy.
 */
package br.com.velrelia.muambatracker;

import android.os.Bundle;

/**
 * Details activity with an ad banner.
 */
public class Details extends AbstractDetails {
	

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
