package sdk.insert.io

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View
import android.widget.AbsListView
import android.widget.ScrollView
import androidx.drawerlayout.widget.DrawerLayout
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import sdk.insert.io.actions.InsertCommand
import sdk.insert.io.actions.InsertCommandsEventBus
import sdk.insert.io.actions.InsertsManager
import sdk.insert.io.actions.VisualAnimationManager
import sdk.insert.io.logging.InsertLogger
import sdk.insert.io.rx.ErrorConsumer

/**
 * Wraps a view's touch handling. A release inside the view's visible area can run an insert click
 * action first, and other touches go straight on.
 */
internal class InsertTouchDelegate(bounds: Rect?, delegateView: View) : TouchDelegate(bounds, delegateView) {

    private val view: View = delegateView
    private var subscription: Disposable? = null
    private var handled = false
    private var delegate: TouchDelegate? = null
    private val active = true

    fun setDelegate(touchDelegate: TouchDelegate) {
        delegate = touchDelegate
    }

    /**
     * Sends the event to the set delegate, or clicks the view when there is none. If either
     * throws, the error is logged and the stored handled flag is returned.
     */
    private fun forwardTouch(motionEvent: MotionEvent): Boolean {
        return try {
            val target = delegate
            if (target != null) {
                target.onTouchEvent(motionEvent)
            } else {
                view.performClick()
            }
        } catch (t: Exception) {
            InsertLogger.e(t)
            handled
        }

    }

    /**
     * Decides whether a click on the view is handled by an insert click action
     * or is forwarded as a normal click.
     */
    private fun handleClick(motionEvent: MotionEvent): Boolean {

        var inserts = false
        // -1 means no click action ran. Any other value is the action id that the animation-done
        // event is matched against.
        var runClickAction = -1
        // Starts true so that a failed activity check lets the touch through unchanged.
        var activityDead = true

        try {
            InsertLogger.d("Clicked view: $view")
            activityDead = InsertsManager.isActivityDestroyed()
            if (!activityDead) {
                runClickAction = InsertsManager.getInstance().runClickInsertAction(view)
                inserts = runClickAction != -1
            }
        } catch (ex: Exception) {
            InsertLogger.d(ex)
        }


        // Just process normally - don't interfere with Android click
        if (activityDead || !inserts) return forwardTouch(motionEvent)

        // If we are already listening for animation completions
        // don't subscribe again.
        if (subscription != null) return handled

        // firstElement means only the first matching command replays the touch. After that the
        // subscription ends, and a new click can subscribe again.
        try {

            // Wait for the insert's animation to finish, then forward a copy of the original touch
            val replayEvent = MotionEvent.obtain(motionEvent)
            subscription = InsertCommandsEventBus.getInstance()
                    .commandEventBus
                    .compose(VisualAnimationManager.waitForAnimationDoneAndNotifyClose(runClickAction.toString()))
                    .firstElement()
                    .subscribe(object : Consumer<InsertCommand> {
                        @Throws(Exception::class)
                        override fun accept(insertCommand: InsertCommand) {

                            InsertLogger.d(insertCommand.toString())

                            forwardTouch(replayEvent)
                            replayEvent.recycle()

                            // Clearing the field lets the next click start its own wait.
                            if (subscription != null) {
                                subscription = null
                            }

                        }
                    }, ErrorConsumer())
        } catch (ex: Exception) {
            InsertLogger.e(ex)
        }

        // This is always true here, so the touch is consumed now and replayed once the animation
        // is done.
        return inserts
    }

    override fun onTouchEvent(motionEvent: MotionEvent?): Boolean {

        val target = delegate

        // Only a release inside the view is treated as a click
        if (motionEvent != null) {
            if (motionEvent.action == MotionEvent.ACTION_UP) {

                // We must check if the click occurred inside the view's hotspot
                // If the click was outside it is forwarded to the delegate.
                val outRect = Rect()
                // The rectangle is moved from window to screen coordinates so it can be
                // compared with rawX/rawY.
                view.getGlobalVisibleRect(outRect)
                val rootLocation = IntArray(2)
                view.rootView.getLocationOnScreen(rootLocation)
                outRect.offset(rootLocation[0], rootLocation[1])

                if (outRect.contains(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())) {
                    return if (view is ScrollView || view is AbsListView) { // we don't want to handle scroll events
                        if (target != null) {
                            target.onTouchEvent(motionEvent)
                        } else {
                            view.performClick()
                        }
                    } else if (view is DrawerLayout) { // we don't want to handle drawer swipes!
                        if (target != null) {
                            target.onTouchEvent(motionEvent)
                        } else {
                            view.performClick()
                        }
                    } else {
                        handleClick(motionEvent)
                    }
                }
            } else {
                return target?.onTouchEvent(motionEvent) ?: false
            }
        }

        // Reached for a null event or a release outside the view. Without a delegate the touch is
        // not consumed.
        return target?.onTouchEvent(motionEvent) ?: false
    }
}
