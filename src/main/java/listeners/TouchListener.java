/*
 * One GestureDetector per listener does all the work, and onTouch hands back the detector's
 * answer, so every touch whose DOWN the detector accepts is claimed.
 */
package listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Base touch listener for the viewer's pages: it feeds every event to a GestureDetector that
 * claims the gesture on ACTION_DOWN, so a subclass that returns super.onTouch goes on receiving
 * the MOVE and UP events of the same touch.
 */
public class TouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public TouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes onTouchEvent report true for ACTION_DOWN; with false,
                // the view would get no later events of that touch.
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
