/*
 * Shows its children as pages along one axis and moves between them by scrolling this view, not
 * the children: page i sits at i times the page size, so a scroll of current times pageSize shows
 * page current. onInterceptTouchEvent and onTouchEvent share the down point, the drag flag and the
 * velocity tracker. A drag scrolls through dragBy, and a release hands the chosen page to settle,
 * which animates the scroll and fires change and animationfinish. onScrollChanged reports the
 * offset from the current page during drags and settles, and draw paints the two edge glows over
 * the pages.
 */
package io.dcloud.uniapp.ui.view.swiper2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * The swiper's pager: every child fills the whole view and the children follow one another along
 * the axis (horizontal, or vertical). A drag moves the pages; on release they settle on the page
 * the fling or the drag distance points to. The edges glow when dragged past the first or last page.
 */
class UniSwiperView(context: Context) : ViewGroup(context) {
    var changeListener: Swiper2ChangeListener? = null
    var transitionListener: Swiper2TransitionListener? = null

    /** Settle animation length in ms. */
    var duration = 500

    /**
     * Changing the axis cancels any settle, since its scroll values belong to the old axis; the
     * next layout places the children along the new axis and snaps to current.
     */
    var vertical = false
        set(value) {
            if (field != value) {
                field = value
                stopSettle()
                requestLayout()
            }
        }

    /** Index of the current page. */
    var current = 0
        private set

    /**
     * Distance in pixels, scaled for screen density, that a finger must move along the axis before
     * a drag starts.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * In pixels per second, the unit that computeCurrentVelocity(1000) gives on release.
     */
    private val minFlingVelocity = ViewConfiguration.get(context).scaledMinimumFlingVelocity
    private var velocityTracker: VelocityTracker? = null
    private var downX = 0f
    private var downY = 0f
    /**
     * Axis coordinate of the last handled event; each move scrolls by the difference from it.
     */
    private var lastPos = 0f
    private var dragging = false
    /**
     * Pull past an edge, summed as a fraction of the page size and fed to the edge glow; reset
     * when the scroll is back in range and on release.
     */
    private var overscroll = 0f
    private val startEdge = GlowingEdgeEffect(context)
    private val endEdge = GlowingEdgeEffect(context)

    /** The running settle animation. */
    private var settleAnimator: ValueAnimator? = null

    init {
        // A ViewGroup skips its own draw by default, and draw must run here to paint the edge
        // glows.
        setWillNotDraw(false)
    }

    private val pageSize: Int
        get() = if (vertical) height else width

    private val scrollPos: Int
        get() = if (vertical) scrollY else scrollX

    /**
     * Scroll offset that shows the last page, and 0 with no children: with 4 pages 1000 px wide it
     * is 3000.
     */
    private val maxScroll: Int
        get() = max(childCount - 1, 0) * pageSize

    private fun scrollToPos(pos: Int) {
        if (vertical) scrollTo(0, pos) else scrollTo(pos, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        setMeasuredDimension(width, height)
        for (i in 0 until childCount) {
            // Every child is measured exactly to this view's size, so each page fills it.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val w = r - l
        val h = b - t
        for (i in 0 until childCount) {
            val x = if (vertical) 0 else i * w
            val y = if (vertical) i * h else 0
            getChildAt(i).layout(x, y, x + w, y + h)
        }
        // Without pages yet, a current set early is kept for them.
        if (childCount > 0 && !dragging && settleAnimator == null) {
            // The guard keeps a relayout in the middle of a drag or settle from snapping the pages
            // away from the finger or the animation.
            current = current.coerceIn(0, childCount - 1)
            scrollToPos(current * pageSize)
        }
    }

    /** Moves to a page; animated when laid out and asked to, with change and animationfinish. */
    fun setCurrentItem(index: Int, animated: Boolean, source: String) {
        // A page size of 0 means there has been no layout yet, so a scroll target would be 0; the
        // jump path waits for layout instead.
        if (animated && childCount > 0 && pageSize > 0) {
            settle(index, source)
            return
        }
        // The next layout clamps it to the pages there are and moves there.
        stopSettle()
        // This path fires no change or animationfinish callback.
        current = index
        requestLayout()
    }

    private fun settle(page: Int, source: String) {
        // Out-of-range pages clamp to the ends: -1 gives 0, and 7 with 3 pages gives 2.
        val target = page.coerceIn(0, max(childCount - 1, 0))
        stopSettle()
        // change fires only when the page differs, but the animation still runs, for example to
        // bring a short drag back to the same page.
        if (target != current) {
            current = target
            changeListener?.onChange(target, source)
        }
        // Starts from the current scroll, not from a page start, so a release or an interrupted
        // settle continues from where the pages are.
        val animator = ValueAnimator.ofInt(scrollPos, target * pageSize)
        animator.duration = duration.toLong()
        animator.interpolator = DecelerateInterpolator()
        animator.addUpdateListener { scrollToPos(it.animatedValue as Int) }
        animator.addListener(object : AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after onAnimationCancel; this flag keeps a
            // cancelled animation from clearing settleAnimator or reporting animationfinish.
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            override fun onAnimationEnd(animation: Animator) {
                if (!cancelled) {
                    settleAnimator = null
                    transitionListener?.onAnimFinish(current, source)
                }
            }
        })
        // Set before start, because the first update can come during start and onScrollChanged
        // must already see a running settle.
        settleAnimator = animator
        animator.start()
    }

    private fun stopSettle() {
        settleAnimator?.cancel()
        settleAnimator = null
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Only moves report a transition, not the snap that follows a new size.
        if (dragging || settleAnimator != null) {
            if (vertical) {
                // current already holds the target during a settle. With 1000 px pages, settling
                // from scroll 1300 to page 2 reports -700, rising to 0.
                transitionListener?.onTransition(0f, (t - current * height).toFloat())
            } else {
                transitionListener?.onTransition((l - current * width).toFloat(), 0f)
            }
        }
    }

    private fun axis(ev: MotionEvent): Float = if (vertical) ev.y else ev.x

    /**
     * A drag starts only when the move along the axis passes the slop and is larger than the
     * cross-axis move: horizontally with a slop of 16, dx 20 and dy 5 start one, but dx 20 and dy
     * 25 do not. Once it starts, the parent may no longer intercept the gesture.
     */
    private fun startDrag(ev: MotionEvent): Boolean {
        val main = abs(if (vertical) ev.y - downY else ev.x - downX)
        val cross = abs(if (vertical) ev.x - downX else ev.y - downY)
        if (main > touchSlop && main > cross) {
            dragging = true
            lastPos = axis(ev)
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return dragging
    }

    /**
     * Returning true takes the gesture from the children; a child keeps it until a drag starts
     * here.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastPos = axis(ev)
                dragging = false
                // A touch during the settle animation catches the pages where they are.
                if (settleAnimator != null) {
                    stopSettle()
                    // Counted as a drag at once, so the pages follow the finger with no slop to
                    // pass and the release settles them.
                    dragging = true
                }
            }
            MotionEvent.ACTION_MOVE -> if (!dragging) startDrag(ev)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = false
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // With no pages the gesture is declined.
        if (childCount == 0) {
            return false
        }
        // One tracker per gesture: obtained on the first event here, recycled on up or cancel.
        val tracker = velocityTracker ?: VelocityTracker.obtain().also { velocityTracker = it }
        tracker.addMovement(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastPos = axis(ev)
                if (settleAnimator != null) {
                    stopSettle()
                    dragging = true
                }
            }
            // This path is reached without interception when no child took the down event, so
            // startDrag is checked here as well.
            MotionEvent.ACTION_MOVE -> if (dragging || startDrag(ev)) {
                val pos = axis(ev)
                // A finger moving toward the start lowers the axis coordinate and raises the
                // scroll: moving from 500 to 470 scrolls by +30.
                dragBy((lastPos - pos).roundToInt())
                lastPos = pos
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    // Pixels per second; negative when the finger moves toward the start.
                    tracker.computeCurrentVelocity(1000)
                    val velocity = if (vertical) tracker.yVelocity else tracker.xVelocity
                    // At least 1, so the division below holds before layout.
                    val size = max(pageSize, 1)
                    val offset = scrollPos - current * size
                    // A fling counts only toward the side the pages were already dragged: on page
                    // 1 of 1000 px pages, scroll 1200 with velocity -1500 above the minimum gives
                    // page 2. Without a fling the nearest page wins, so scroll 1600 gives 1.6,
                    // rounded to page 2. A cancel goes back to current, and settle clamps the
                    // result.
                    val page = when {
                        ev.actionMasked == MotionEvent.ACTION_CANCEL -> current
                        abs(velocity) > minFlingVelocity && velocity < 0 && offset > 0 -> current + 1
                        abs(velocity) > minFlingVelocity && velocity > 0 && offset < 0 -> current - 1
                        else -> (scrollPos.toFloat() / size).roundToInt()
                    }
                    dragging = false
                    startEdge.onRelease()
                    endEdge.onRelease()
                    overscroll = 0f
                    settle(page, "touch")
                }
                tracker.recycle()
                velocityTracker = null
            }
        }
        return true
    }

    private fun dragBy(delta: Int) {
        val target = scrollPos + delta
        val size = max(pageSize, 1).toFloat()
        if (target < 0 || target > maxScroll) {
            // Each pixel past an edge adds 1/pageSize to the pull: 50 px on 1000 px pages adds
            // 0.05.
            overscroll += abs(delta) / size
            (if (target < 0) startEdge else endEdge).onPull(overscroll, 0.5f)
            postInvalidateOnAnimation()
        } else {
            overscroll = 0f
        }
        // The scroll itself stays in range; only the glow shows the overscroll.
        scrollToPos(target.coerceIn(0, maxScroll))
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        var invalidate = false
        val w = width
        val h = height
        // Far end of the last page in content coordinates, where the end glow is placed.
        val end = max(childCount, 1) * pageSize
        if (!startEdge.isFinished) {
            val count = canvas.save()
            if (vertical) {
                startEdge.setSize(w, h)
            } else {
                // Translating by the height and then rotating by 270 turns the canvas's top edge
                // onto the view's left edge, which is why width and height swap in setSize.
                canvas.translate(0f, h.toFloat())
                canvas.rotate(270f)
                startEdge.setSize(h, w)
            }
            invalidate = startEdge.draw(canvas)
            canvas.restoreToCount(count)
        }
        if (!endEdge.isFinished) {
            val count = canvas.save()
            if (vertical) {
                canvas.translate(w.toFloat(), end.toFloat())
                canvas.rotate(180f)
                endEdge.setSize(w, h)
            } else {
                canvas.translate(end.toFloat(), 0f)
                canvas.rotate(90f)
                endEdge.setSize(h, w)
            }
            // While either glow still reports it is animating, another frame is requested.
            invalidate = endEdge.draw(canvas) || invalidate
            canvas.restoreToCount(count)
        }
        if (invalidate) {
            postInvalidateOnAnimation()
        }
    }
}
