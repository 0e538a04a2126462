/*
 * Turns RecyclerView touches into item tap and long-press callbacks. A GestureDetector classifies
 * the events: a single tap makes onInterceptTouchEvent report a click on the child under the
 * finger and consume the event. A long press is reported from inside the detector.
 */
package com.beldario.appid1022.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    public interface ItemClickListener {

        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    private ItemClickListener listener;
    GestureDetector gestureDetector;

    public RecyclerClickListener(Context context, final RecyclerView recyclerView, ItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onSingleTapUp(MotionEvent e) {
                // Returning true only on a single tap-up is how onInterceptTouchEvent tells a
                // click from other events.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                // The long press fires after the touch has begun, so the child under the press
                // point is looked up again here.
                if (child != null && RecyclerClickListener.this.listener != null) {
                    RecyclerClickListener.this.listener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector only sees events over a child while a listener
        // is set, so gestures starting in empty space are never tracked.
        if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(child, rv.getChildAdapterPosition(child));
            // Consuming the event keeps the RecyclerView from handling this touch itself.
            return true;
        }

        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

    @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

}
