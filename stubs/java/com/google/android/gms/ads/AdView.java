package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Stand-in for the ad SDK's banner view: a grey box of banner size marked "Ad" that asks no
 * network. An ad service is not rebuilt here.
 */
public class AdView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AdSize adSize = AdSize.BANNER;
    private AdRequest request;

    public AdView(Context context) {
        super(context);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public void setAdUnitId(String adUnitId) {
        setContentDescription(adUnitId);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /** Keeps the request; nothing is fetched. */
    public void loadAd(AdRequest request) {
        // The real view's loadAd throws IllegalStateException when the ad size or unit id is
        // unset. Nothing is checked here.
        this.request = request;
        invalidate();
    }

    public void destroy() {
        request = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension((int) (adSize.width * density), (int) (adSize.height * density));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        paint.setColor(Color.BLACK);
        canvas.drawText(request == null ? "Ad" : "Ad (test)", 8, getHeight() / 2f, paint);
    }
}
