package belritia.me.mtrchecker;

import android.app.Activity;

import com.google.android.gms.ads.AdView;

/**
 * Holds the banner ad view of activity_main, whose lifecycle MainActivity follows.
 */
public class GoogleAdMobHandler {

    private final AdView adView;

    public GoogleAdMobHandler(Activity activity) {
        adView = activity.findViewById(R.id.adView);
    }

    public AdView getAdView() {
        return adView;
    }
}
