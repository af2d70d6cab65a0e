/*
 * Adds, loads and destroys a banner ad inside an activity's adLayout container. createAdView must
 * run first: it gives the view a fixed id, and loadAd and destroyAdView find the view again by
 * that id. loadAd targets the request with keywords taken from the tags of the user's packages.
 * When there are no packages, it uses a fixed keyword list plus the device brand and model.
 */
package br.com.velrelia.muambatracker;

import android.app.Activity;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import br.com.velrelia.muambatracker.api.MuambatorClient;
import br.com.velrelia.muambatracker.api.Package;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.util.List;

final class AdSetup {
	private static final int ID = 99999;
	static void createAdView(Activity activity) {
		AdView admobView = new AdView(activity, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		admobView.setId(ID);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		admobView.setLayoutParams(params);
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.adLayout);
		layout.addView(admobView);
	}
	
	static void destroyAdView(Activity activity) {
		AdView admobView = (AdView) activity.findViewById(ID);
		admobView.destroy();
	}
	
	static void loadAd(Activity activity) {
		AdView admobView = (AdView) activity.findViewById(ID);
    	// Skips a new request while an ad is already ready or being refreshed, so calling it on
    	// each resume does not stack requests.
    	if(!admobView.isReady() && !admobView.isRefreshing()) {
    		AdRequest request = new AdRequest();
    		MuambatorClient client = MuambatorClient.getInstance(activity);
    		List<Package> packages = client.getPackages();
			if(packages.isEmpty()) {
				request.addKeyword("android");
				request.addKeyword("games");
				request.addKeyword("jogos");
				request.addKeyword("china");
				request.addKeyword("compras");
				request.addKeyword("lojas");
				request.addKeyword("promoção");
				request.addKeyword("gratis");
				request.addKeyword("free");
				request.addKeyword("mercado livre");
				request.addKeyword("ebay");
				request.addKeyword("dealextreme");
				request.addKeyword(Build.BRAND);
				request.addKeyword(Build.MODEL);
			} else {
				// Every tag of every package becomes a keyword, and repeated tags are added again
				// as they come.
				for (Package pakage : packages) {
					for(String tag : pakage.getTags())
						request.addKeyword(tag);
				}
			}
    		
        	
    		AdMobAdapterExtras extras = new AdMobAdapterExtras().addExtra("color_bg", "000000");
        	request.setNetworkExtras(extras);
        	admobView.loadAd(request);
        }
	}
}
