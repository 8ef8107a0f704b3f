/*
 * Base behaviour shared by every component: the host view is built once through
 * initComponentHostView, and onHostViewCreated then hooks gestures and hands the view to the
 * DomNode. bindData replays the node's stored state in a fixed order: styles first, then attrs,
 * then events, then the last frame. Each attr goes to setAttrProperty, and the holder's property
 * invoker gets it only when that returns false. Box styles all paint into one BorderDrawable that
 * is installed as the view's background. The mEvents set decides whether a GestureDispatcher is
 * attached, and mChildren keeps the component order that container subclasses use to place child
 * views.
 */
package io.dcloud.uniapp.ui.component

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import io.dcloud.uniapp.appframe.PageProxy
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.runtime.Event
import io.dcloud.uniapp.ui.IComponentHolder
import io.dcloud.uniapp.ui.animation.UniTransformAnimation
import io.dcloud.uniapp.ui.gesture.GestureDispatcher
import io.dcloud.uniapp.ui.view.IOverflow
import io.dcloud.uniapp.ui.view.border.BorderDrawable
import io.dcloud.uniapp.ui.view.shadow.UniBoxShadowData
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil
import io.dcloud.uniapp.util.ViewUtils

/**
 * Base of every component: creates the host view once, applies the stored attrs, styles, events
 * and frame, draws the box (background, borders, radii, shadow, opacity, overflow) and hooks only
 * the events that the node listens to.
 */
abstract class BasicComponent<T : View>(val proxy: PageProxy, componentData: IComponentData) : IComponent {
    private val mComponentData = componentData
    /**
     * Null before createComponentHostView and after deleteHostView or destroy; most setters return
     * early while it is null, and the stored state is applied later by bindData.
     */
    private var mHostView: T? = null
    /**
     * Set by bindHolder; while it is null, any attr that setAttrProperty does not handle is
     * dropped.
     */
    private var mHolder: IComponentHolder? = null
    /**
     * Written by the parent's addChildComponent and cleared by removeChildComponent and destroy;
     * it is internal so that another BasicComponent instance can set it.
     */
    internal var mParent: IComponent? = null
    /**
     * Component order of the children; BasicContainerComponent counts the entries before a child
     * to find the child's view index.
     */
    protected val mChildren = mutableListOf<IComponent>()
    private var mDestroyed = false
    private var mPreRemove = false
    private var mRenderFinish = false

    /** Event types the node listens to. */
    protected val mEvents = mutableSetOf<String>()
    /**
     * Non-null exactly while a dispatcher is attached to the current host view; updateGesture
     * relies on this to attach one at most once.
     */
    private var mGesture: GestureDispatcher? = null

    /** Last frame in px relative to the parent view; null until the first layout. */
    private var mFrame: IntArray? = null

    /** Builds the host view; called once by [createComponentHostView]. */
    protected abstract fun initComponentHostView(context: Context): T

    override fun getId(): String = mComponentData.id

    override fun isDestroyed(): Boolean = mDestroyed

    override fun isPreRemove(): Boolean = mPreRemove

    override fun setPreRemove(preRemove: Boolean) {
        mPreRemove = preRemove
    }

    override fun onRenderStart() {}

    override fun onRenderFinish() {}

    override fun getComponentData(): IComponentData = mComponentData

    override fun hasHostView(): Boolean = mHostView != null

    override fun getHostView(): T? = mHostView

    /**
     * Idempotent: a second call keeps the existing view, and a new view is built only after
     * deleteHostView has cleared it.
     */
    override fun createComponentHostView() {
        if (mHostView != null) {
            return
        }
        val view = initComponentHostView(proxy.getContext())
        mHostView = view
        onHostViewCreated(view)
    }

    /** Hooks the listened events and lets the node see its view. */
    protected open fun onHostViewCreated(view: T) {
        // Clearing the dispatcher makes updateGesture attach a fresh one to this view instead of
        // keeping one that belongs to a previous view.
        mGesture = null
        updateGesture()
        (mComponentData.node as? DomNode)?.onComponentViewCreated(view)
    }

    /**
     * Only unhooks touches and forgets the view; the view stays in its parent so that another
     * component can adopt it.
     */
    override fun deleteHostView() {
        mHostView?.setOnTouchListener(null)
        mHostView = null
        mGesture = null
    }

    @Suppress("UNCHECKED_CAST")
    override fun replaceHostView(view: View?) {
        mHostView = view as T?
        mHostView?.let {
            // Drop the previous owner's gesture hook.
            it.setOnTouchListener(null)
            onHostViewCreated(it)
        }
    }

    /**
     * Removing first turns a re-add into a move instead of a duplicate; a missing or null anchor
     * appends. Example: with [a, b, c], adding d before b gives [a, d, b, c]; re-adding c before a
     * then gives [c, a, d, b].
     */
    override fun addChildComponent(child: IComponent, anchor: IComponent?) {
        mChildren.remove(child)
        val index = if (anchor != null) mChildren.indexOf(anchor) else -1
        if (index >= 0) {
            mChildren.add(index, child)
        } else {
            mChildren.add(child)
        }
        (child as? BasicComponent<*>)?.mParent = this
    }

    /**
     * Also takes the child's view out of whichever ViewGroup currently holds it.
     */
    override fun removeChildComponent(child: IComponent) {
        mChildren.remove(child)
        (child as? BasicComponent<*>)?.mParent = null
        child.hostView?.let { (it.parent as? ViewGroup)?.removeView(it) }
    }

    override fun getChildCount(): Int = mChildren.size

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    override fun getChildAt(index: Int): IComponent? = mChildren.getOrNull(index)

    override fun getParent(): IComponent? = mParent

    /**
     * Snapshots are iterated, so a setter that changes the node's maps or event set meanwhile does
     * not disturb the loop.
     */
    override fun bindData() {
        updateComponentStyles(LinkedHashMap(mComponentData.getStylesMap()))
        updateComponentAttrs(LinkedHashMap(mComponentData.getAttrsMap()))
        mComponentData.getEvents().toList().forEach { addEvent(it) }
        // A frame that arrived before the view existed is stored in mFrame and applied here.
        mFrame?.let { applyFrame(it) }
    }

    override fun isRenderFinish(): Boolean = mRenderFinish

    /**
     * Returns the same flag as isRenderFinish.
     */
    override fun getRenderFinish(): Boolean = mRenderFinish

    override fun setRenderFinish(renderFinish: Boolean) {
        mRenderFinish = renderFinish
    }

    override fun updateComponentAttrs(attrs: Map<String, Any?>) {
        for ((key, value) in attrs) {
            if (!setAttrProperty(key, value)) {
                // Fallback for keys that the subclass chain does not handle, such as
                // @UniComponentProp setters.
                mHolder?.getPropertyInvoker(key)?.invoke(this, value)
            }
        }
    }

    /**
     * The return value of setStyleProperty is ignored, so unknown style keys are dropped silently.
     */
    override fun updateComponentStyles(styles: Map<String, Any?>) {
        for ((key, value) in styles) {
            setStyleProperty(key, value)
        }
    }

    /** Handles one attribute; false lets the holder's @UniComponentProp setter try. */
    open fun setAttrProperty(key: String?, value: Any?): Boolean = false

    /** Handles one style key of the box; false when the key is not a box style. */
    open fun setStyleProperty(key: String?, value: Any?): Boolean {
        // No style is handled without a view; bindData replays the styles once one exists.
        val view = mHostView ?: return false
        when (key) {
            "backgroundColor" -> borderDrawable(view).color = ResourceUtils.getColor(UniUtil.getString(value), Color.TRANSPARENT)
            "backgroundImage" -> borderDrawable(view).setImageConfig(UniUtil.getString(value))
            "borderWidth", "borderLeftWidth", "borderTopWidth", "borderRightWidth", "borderBottomWidth" -> {
                // The node has parsed the width (keywords, shorthand) into its flex border.
                val drawable = borderDrawable(view)
                // Whichever width key changed, all four edges are reread from the node. Example:
                // after "borderLeftWidth: 2", the left edge becomes 2 and the other edges take
                // their current node values, which is 0 when they are unset.
                for (edge in EDGES) {
                    drawable.setBorderWidth(edge, mComponentData.getBorder(edge))
                }
            }
            "borderStyle" -> borderDrawable(view).setBorderStyle(FlexNodeStyle.Edge.EDGE_ALL, UniUtil.getString(value) ?: "solid")
            "borderLeftStyle", "borderTopStyle", "borderRightStyle", "borderBottomStyle" ->
                borderDrawable(view).setBorderStyle(edgeOf(key), UniUtil.getString(value) ?: "solid")
            "borderColor" -> borderDrawable(view).setBorderColor(FlexNodeStyle.Edge.EDGE_ALL, ResourceUtils.getColor(UniUtil.getString(value), Color.BLACK))
            "borderLeftColor", "borderTopColor", "borderRightColor", "borderBottomColor" ->
                borderDrawable(view).setBorderColor(edgeOf(key), ResourceUtils.getColor(UniUtil.getString(value), Color.BLACK))
            "borderRadius" -> setRadius(view, FlexStyleShorthand.CORNER.ALL, value)
            "borderTopLeftRadius" -> setRadius(view, FlexStyleShorthand.CORNER.BORDER_TOP_LEFT, value)
            "borderTopRightRadius" -> setRadius(view, FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT, value)
            "borderBottomRightRadius" -> setRadius(view, FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT, value)
            "borderBottomLeftRadius" -> setRadius(view, FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT, value)
            "boxShadow" -> {
                // The shadow is set on the view and the parent is invalidated as well.
                UniBoxShadowData.setShadow(view, UniBoxShadowData.parse(UniUtil.getString(value)))
                (view.parent as? View)?.invalidate()
            }
            "opacity" -> view.alpha = UniUtil.getFloat(value, 1f)
            "overflow" -> (view as? IOverflow)?.let {
                // A null value falls back to "hidden".
                it.overflow = UniUtil.getString(value) ?: "hidden"
                it.updateOverflow(it.overflow)
            }
            "display" -> view.visibility = if (UniUtil.getString(value) == "none") View.GONE else View.VISIBLE
            "transform" -> UniTransformAnimation.applyTransform(view, UniUtil.getString(value))
            else -> return false
        }
        // Every matched key reports true, even when the value could not be parsed and a fallback
        // was used.
        return true
    }

    private fun setRadius(view: T, corner: FlexStyleShorthand.CORNER, value: Any?) {
        // The radius is converted to px; invalidateOutline lets outline-based clipping follow the
        // new radius.
        borderDrawable(view).setBorderRadius(corner, UniUtil.value2px(value))
        view.invalidateOutline()
    }

    /** The view's BorderDrawable, installed as its background on first use. */
    protected fun borderDrawable(view: View): BorderDrawable {
        // Reusing an existing drawable lets background, border, radius and image styles accumulate
        // on one background.
        ViewUtils.getBorderDrawable(view)?.let { return it }
        val drawable = BorderDrawable()
        // The drawable paints nothing until a border width exists.
        drawable.setBorderWidth(FlexNodeStyle.Edge.EDGE_ALL, 0f)
        view.background = drawable
        return drawable
    }

    /**
     * The frame is stored even without a view, so bindData can apply it later.
     */
    override fun updateComponentLayout(left: Int, top: Int, width: Int, height: Int) {
        val frame = intArrayOf(left, top, width, height)
        mFrame = frame
        applyFrame(frame)
    }

    /** Puts the frame into the view's layout params; parents place children by them. */
    protected open fun applyFrame(frame: IntArray) {
        val view = mHostView ?: return
        // An existing MarginLayoutParams is reused; any other kind of params is replaced by a new
        // one sized to the frame.
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: ViewGroup.MarginLayoutParams(frame[2], frame[3])
        // Skips the assignment when the same params already hold the frame, avoiding a needless
        // layout request. Example: applying [10, 20, 100, 50] twice returns here the second time.
        if (view.layoutParams === lp && lp.leftMargin == frame[0] && lp.topMargin == frame[1] && lp.width == frame[2] && lp.height == frame[3]) {
            return
        }
        lp.leftMargin = frame[0]
        lp.topMargin = frame[1]
        lp.width = frame[2]
        lp.height = frame[3]
        view.layoutParams = lp
    }

    override fun updateExtra(extra: Any?) {}

    override fun addEvent(type: String) {
        // The set ignores duplicates, so gestures are recomputed only when membership actually
        // changes; removeEvent works the same way.
        if (mEvents.add(type)) {
            updateGesture()
        }
    }

    override fun removeEvent(type: String) {
        if (mEvents.remove(type)) {
            updateGesture()
        }
    }

    /**
     * Subclasses check this before building an event, so events nobody listens to cost nothing.
     */
    fun hasEvent(type: String): Boolean = mEvents.contains(type)

    /** Hooks the view for click and touch events while the node listens to any of them. */
    private fun updateGesture() {
        // Without a view nothing happens; onHostViewCreated runs this again once a view exists.
        val view = mHostView ?: return
        val listened = mEvents.any { it in GestureDispatcher.EVENTS }
        if (listened && mGesture == null) {
            mGesture = GestureDispatcher(this).also { it.attach(view) }
        } else if (!listened && mGesture != null) {
            // Removing the last listened gesture event also drops the touch listener from the
            // view.
            mGesture = null
            view.setOnTouchListener(null)
        }
    }

    override fun sendEvent(type: String, event: Event) {
        // Nothing is dispatched once the node is gone, because component data may return null for
        // it.
        mComponentData.node?.dispatchEvent(type, event)
    }

    /** [x, y] of the view in px relative to the page's render container. */
    fun getViewLocation(): IntArray {
        // Returns [0, 0] without a view. Example: a view at screen (100, 400) inside a container
        // at (0, 200) gives [100, 200].
        val location = IntArray(2)
        val view = mHostView ?: return location
        view.getLocationOnScreen(location)
        proxy.renderContainerView?.let {
            val origin = IntArray(2)
            it.getLocationOnScreen(origin)
            location[0] -= origin[0]
            location[1] -= origin[1]
        }
        return location
    }

    /**
     * Detaches the view from its parent and forgets the children without calling destroy on them.
     */
    override fun destroy() {
        mDestroyed = true
        mHostView?.let {
            it.setOnTouchListener(null)
            (it.parent as? ViewGroup)?.removeView(it)
        }
        mHostView = null
        mGesture = null
        mChildren.clear()
        mParent = null
        mEvents.clear()
    }

    override fun bindHolder(holder: IComponentHolder) {
        mHolder = holder
    }

    companion object {
        /**
         * The left, top, right, bottom order in which border widths are reread.
         */
        val EDGES = arrayOf(FlexNodeStyle.Edge.EDGE_LEFT, FlexNodeStyle.Edge.EDGE_TOP, FlexNodeStyle.Edge.EDGE_RIGHT, FlexNodeStyle.Edge.EDGE_BOTTOM)

        /** Edge named in a key such as "borderLeftColor". */
        fun edgeOf(key: String): FlexNodeStyle.Edge = when {
            // Matches by prefix, and every other key falls through to bottom; for example,
            // "borderBottomColor" maps to EDGE_BOTTOM.
            key.startsWith("borderLeft") -> FlexNodeStyle.Edge.EDGE_LEFT
            key.startsWith("borderTop") -> FlexNodeStyle.Edge.EDGE_TOP
            key.startsWith("borderRight") -> FlexNodeStyle.Edge.EDGE_RIGHT
            else -> FlexNodeStyle.Edge.EDGE_BOTTOM
        }
    }
}
