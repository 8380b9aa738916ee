/*
 * Every touch on the view goes to a GestureDetector, which calls one of four empty open hooks per
 * fling, so subclasses override only the directions they want.
 */
package com.evdetia.androidtv.activity

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

// Turns flings on the view it is set on into swipes in the fling's main direction.
open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Claiming the down event makes the view send the rest of the gesture, without which no
        // fling is seen.
        override fun onDown(e: MotionEvent) = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val dx = e2.x - (e1 ?: return false).x
            val dy = e2.y - e1.y
            // Equal spans go vertical: dx = 30, dy = -30 calls onSwipeTop.
            if (abs(dx) > abs(dy)) {
                if (dx > 0) onSwipeRight() else onSwipeLeft()
            } else {
                if (dy > 0) onSwipeBottom() else onSwipeTop()
            }
            return true
        }
    })

    override fun onTouch(v: View, event: MotionEvent) = gestureDetector.onTouchEvent(event)

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    open fun onSwipeLeft() {}

    open fun onSwipeRight() {}
}
