/*
 * Turns long presses and double taps on the scrollable monthly graph into day selections. The
 * touch x plus the fragment's scroll offset picks a day column, and the column maps to a calendar
 * date. That date is the key into the fragment's dailyBytes map, and the two values found there
 * are shown in a traffic toast. A double tap also opens section 1 for that date through the
 * fragment's section listener, while the other gesture callbacks return false and do nothing.
 */
package jp.or.velrevex.trial.accesslogger.fragment;

import android.content.Intent;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.Calendar;

final class MonthlyGestureListener extends GestureDetector.SimpleOnGestureListener
{
    final MonthlyFragment monthlyFragment;

    MonthlyGestureListener(MonthlyFragment fragment)
    {
        this.monthlyFragment = fragment;
    }

    @Override
    public final boolean onDown(MotionEvent event)
    {
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent event)
    {
        // Adding scrollPosition turns the on-screen x into a position on the full graph. The
        // integer division below needs days above zero; if graphWidth is less than days the column
        // width is 0, the float test yields infinity or NaN, and the press is ignored.
        float x = event.getX() + this.monthlyFragment.scrollPosition;
        int columnWidth = this.monthlyFragment.graphWidth / this.monthlyFragment.days;
        // Example: graphWidth 900 and days 30 give columns 30 wide; a touch at x 10 with
        // scrollPosition 860 lands at 870, which is column 29, so daysAgo is 30 - 1 - 29 = 0,
        // today. Touches past the last column are ignored.
        if (x / columnWidth < this.monthlyFragment.days)
        {
            // The rightmost column is today; columns to the left are earlier days.
            int daysAgo = this.monthlyFragment.days - 1 - (int) x / columnWidth;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -daysAgo);
            String date = DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
            // The app name line is prefixed only when uid is zero or more; otherwise the label is
            // just the date.
            String label = (this.monthlyFragment.uid >= 0 ? this.monthlyFragment.appName + "\n" : "") + date;
            // The date built above must be present in dailyBytes with at least two elements; both
            // values are passed on unchanged.
            long[] usage = this.monthlyFragment.dailyBytes.get(date);
            MonthlyFragment.showTrafficToast(this.monthlyFragment, label, usage[0], usage[1]);
        }
    }

    @Override
    public final boolean onScroll(MotionEvent event, MotionEvent event2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY)
    {
        return false;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event)
    {
        float x = event.getX() + this.monthlyFragment.scrollPosition;
        int columnWidth = this.monthlyFragment.graphWidth / this.monthlyFragment.days;
        if (x / columnWidth < this.monthlyFragment.days)
        {
            // The rightmost column is today; columns to the left are earlier days.
            int daysAgo = this.monthlyFragment.days - 1 - (int) x / columnWidth;
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DATE, -daysAgo);
            String date = DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
            String label = (this.monthlyFragment.uid >= 0 ? this.monthlyFragment.appName + "\n" : "") + date;
            long[] usage = this.monthlyFragment.dailyBytes.get(date);
            MonthlyFragment.showTrafficToast(this.monthlyFragment, label, usage[0], usage[1]);
            Intent intent = new Intent();
            intent.putExtra("section_number", 1);
            intent.putExtra("graph_type", this.monthlyFragment.graphType);
            intent.putExtra("target_date", date);
            // uid and app name go into the intent only for a non-negative uid, so section 1 opens
            // with the same scope as this graph.
            if (this.monthlyFragment.uid >= 0)
            {
                intent.putExtra("uid", this.monthlyFragment.uid);
                intent.putExtra("app_name", this.monthlyFragment.appName);
            }
            if (this.monthlyFragment.sectionListener != null)
            {
                this.monthlyFragment.sectionListener.showSection(intent);
            }
        }
        return false;
    }

    @Override
    public final boolean onDoubleTapEvent(MotionEvent event)
    {
        return false;
    }
}
