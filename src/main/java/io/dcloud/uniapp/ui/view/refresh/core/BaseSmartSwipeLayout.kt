/*
 * The content view fills the layout, and the header is laid out just above the top edge. Both move
 * down by one shared offset, applied as translationY, so pulling never triggers a relayout. During
 * a touch nested scroll, movement the content cannot use at its top grows the offset. Upward drags
 * then shrink the offset again before the content scrolls. When the nested scroll stops, the
 * layout either refreshes or aborts. autoRefresh and finishRefresh animate the same offset, and
 * each phase is reported through the header's callbacks.
 */
package io.dcloud.uniapp.ui.view.refresh.core

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import androidx.core.view.NestedScrollingParent3
import androidx.core.view.NestedScrollingParentHelper
import androidx.core.view.ViewCompat
import io.dcloud.uniapp.ui.component.IParentNestedScrollListener
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import kotlin.jvm.functions.Function2
import kotlin.math.max
import kotlin.math.min

/**
 * Pull-to-refresh container around one scrolling content view. The content's nested scroll drives
 * the pull: pulled past the threshold and released, it refreshes until [finishRefresh]. Nested
 * scrolls whose target turned on customNestedScroll go to [nestedScrollListener].
 */
open class BaseSmartSwipeLayout(context: Context, val nestedScrollListener: IParentNestedScrollListener?) :
    ViewGroup(context), NestedScrollingParent3 {
    protected var contentView: View? = null
    private var header: BaseSmartRefreshHeader? = null
    private val parentHelper = NestedScrollingParentHelper(this)
    private var enableRefresh = false
    /**
     * A release at or past this offset (px) starts a refresh, and the layout then rests at this
     * offset while refreshing.
     */
    private var threshold = UniUtil.value2px(45)
    /**
     * Upper bound on the pull offset; zero or below, including the default -1, means no bound.
     */
    private var maxDragDistance = -1f
    private var refresherBackground = Color.TRANSPARENT
    /**
     * The current downward shift in px. It changes only through setOffset, so it always matches
     * what the views show.
     */
    private var offset = 0f
    /**
     * Set by the first touch pull and cleared when that touch's nested scroll stops. Only a pull
     * decides refresh or abort, and only while pulling are upward drags taken back.
     */
    private var pulling = false
    /**
     * Records whether the listener accepted the current nested scroll. Pre-scroll and stop calls
     * are forwarded to it only when it did.
     */
    private var customNested = false
    private var animator: ValueAnimator? = null

    /**
     * Set by a release past the threshold or by autoRefresh, and cleared by finishRefresh. While
     * set, onNestedScroll starts no new pull.
     */
    var isRefreshing = false
        private set

    fun setContent(view: View) {
        contentView?.let { removeView(it) }
        contentView = view
        // Index 0 keeps the content below the header in drawing order.
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Returns false only when this header is already attached here. Otherwise any previous header
     * is detached first, and the new one is taken out of whatever parent held it.
     */
    fun attachRefreshHeader(refreshHeader: BaseSmartRefreshHeader): Boolean {
        if (header === refreshHeader && refreshHeader.isAttach()) {
            return false
        }
        header?.let { detachRefreshHeader(it) }
        (refreshHeader.parent as? ViewGroup)?.removeView(refreshHeader)
        header = refreshHeader
        refreshHeader.swipeLayout = this
        refreshHeader.setBackgroundColor(refresherBackground)
        addView(refreshHeader, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        return true
    }

    fun detachRefreshHeader(refreshHeader: BaseSmartRefreshHeader?) {
        // A header that is not the current one is ignored, so a stale call cannot remove a newer
        // header.
        if (refreshHeader == null || refreshHeader !== header) {
            return
        }
        refreshHeader.swipeLayout = null
        removeView(refreshHeader)
        header = null
    }

    fun setEnableRefresh(enable: Boolean) {
        enableRefresh = enable
    }

    fun setRefresherThreshold(value: Float) {
        threshold = value
    }

    fun setRefresherMaxDragDistance(value: Float) {
        maxDragDistance = value
    }

    fun setRefresherBackground(background: String) {
        // An unparsable string falls back to transparent.
        refresherBackground = ResourceUtils.getColor(background, Color.TRANSPARENT)
        header?.setBackgroundColor(refresherBackground)
    }

    /** Shows the header in its refreshing state without a pull. */
    fun autoRefresh() {
        // No onRefresh is called here, so no refresherrefresh event is sent for an automatic
        // refresh.
        if (header == null || isRefreshing) {
            return
        }
        isRefreshing = true
        animateOffset(threshold, null)
    }

    fun finishRefresh() {
        if (!isRefreshing) {
            return
        }
        isRefreshing = false
        // onRestore runs when the animation ends. A cancel also ends an Android animator, so the
        // restore event still fires if a new touch cuts the animation short.
        animateOffset(0f) { header?.onRestore() }
    }

    private fun animateOffset(target: Float, end: (() -> Unit)?) {
        // Cancelling first keeps two animators from writing the offset at once. Starting from the
        // current offset continues smoothly from wherever a pull or an earlier animation stopped.
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, target).apply {
            duration = 250
            addUpdateListener { setOffset(it.animatedValue as Float) }
            if (end != null) {
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        end()
                    }
                })
            }
            start()
        }
    }

    private fun setOffset(value: Float) {
        offset = value
        contentView?.translationY = value
        header?.translationY = value
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        contentView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        header?.let {
            // The header gets the full width but its own fixed height, not the layout's height.
            it.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(it.getHeaderHeight(), MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        contentView?.layout(0, 0, r - l, b - t)
        // The header spans from minus its height up to 0. At an offset equal to its height it is
        // fully in view.
        header?.let { it.layout(0, -it.measuredHeight, r - l, 0) }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The header waits above the top edge.
        canvas.clipRect(0, 0, width, height)
        super.dispatchDraw(canvas)
    }

    override fun onStartNestedScroll(child: View, target: View, axes: Int, type: Int): Boolean {
        // The listener is asked on every start (it takes type before axes), and its answer is
        // kept. The scroll is accepted if either the listener or refresh wants it.
        customNested = nestedScrollListener?.onStartNestedScroll(child, target, type, axes) ?: false
        val refresh = enableRefresh && header != null && (axes and ViewCompat.SCROLL_AXIS_VERTICAL) != 0
        return customNested || refresh
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int, type: Int) {
        parentHelper.onNestedScrollAccepted(child, target, axes, type)
        // A new touch scroll stops any running offset animation, so the finger takes over from the
        // current offset.
        if (type == ViewCompat.TYPE_TOUCH) {
            animator?.cancel()
        }
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray, type: Int) {
        // Upward movement closes the gap first. For example, with offset 30 and dy 50, 30 is used,
        // the offset becomes 0, and the content scrolls the remaining 20. The listener is not
        // consulted in this case.
        if (dy > 0 && offset > 0 && pulling) {
            val used = min(offset, dy.toFloat())
            setOffset(offset - used)
            consumed[1] = used.toInt()
            header?.onPulling(offset)
            return
        }
        if (customNested) {
            // The listener's callback writes the consumed x and y directly into the array.
            nestedScrollListener?.onNestedPreScroll(target, dx, dy, type, object : Function2<Int, Int, Unit> {
                override fun invoke(p1: Int, p2: Int) {
                    consumed[0] = p1
                    consumed[1] = p2
                }
            })
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int, consumed: IntArray) {
        // A negative dyUnconsumed is movement past the top that the content could not use, and
        // only touch counts, so flings never pull. Half of it goes into the offset. For example,
        // offset 40 and dyUnconsumed -20 give 50, or 45 if maxDragDistance is 45. All of it is
        // reported as consumed, even when capped.
        if (dyUnconsumed < 0 && type == ViewCompat.TYPE_TOUCH && enableRefresh && header != null && !isRefreshing) {
            pulling = true
            var next = offset - dyUnconsumed / 2f
            if (maxDragDistance > 0) {
                next = min(next, maxDragDistance)
            }
            consumed[1] += dyUnconsumed
            setOffset(max(0f, next))
            header?.onPulling(offset)
        }
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, type: Int) {
        // The consumed array of this older overload is discarded.
        onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, IntArray(2))
    }

    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // Pre-scrolls from this older overload are treated as touch.
        onNestedPreScroll(target, dx, dy, consumed, ViewCompat.TYPE_TOUCH)
    }

    override fun onStopNestedScroll(target: View, type: Int) {
        parentHelper.onStopNestedScroll(target, type)
        if (customNested) {
            nestedScrollListener?.onStopNestedScroll(target, type)
        }
        // Fling stops, and touch stops without a pull, end here after the listener has been told.
        if (type != ViewCompat.TYPE_TOUCH || !pulling) {
            return
        }
        pulling = false
        val released = offset
        // With threshold 100: a release at 130 refreshes, sends onRefresh(130) and settles at 100.
        // A release at 60 sends onAbort(60) and returns to 0. A release at 0 does nothing.
        if (released >= threshold) {
            isRefreshing = true
            header?.onRefresh(released)
            animateOffset(threshold, null)
        } else if (released > 0) {
            header?.onAbort(released)
            animateOffset(0f, null)
        }
    }

    override fun getNestedScrollAxes(): Int = parentHelper.nestedScrollAxes
}
