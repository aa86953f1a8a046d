// Stand-in for Google Mobile Ads' banner AdView, which is not served here: only the members that
// the game calls. No ad network is reached: once a request is loaded it shows as a plain solid bar
// of its AdSize.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public final class AdView extends View {

    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest adRequest) {
        if (adSize != null && adUnitId != null) {
            setBackgroundColor(Color.rgb(0x60, 0x7d, 0x8b));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(
                adSize == null ? 0 : resolveSize((int) (adSize.getWidth() * density), widthMeasureSpec),
                adSize == null ? 0 : (int) (adSize.getHeight() * density));
    }
}
