/*
 * Text-only scale beside GraphView: it draws the byte maxima, formatted by
 * NetworkUtils.formatBytes, at the top and 0 near the bottom, in the colours of the graph's two
 * series. Type 1 here must agree with GraphView's mobileOnly flag, so the value shown is the one
 * the bars were scaled against.
 */
package jp.or.velrevex.trial.accesslogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import jp.or.velrevex.trial.accesslogger.R;
import jp.or.velrevex.trial.accesslogger.utils.NetworkUtils;

/**
 * The scale beside a graph: the maximum of each series at the top, 0 at the bottom. Type 1 (mobile
 * against total) has one scale for both series.
 */
public final class ScaleView extends View {
    private final long maxRcvd;
    private final long maxSent;
    private final int type;
    private final Paint firstPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleView(Context context, long maxRcvd, long maxSent, int type) {
        super(context);
        this.maxRcvd = maxRcvd;
        this.maxSent = maxSent;
        this.type = type;
        float textSize = getResources().getDisplayMetrics().density * 10;
        firstPaint.setTextSize(textSize);
        secondPaint.setTextSize(textSize);
        firstPaint.setColor(ContextCompat.getColor(context, R.color.series1));
        secondPaint.setColor(ContextCompat.getColor(context, R.color.series2));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float line = firstPaint.getTextSize() * 1.2f;
        if (type == 1) {
            // This change of colour is lasting, so the 0 below and every later draw of this view
            // are dark grey as well.
            firstPaint.setColor(Color.DKGRAY);
            // For example, maxRcvd 3000 and maxSent 5000 show only the value for 5000, matching
            // GraphView's shared scale.
            canvas.drawText(NetworkUtils.formatBytes(Math.max(maxRcvd, maxSent)), 0, line, firstPaint);
        } else {
            canvas.drawText(NetworkUtils.formatBytes(maxRcvd), 0, line, firstPaint);
            // The sent maximum sits one line below the received one, in the second series' colour.
            canvas.drawText(NetworkUtils.formatBytes(maxSent), 0, line * 2, secondPaint);
        }
        // The 0 has its baseline one line above the bottom edge. It uses firstPaint, so it takes
        // the first series' colour unless type 1 has turned that paint grey.
        canvas.drawText("0", 0, getHeight() - line, firstPaint);
    }
}
