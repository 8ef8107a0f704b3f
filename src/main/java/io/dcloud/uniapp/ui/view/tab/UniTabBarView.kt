/*
 * Builds one cell per list entry and lays the cells out in a row with equal weights; each cell
 * stacks an icon over a label, with a badge and a red dot over the icon's top right. init rebuilds
 * the cells from the options and then applies setStyle. setItem, setStyle and select change stored
 * values and call refresh, which restyles every cell for the selected index. Badge and dot are set
 * directly on their views, and showing one hides the other. Taps report through onItemClick, and
 * icons load through iconLoader.
 */
package io.dcloud.uniapp.ui.view.tab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.view.GenericDraweeView
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * The built-in tab bar: a row of items (icon over text, with a badge or a red dot at the icon's
 * top right) under a top border line, styled by the tabBar options: color, selectedColor,
 * backgroundColor, borderStyle ("black", "white" or a color), fontSize, iconWidth, spacing and
 * list (text, iconPath, selectedIconPath, pagePath, visible).
 */
class UniTabBarView(context: Context) : LinearLayout(context) {
    /** Loads an icon path into an image view. */
    var iconLoader: ((ImageView, String?) -> Unit)? = null
    /** Called with the index, text and pagePath of a tapped item. */
    var onItemClick: ((index: Int, text: String?, pagePath: String?) -> Unit)? = null

    /**
     * In list order, so an item's index is its position both here and among the child views.
     */
    private val items = mutableListOf<Item>()
    private var color = Color.parseColor("#7A7E83")
    private var selectedColor = Color.parseColor("#007AFF")
    /**
     * Font size, icon width and spacing are kept in pixels; only init reads new values for them,
     * setStyle does not.
     */
    private var fontSize = UniUtil.value2px(10)
    private var iconWidth = UniUtil.value2px(24)
    private var spacing = UniUtil.value2px(3)
    /**
     * Not range-checked: an index with no item leaves every item unselected.
     */
    private var selected = 0
    /**
     * Black at 0x54 alpha; borderStyle "white" keeps the same alpha over white.
     */
    private val borderPaint = Paint().apply { color = 0x54000000 }

    init {
        orientation = HORIZONTAL
        setBackgroundColor(Color.parseColor("#F7F7FA"))
        setWillNotDraw(false)
    }

    fun init(style: Map<String, Any?>) {
        // Read before the cells are built, because each cell takes its icon size and badge offset
        // from iconWidth when it is created.
        fontSize = UniUtil.value2px(style["fontSize"], fontSize)
        iconWidth = UniUtil.value2px(style["iconWidth"], iconWidth)
        spacing = UniUtil.value2px(style["spacing"], spacing)
        // Cells and the items list are cleared together, so indices stay aligned with child
        // positions.
        removeAllViews()
        items.clear()
        (style["list"] as? List<*>)?.forEachIndexed { index, options ->
            val item = Item(index)
            (options as? Map<*, *>)?.let { item.update(it) }
            items.add(item)
            // A width of 0 with weight 1 gives every cell an equal share of the row; a cell set to
            // GONE takes no share.
            addView(item.cell, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        // Applied after the cells exist, so the refresh at its end paints them.
        setStyle(style)
    }

    fun setStyle(style: Map<String, Any?>) {
        color = ResourceUtils.getColor(UniUtil.getString(style["color"]), color)
        selectedColor = ResourceUtils.getColor(UniUtil.getString(style["selectedColor"]), selectedColor)
        // The background changes only when backgroundColor is given.
        UniUtil.getString(style["backgroundColor"])?.let { setBackgroundColor(ResourceUtils.getColor(it, Color.TRANSPARENT)) }
        when (val border = UniUtil.getString(style["borderStyle"])) {
            // With no borderStyle the border keeps its current color.
            null -> {}
            "black" -> borderPaint.color = 0x54000000
            "white" -> borderPaint.color = 0x54FFFFFF
            else -> borderPaint.color = ResourceUtils.getColor(border, borderPaint.color)
        }
        refresh()
    }

    fun setItem(options: Map<String, Any?>) {
        // -1 is the fallback index and matches no item, but refresh still runs.
        items.getOrNull(UniUtil.getInt(options["index"], -1))?.update(options)
        refresh()
    }

    /** Shows the badge text of the item at options.index, or removes it. */
    fun setBadge(options: Map<String, Any?>, show: Boolean) {
        items.getOrNull(UniUtil.getInt(options["index"], -1))?.let {
            // The text is written on hide too; no refresh follows, since badge and dot do not
            // depend on the selection.
            it.badge.text = UniUtil.getString(options["text"]) ?: ""
            it.badge.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                // Badge and red dot share the corner, so showing one hides the other; hiding one
                // leaves the other as it is.
                it.dot.visibility = View.GONE
            }
        }
    }

    fun setRedDot(options: Map<String, Any?>, show: Boolean) {
        items.getOrNull(UniUtil.getInt(options["index"], -1))?.let {
            it.dot.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                it.badge.visibility = View.GONE
            }
        }
    }

    fun select(index: Int) {
        selected = index
        refresh()
    }

    private fun refresh() {
        items.forEach { it.refresh(it.index == selected) }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // Drawn after the children, so the 1 px top line stays above the cell content.
        canvas.drawRect(0f, 0f, width.toFloat(), 1f, borderPaint)
    }

    private inner class Item(val index: Int) {
        var text: String? = null
        var iconPath: String? = null
        var selectedIconPath: String? = null
        var pagePath: String? = null
        /**
         * Path last handed to iconLoader, so refresh loads again only when the path to show
         * changes.
         */
        private var shownIcon: String? = null
        val cell = FrameLayout(context)
        val icon = GenericDraweeView(context)
        val label = TextView(context)
        val badge = TextView(context)
        val dot = View(context)

        init {
            val column = LinearLayout(context)
            column.orientation = VERTICAL
            column.gravity = Gravity.CENTER
            // The icon size is fixed when the cell is built; a new iconWidth reaches the icons
            // only through init, which rebuilds the cells.
            column.addView(icon, LayoutParams(iconWidth.toInt(), iconWidth.toInt()))
            column.addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
            cell.addView(column, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Pixels for one unit of the value2px scale; badge and dot sizes are multiples of it.
            val unit = UniUtil.value2px(1)
            badge.setTextColor(Color.WHITE)
            badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit * 10)
            badge.gravity = Gravity.CENTER
            badge.minWidth = (unit * 16).toInt()
            badge.setPadding((unit * 4).toInt(), 0, (unit * 4).toInt(), 0)
            badge.background = GradientDrawable().apply {
                setColor(Color.RED)
                cornerRadius = unit * 8
            }
            badge.visibility = View.GONE
            cell.addView(badge, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (unit * 16).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                // FrameLayout adds leftMargin to the centred position, so the badge's centre sits
                // one icon width right of the cell's centre: with a 24 px icon, 12 px past the
                // icon's right edge.
                leftMargin = iconWidth.toInt()
                topMargin = (unit * 2).toInt()
            })
            dot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.RED)
            }
            dot.visibility = View.GONE
            cell.addView(dot, FrameLayout.LayoutParams((unit * 8).toInt(), (unit * 8).toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                leftMargin = iconWidth.toInt()
                topMargin = (unit * 4).toInt()
            })
            // text and pagePath are read at tap time, so later setItem changes are reported.
            cell.setOnClickListener { onItemClick?.invoke(index, text, pagePath) }
        }

        fun update(options: Map<*, *>) {
            // Only keys that are present change a field, so setItem with just index and text
            // leaves the icons alone.
            if (options.containsKey("text")) text = UniUtil.getString(options["text"])
            if (options.containsKey("iconPath")) iconPath = UniUtil.getString(options["iconPath"])
            if (options.containsKey("selectedIconPath")) selectedIconPath = UniUtil.getString(options["selectedIconPath"])
            if (options.containsKey("pagePath")) pagePath = UniUtil.getString(options["pagePath"])
            if (options.containsKey("visible")) {
                cell.visibility = if (UniUtil.getBoolean(options["visible"], true)) View.VISIBLE else View.GONE
            }
        }

        fun refresh(isSelected: Boolean) {
            label.text = text
            // An empty label is hidden, so the icon alone centres in the cell.
            label.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            label.setTextColor(if (isSelected) selectedColor else color)
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize)
            (label.layoutParams as LayoutParams).topMargin = if (iconPath.isNullOrEmpty()) 0 else spacing.toInt()
            // An empty selectedIconPath falls back to iconPath.
            val path = if (isSelected && !selectedIconPath.isNullOrEmpty()) selectedIconPath else iconPath
            icon.visibility = if (path.isNullOrEmpty()) View.GONE else View.VISIBLE
            // Skips reloading the same image on every refresh; a change to null is still passed to
            // iconLoader.
            if (path != shownIcon) {
                shownIcon = path
                iconLoader?.invoke(icon, path)
            }
        }
    }
}
