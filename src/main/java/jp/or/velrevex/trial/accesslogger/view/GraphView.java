/*
 * Fixed-size bar chart drawn from a map of labelled value pairs. The constructor fixes the size,
 * the colours and the width taken up by whole columns, and onMeasure always reports that size
 * whatever the parent offers. onDraw then scales each pair against the maxima given at
 * construction and draws the columns in the map's iteration order. A ScaleView built with the same
 * maxima shows the values those bars are scaled to.
 */
package jp.or.velrevex.trial.accesslogger.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import jp.or.velrevex.trial.accesslogger.R;

/**
 * Bar graph of the given size: one column per entry of data in its order (days for type 0, hours
 * for type 1), each with a bar for value[0] and one for value[1], and the day or hour under it.
 */
public final class GraphView extends View {
    private final int viewWidth;
    private final int viewHeight;
    private final int type;
    private final HashMap<String, long[]> data;
    private final long maxRcvd;
    private final long maxSent;
    private final boolean mobileOnly;
    private final int graphWidth;
    private final Paint firstPaint = new Paint();
    private final Paint secondPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, int width, int height, int type, HashMap<String, long[]> data,
                     long maxRcvd, long maxSent, boolean mobileOnly) {
        super(context);
        this.viewWidth = width;
        this.viewHeight = height;
        this.type = type;
        this.data = data;
        this.maxRcvd = maxRcvd;
        this.maxSent = maxSent;
        this.mobileOnly = mobileOnly;
        // Whole columns of at least one pixel, so graphWidth / column count is the column width.
        this.graphWidth = data.isEmpty() ? width : Math.max(width / data.size(), 1) * data.size();
        firstPaint.setColor(ContextCompat.getColor(context, R.color.series1));
        secondPaint.setColor(ContextCompat.getColor(context, R.color.series2));
        textPaint.setColor(Color.DKGRAY);
        // Ten density-independent pixels converted to pixels, so the labels keep their physical
        // size across screen densities.
        textPaint.setTextSize(getResources().getDisplayMetrics().density * 10);
    }

    /** The width over which the columns stand: column i starts at i * (graphWidth / column count). */
    public int getGraphWidth() {
        return graphWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        // For example, a width of 320 with 7 entries gives columns 45 px wide and a graphWidth of
        // 315, so the last 5 px stay empty. With 500 entries in 320 px, columns are 1 px wide and
        // the graph is 500 px wide.
        int columnWidth = graphWidth / data.size();
        // The bottom 1.5 text heights are kept for labels, and the bars stand on barArea, the top
        // of that strip.
        float labelHeight = textPaint.getTextSize() * 1.5f;
        float barArea = viewHeight - labelHeight;
        // Mobile against total shares one scale, as the scale view shows one for both.
        long firstMax = mobileOnly ? Math.max(maxRcvd, maxSent) : maxRcvd;
        long secondMax = mobileOnly ? firstMax : maxSent;
        int i = 0;
        for (Map.Entry<String, long[]> entry : data.entrySet()) {
            float left = i * columnWidth;
            float barWidth = columnWidth / 2f;
            // Bar height is proportional to value over max. For example, barArea 200 and a value
            // of 50 against a max of 400 give 25 px. A max of 0 draws no bar instead of dividing
            // by zero.
            float first = firstMax > 0 ? barArea * entry.getValue()[0] / firstMax : 0;
            float second = secondMax > 0 ? barArea * entry.getValue()[1] / secondMax : 0;
            // Each bar runs from barArea minus its height down to barArea. The first series takes
            // the left half of the column and the second the right half.
            canvas.drawRect(left, barArea - first, left + barWidth, barArea, firstPaint);
            canvas.drawRect(left + barWidth, barArea - second, left + columnWidth, barArea, secondPaint);
            // The label starts at the column's left edge, with its baseline a quarter of the text
            // size above the bottom.
            canvas.drawText(label(entry.getKey()), left, viewHeight - textPaint.getTextSize() / 4, textPaint);
            i++;
        }
    }

    /** "MM/dd" of a day key "yyyy-MM-dd", the hour of an hour key "yyyy-MM-dd kk:00:00". */
    private String label(String key) {
        if (type == 1) {
            // Characters 11 and 12 of an hour key are the hour, so a key ending in " 13:00:00"
            // gives "13". A key shorter than that form throws.
            return key.substring(11, 13);
        }
        // Dropping the first five characters, the year and its dash, leaves "MM-dd", and its dash
        // becomes a slash.
        return key.substring(5).replace('-', '/');
    }
}
