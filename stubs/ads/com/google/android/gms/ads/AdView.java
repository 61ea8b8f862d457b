// Stand-in for the ad service's banner view (the real one can't be had here): it shows nothing
// and fetches nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
