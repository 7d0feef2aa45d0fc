/*
 * Maps taps on DailyFragment's 24-hour graph to hours of targetDate. The touch x plus the
 * fragment's scroll offset is divided by the width of one hour, graphOffset / 24, and the result
 * is an hour offset from targetDate. A double tap shows that hour's traffic in a toast. When the
 * fragment shows all apps (uid below zero), the double tap also asks the section listener for the
 * hourly section of that hour. A long press only shows the toast. The remaining gestures return
 * false without acting.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Calendar;

final class DailyGestureListener extends GestureDetector.SimpleOnGestureListener {

    final DailyFragment owner;

    DailyGestureListener(DailyFragment daily) {
        owner = daily; // owner class link
    }

    @Override
    public final boolean onDoubleTap(MotionEvent motionEvent) {
        // Adding scrollX turns the on-screen touch into a position on the whole graph. Example:
        // graphOffset 2400 gives 100 pixels per hour, and x 50 with scrollX 1300 gives 1350, so
        // hour 13.
        final float x = motionEvent.getX() + owner.scrollX;
        final int oneHourPixel = owner.graphOffset / 24;
        // Positions at or past the 24th hour slot are ignored, so a tap to the right of the graph
        // does nothing.
        if ((int) x / oneHourPixel < 24) {
            final int clicked = (int) x / oneHourPixel;
            final Calendar cal = Calendar.getInstance();
            cal.setTime(owner.targetDate);
            cal.add(Calendar.HOUR, clicked);
            final CharSequence cs = DateFormat.format("yyyy-MM-dd kk:", cal.getTime());
            // hourlyData is keyed by the full hour-with-seconds text, while the label shown drops
            // the seconds.
            final long[] stat = owner.hourlyData.get(cs + "00:00");
            final String targetTime = cs + "00";
            String tag = targetTime;
            if (owner.uid >= 0) {
                tag = owner.appName + "\n" + targetTime;
            }
            owner.showTrafficToast(tag, stat[0], stat[1]);
            // 各時間を押したらポップアップして開きなおし
            if (owner.uid < 0) {
                final Intent intent = new Intent();
                intent.putExtra("section_number", 2);
                intent.putExtra("graph_type", owner.graphType);
                // target_date is sent as the date-and-hour prefix string ending in a colon, not as
                // a date object.
                intent.putExtra("target_date", cs.toString());
                if (owner.sectionListener != null)
                    owner.sectionListener.showSection(intent);
            }
        }
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v2) {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent motionEvent) {
        final float x = motionEvent.getX() + owner.scrollX;
        // Here the hour test uses the float quotient. The index below still uses integer division,
        // as onDoubleTap does.
        final float oneHourPixel = owner.graphOffset / 24;
        if (x / oneHourPixel < 24) {
            final int clicked = (int) x / (int) oneHourPixel;
            final Calendar cal = Calendar.getInstance();
            cal.setTime(owner.targetDate);
            cal.add(Calendar.HOUR, clicked);
            final CharSequence cs = DateFormat.format("yyyy-MM-dd kk:", cal.getTime());
            final long[] stat = owner.hourlyData.get(cs + "00:00");
            final String targetTime = cs + "00";
            owner.showTrafficToast(targetTime, stat[0], stat[1]);
        }
    }

    @Override
    public final boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v2) {
        return false;
    }
}
