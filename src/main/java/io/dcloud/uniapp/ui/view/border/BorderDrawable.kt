/*
 * Paints a view's background fill or image and its borders (width, color, style, radius) onto a
 * Canvas, and supplies the outline and content-box geometry that match them. The width, radius and
 * border-color setters store per-edge and per-corner values, set mNeedUpdatePath and invalidate.
 * draw() scales the radii to fit the bounds through prepareBorderRadius, drawBorders applies the
 * box-shadow inset, and then either the rectangular or the rounded painter runs, depending on
 * whether any scaled radius is non-zero. The rounded painter uses cached clip, background, center
 * and outline paths, which updatePath rebuilds only after the flag is set. One Paint is shared by
 * every step, so each step sets its own style, color, stroke width, path effect and shader.
 */
package io.dcloud.uniapp.ui.view.border

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathDashPathEffect
import android.graphics.PixelFormat
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextUtils
import android.util.SparseIntArray
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexStyleShorthand
import io.dcloud.uniapp.ui.view.shadow.UniBoxShadowData
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.ViewUtils
import java.util.ArrayList
import java.util.Collections
import java.util.Locale
import kotlin.math.max
import kotlin.math.pow

/**
 * State is allocated lazily: the width, radius, color and style containers stay null until their
 * first setter call. Which of them are null changes what draw, getOutline and the geometry helpers
 * produce.
 */
class BorderDrawable : Drawable() {
    /**
     * Shared by every painting step. The stroke branches leave a path effect on it and the fill
     * branches set a shader, so draw() clears both before anything else.
     */
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Alpha from setAlpha, 0..255. It is passed to ViewUtils.multiplyColorAlpha together with
     * every color that gets painted.
     */
    private var mAlpha = 255
    /**
     * Set by bounds, width, radius and border-color changes. updatePath rebuilds the cached
     * rounded paths only while it is true, then clears it. Style changes leave it alone because a
     * style only picks the path effect at draw time.
     */
    private var mNeedUpdatePath = false

    /**
     * Border radii actually used for drawing; scaled down proportionally when the
     * radii of adjacent corners would overlap.
     */
    private var mOverlappingBorderRadius: FlexStyleShorthand? = null
    /**
     * Per-edge widths, created on the first setBorderWidth call. While this is null, drawBorders
     * returns before painting anything, including the background.
     */
    private var mBorderWidth: FlexStyleShorthand? = null
    /**
     * Declared per-corner radii. prepareBorderRadius copies or scales them into
     * mOverlappingBorderRadius, and drawing reads that copy.
     */
    private var mBorderRadius: FlexStyleShorthand? = null
    /**
     * Colors keyed by Edge ordinal. On creation it holds DEFAULT_BORDER_COLOR under EDGE_ALL.
     * Reads go through BorderUtil.fetchFromSparseArray.
     */
    private var mBorderColor: SparseIntArray? = null
    /**
     * Styles are stored as BorderStyle ordinals and read back by indexing sBorderStyle, so both
     * depend on the same enum order.
     */
    private var mBorderStyle: SparseIntArray? = null
    /**
     * Public, so assigning it directly skips the invalidateSelf that updateBoxShadowData performs.
     * Its normalTop and normalLeft decide how far drawBorders and prepareBorderPath inset the box.
     */
    var mBoxShadowData: UniBoxShadowData? = null
    /**
     * Holds the shader built by the last draw. setImageConfig clears it together with
     * shaderConfig, and getOpacity checks it.
     */
    private var mShader: Shader? = null
    /**
     * Non-blank background image config from setImageConfig, or null. createShader turns it into a
     * shader on every draw.
     */
    private var shaderConfig: String? = null


    /**
     * Radii are re-scaled against the current bounds on every draw, before drawBorders chooses a
     * painter, because that choice reads the scaled values.
     */
    override fun draw(canvas: Canvas) {
        mPaint.pathEffect = null
        mPaint.shader = null

        prepareBorderRadius(RectF(bounds))
        drawBorders(canvas)
    }

    /**
     * Marks the rounded paths stale and records the new bounds. drawBorders restores these bounds
     * before each box-shadow inset.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        mNeedUpdatePath = true
        historyBounds.set(bounds)
    }

    /**
     * Background color, combined with mAlpha before filling. If the combined alpha is zero, the
     * fill is skipped.
     */
    var color = Color.TRANSPARENT
        set(value) {
            field = value
            invalidateSelf()
        }

    /**
     * Invalidates only on a real change, so setting the same alpha again does not trigger a
     * redraw.
     */
    override fun setAlpha(alpha: Int) {
        if (alpha != mAlpha) {
            mAlpha = alpha
            invalidateSelf()
        }
    }

    override fun getAlpha(): Int {
        return mAlpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {}

    fun updateBoxShadowData(data: UniBoxShadowData?) {
        mBoxShadowData = data
        invalidateSelf()
    }

    override fun getOpacity(): Int {
        // With a shader or an image configured, the opacity is reported as TRANSLUCENT, because
        // the image content is unknown.
        return if (mShader == null && shaderConfig == null) {
            ViewUtils.getOpacityFromColor(ViewUtils.multiplyColorAlpha(color, mAlpha))
        } else PixelFormat.TRANSLUCENT
    }

    /**
     * The rounded outline needs scaled radii first. After that, updatePath rebuilds
     * mPathForBorderRadiusOutline only if mNeedUpdatePath is set. Below Lollipop the outline is
     * left untouched.
     */
    override fun getOutline(outline: Outline) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBorderRadius != null) {
                prepareBorderRadius(RectF(bounds))
                updatePath()
                outline.setConvexPath(mPathForBorderRadiusOutline)
            } else {
                outline.setRect(bounds)
            }
        }
    }

    /**
     * Set the border width of CSS property `border-width`
     */
    fun setBorderWidth(edge: FlexNodeStyle.Edge?, width: Float) {
        // Created lazily. edge!! throws NullPointerException when edge is null.
        if (mBorderWidth == null) {
            mBorderWidth = FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
        }
        // Only a changed value marks the paths stale and invalidates.
        if (mBorderWidth!![edge!!] != width) {
            mBorderWidth!![edge] = width
            mNeedUpdatePath = true
            invalidateSelf()
        }
    }


    /**
     * Set the border radius of CSS property `border-radius`
     */
    fun setBorderRadius(position: FlexStyleShorthand.CORNER, radius: Float) {
        if (mBorderRadius == null) {
            mBorderRadius = FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
        }

        // An equal value for a single corner is a no-op. For CORNER.ALL the stored shorthand value
        // can match while the individual corners differ, so the call returns early only when all
        // four corners already equal radius. Otherwise ALL is written again.
        if (mBorderRadius!![position] == radius) {
            if (position != FlexStyleShorthand.CORNER.ALL) {
                return
            }
            if (radius == mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] &&
                radius == mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] &&
                radius == mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] &&
                radius == mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]
            ) {
                return
            }
        }

        mBorderRadius!![position] = radius
        mNeedUpdatePath = true
        invalidateSelf()
    }

    /**
     * Get border box compatible Inner radius, compatible with both round and rectangular
     */
    fun getBorderInnerRadius(borderBox: RectF): FloatArray {
        // Scales the radii for this box first, so the inner radii match what drawing uses.
        prepareBorderRadius(borderBox)
        // If no radius was ever set, a fresh shorthand is used so the corner reads below have an
        // object to read from.
        if (mOverlappingBorderRadius == null) {
            mOverlappingBorderRadius = FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
        }

        var borderTopLeftRadius = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT]
        var borderTopRightRadius = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT]
        var borderBottomRightRadius = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT]
        var borderBottomLeftRadius = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]

        // Top corners lose the top width and bottom corners lose the bottom width, clamped at
        // zero. For example, a scaled top-left radius of 10 with a top width of 4 gives 6; with a
        // top width of 12 it gives 0.
        if (mBorderWidth != null) {
            val borderTopWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_TOP]
            val borderBottomWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_BOTTOM]
            borderTopLeftRadius = max(borderTopLeftRadius - borderTopWidth, 0f)
            borderTopRightRadius = max(borderTopRightRadius - borderTopWidth, 0f)
            borderBottomRightRadius = max(borderBottomRightRadius - borderBottomWidth, 0f)
            borderBottomLeftRadius = max(borderBottomLeftRadius - borderBottomWidth, 0f)
        }
        // Returned in Path.addRoundRect order: x and y pairs for top-left, top-right, bottom-right
        // and bottom-left. For each corner, x equals y.
        return floatArrayOf(
            borderTopLeftRadius,
            borderTopLeftRadius,
            borderTopRightRadius,
            borderTopRightRadius,
            borderBottomRightRadius,
            borderBottomRightRadius,
            borderBottomLeftRadius,
            borderBottomLeftRadius
        )
    }

    /**
     * Set the border color of CSS property `border-color`
     */
    fun setBorderColor(edge: FlexNodeStyle.Edge, color: Int) {
        if (mBorderColor == null) {
            mBorderColor = SparseIntArray(5)
            mBorderColor!!.put(FlexNodeStyle.Edge.EDGE_ALL.ordinal, DEFAULT_BORDER_COLOR)
        }
        // Compared through getBorderColor, so an edge that was never set counts as
        // DEFAULT_BORDER_COLOR. Color changes mark the paths stale because updatePath checks each
        // edge color's alpha when it shrinks the inner rect.
        if (getBorderColor(edge) != color) {
            BorderUtil.updateSparseArray(mBorderColor!!, edge.ordinal, color)
            mNeedUpdatePath = true
            invalidateSelf()
        }
    }

    /**
     * Passes DEFAULT_BORDER_COLOR as the fallback to BorderUtil.fetchFromSparseArray, both when an
     * edge has no entry and when the map is still null.
     */
    fun getBorderColor(edge: FlexNodeStyle.Edge): Int {
        return BorderUtil.fetchFromSparseArray(mBorderColor, edge.ordinal, DEFAULT_BORDER_COLOR)
    }

    /**
     * Set the border style of CSS property `border-style`
     */
    fun setBorderStyle(edge: FlexNodeStyle.Edge, style: String) {
        if (mBorderStyle == null) {
            mBorderStyle = SparseIntArray(5)
            mBorderStyle!!.put(FlexNodeStyle.Edge.EDGE_ALL.ordinal, DEFAULT_BORDER_STYLE.ordinal)
        }
        // Names are upper-cased with Locale.ROOT, so "dashed" maps to DASHED under any device
        // locale. An unknown name makes valueOf throw IllegalArgumentException, which is logged,
        // and the stored style stays unchanged.
        try {
            val nativeStyle = BorderStyle.valueOf(
                style.uppercase(
                    Locale.ROOT
                )
            ).ordinal
            // Only invalidates: styles pick the path effect at draw time and do not touch the
            // cached paths.
            if (getBorderStyle(edge) != nativeStyle) {
                BorderUtil.updateSparseArray(mBorderStyle!!, edge.ordinal, nativeStyle)
                invalidateSelf()
            }
        } catch (iae: IllegalArgumentException) {
            LogUtils.e(TAG, LogUtils.getStackTrace(iae))
        }
    }

    fun getBorderStyle(edge: FlexNodeStyle.Edge): Int {
        // Unset edges fall back to the SOLID ordinal, which sBorderStyle maps back to
        // BorderStyle.SOLID.
        return BorderUtil.fetchFromSparseArray(mBorderStyle, edge.ordinal, BorderStyle.SOLID.ordinal)
    }

    fun setImageConfig(bgImage: String?) {
        // A null or whitespace-only value clears both the config and the cached shader. getOpacity
        // then reports from the color again.
        if (bgImage != null && !TextUtils.isEmpty(bgImage.trim())) {
            shaderConfig = bgImage
        } else {
            shaderConfig = null
            mShader = null
        }
        invalidateSelf()
    }

    /**
     * Creates the background shader from the configured image, if any.
     */
    private fun createShader(canvas : Canvas): Shader? {
        // Sized to the canvas, not to bounds. Returns null when no config is set, and the painters
        // then fall back to the color.
        return shaderConfig?.let { ResourceUtils.getShader(it, canvas.width, canvas.height) }
    }

    /**
     * @return True is one of the corner has a non-zero borderRadius
     */
    fun isRounded(): Boolean {
        // Reads the declared radii, not the scaled copy that hasRoundedBorders reads. If no radius
        // was ever set, the result is false.
        return mBorderRadius?.let {
            it[FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] != 0f
        } ?: false
    }

    /**
     * True if any of the border widths are non-zero
     */
    val hasBorderWidth: Boolean
        get() = mBorderWidth?.let {
            it[FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] != 0f ||
                    it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] != 0f
        } ?: false

    /**
     * @return Array of border radiuses
     */
    fun getBorderRadii(): FloatArray {
        // Declared, unscaled radii as eight values in Path.addRoundRect order. All eight are zero
        // when no radius was set.
        return floatArrayOf(0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f)
            .apply {
                mBorderRadius?.let {
                    this[0] = it[FlexStyleShorthand.CORNER.BORDER_TOP_LEFT]
                    this[1] = this[0]
                    this[2] = it[FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT]
                    this[3] = this[2]
                    this[4] = it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT]
                    this[5] = this[4]
                    this[6] = it[FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]
                    this[7] = this[6]
                }
            }
    }

    /**
     * Get borderWidth-adjusted inner (content box) path
     */
    fun loadContentPath(borderBox: RectF, contentClip: Path): Path {
        // borderBox is shrunk in place to the content box. contentClip is appended to, not reset,
        // and the same object is returned.
        prepareBorderPath(0, 0, 0, 0, borderBox, contentClip)
        return contentClip
    }

    /**
     * Shrinks rectF in place and appends the resulting box to path. With a radius set it adds a
     * rounded rect with inner radii; otherwise it adds a plain rect. The insets reduce only the
     * inner radii; the rect itself shrinks by the border widths alone.
     */
    private fun prepareBorderPath(topInset: Int, rightInset: Int, bottomInset: Int, leftInset: Int, rectF: RectF, path: Path?) {
        run {
            // Half of each positive shadow offset is inset from both opposite sides. For example,
            // normalTop 10 and normalLeft 6 shrink the rect by 5 at top and bottom and by 3 at
            // left and right.
            mBoxShadowData?.let {
                val topInsetBoxShadow = if (it.normalTop > 0) (it.normalTop / 2) else 0
                val leftInsetBoxShadow = if (it.normalLeft > 0) (it.normalLeft / 2) else 0
                rectF.inset(leftInsetBoxShadow.toFloat(), topInsetBoxShadow.toFloat())
            }
        }

        // The radii are scaled against the shadow-inset rect so they fit the box actually used.
        // When path is null, this branch leaves rectF at the shadow-inset size.
        if (mBorderRadius != null) {
            prepareBorderRadius(rectF)
            if (mOverlappingBorderRadius == null) {
                mOverlappingBorderRadius = FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
            }

            val leftTop = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT]
            val rightTop = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT]
            val rightBottom = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT]
            val leftBottom = mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]

            // Inner border radius must exclude the given insets and the border widths
            if (path != null) {
                // As without radii, the rect is shrunk by each border width to get the content
                // box. Each corner takes the X inset and width from its side edge and the Y inset
                // and width from its top or bottom edge.
                val width = mBorderWidth ?: FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
                rectF.set(rectF.left + width[FlexNodeStyle.Edge.EDGE_LEFT], rectF.top + width[FlexNodeStyle.Edge.EDGE_TOP],
                    rectF.right - width[FlexNodeStyle.Edge.EDGE_RIGHT], rectF.bottom - width[FlexNodeStyle.Edge.EDGE_BOTTOM])
                val ret = FloatArray(8)
                // Example: a scaled top-left radius of 20 with left width 4, top width 2 and no
                // insets gives 16 by 18. Unlike getBorderInnerRadius, these values are not clamped
                // at zero.
                ret[0] = leftTop - leftInset - width[FlexNodeStyle.Edge.EDGE_LEFT]
                ret[1] = leftTop - topInset - width[FlexNodeStyle.Edge.EDGE_TOP]
                ret[2] = rightTop - rightInset - width[FlexNodeStyle.Edge.EDGE_RIGHT]
                ret[3] = rightTop - topInset - width[FlexNodeStyle.Edge.EDGE_TOP]
                ret[4] = rightBottom - rightInset - width[FlexNodeStyle.Edge.EDGE_RIGHT]
                ret[5] = rightBottom - bottomInset - width[FlexNodeStyle.Edge.EDGE_BOTTOM]
                ret[6] = leftBottom - leftInset - width[FlexNodeStyle.Edge.EDGE_LEFT]
                ret[7] = leftBottom - bottomInset - width[FlexNodeStyle.Edge.EDGE_BOTTOM]
                path.addRoundRect(rectF, ret, Path.Direction.CW)
            }
        } else {
            // Without radii, the rect shrinks by each border width even when path is null. With no
            // widths set, it keeps its shadow-inset size.
            mBorderWidth?.apply {
                val leftInsetAdjusted = this[FlexNodeStyle.Edge.EDGE_LEFT]
                val topInsetAdjusted = this[FlexNodeStyle.Edge.EDGE_TOP]
                val rightInsetAdjusted = this[FlexNodeStyle.Edge.EDGE_RIGHT]
                val bottomInsetAdjusted = this[FlexNodeStyle.Edge.EDGE_BOTTOM]
                rectF.left += leftInsetAdjusted
                rectF.top += topInsetAdjusted
                rectF.right -= rightInsetAdjusted
                rectF.bottom -= bottomInsetAdjusted
            }
            if (path != null) {
                path.addRect(rectF, Path.Direction.CW)
            }
        }
    }

    /**
     * Refreshes mOverlappingBorderRadius from mBorderRadius for this box. When no radius was set,
     * it returns without touching the scaled copy.
     */
    private fun prepareBorderRadius(borderBox: RectF) {
        if (mBorderRadius == null) {
            return
        }
        val factor = getScaleFactor(borderBox)
        if (mOverlappingBorderRadius == null) {
            mOverlappingBorderRadius = FlexStyleShorthand(FlexStyleShorthand.TYPE.BORDER)
        }
        // If any side is shorter than the sum of the radii at its two ends, all four radii shrink
        // by the same factor. Example: width 100 with top-left 80 and top-right 60 gives a factor
        // of 100/140 ≈ 0.714, so the radii become about 57.1 and 42.9. A NaN factor (all sums
        // zero) or a factor of at least 1 copies the radii unchanged.
        if (!java.lang.Float.isNaN(factor) && factor < 1) {
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] =
                mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] * factor
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] =
                mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] * factor
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] =
                mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] * factor
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] =
                mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] * factor
        } else {
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] = mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_LEFT]
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] = mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT]
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] = mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT]
            mOverlappingBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] = mBorderRadius!![FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]
        }
    }

    /**
     * Returns the smallest ratio of a side length to the sum of the radii at its two ends, or NaN
     * when every sum is zero. Requires mBorderRadius to be non-null, which prepareBorderRadius
     * checks before calling.
     */
    private fun getScaleFactor(borderBox: RectF): Float {
        return mBorderRadius!!.run {
            val radii: MutableList<Float> = ArrayList(4)
            val topRadius = this[FlexStyleShorthand.CORNER.BORDER_TOP_LEFT] + this[FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT]
            val rightRadius = this[FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT] + this[FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT]
            val bottomRadius = this[FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT] + this[FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT]
            val leftRadius = this[FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT] + this[FlexStyleShorthand.CORNER.BORDER_TOP_LEFT]
            updateFactor(radii, borderBox.width(), topRadius)
            updateFactor(radii, borderBox.height(), rightRadius)
            updateFactor(radii, borderBox.width(), bottomRadius)
            updateFactor(radii, borderBox.height(), leftRadius)

            if (radii.isEmpty()) {
                Float.NaN
            } else Collections.min(radii)
        }
    }

    /**
     * Zero sums are skipped, so no ratio divides by zero and a side whose corners are both zero
     * never limits the factor.
     */
    private fun updateFactor(radii: MutableList<Float>, dimension: Float, radius: Float) {
        if (radius != 0f) {
            radii.add(dimension / radius)
        }
    }

    /**
     * Reads the scaled radii, counting 0 for each corner when no scaled copy exists. This is why
     * draw() calls prepareBorderRadius before drawBorders.
     */
    private fun hasRoundedBorders(): Boolean {
        return getBorderRadius(FlexStyleShorthand.CORNER.BORDER_TOP_LEFT) != 0f ||
                getBorderRadius(FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT) != 0f ||
                getBorderRadius(FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT) != 0f ||
                getBorderRadius(FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT) != 0f
    }

    private var historyBounds: Rect = Rect(-7890, -1, -1, -1)
    /**
     * The set and inset calls below act on the Rect returned by getBounds and do not go through
     * setBounds, so they do not call onBoundsChange. The painters then work on the shadow-inset
     * rect.
     */
    private fun drawBorders(canvas: Canvas) {
        // Restore the original bounds, then inset them by half the box-shadow offsets
        run {
            mBoxShadowData?.let {
                // -7890 in historyBounds.left marks that no bounds have been saved yet. The first
                // draw, or onBoundsChange, stores the real bounds. Later draws restore them before
                // insetting, so the box-shadow inset is applied once instead of shrinking the
                // bounds again on every frame.
                if (historyBounds.left != -7890) {
                    bounds.set(historyBounds)
                } else {
                    historyBounds.set(bounds)
                }
                // Example: normalTop 8 and normalLeft -4 inset the bounds by 4 at top and bottom
                // and by 0 at the sides.
                val topInset = if (it.normalTop > 0) (it.normalTop / 2) else 0
                val leftInset = if (it.normalLeft > 0) (it.normalLeft / 2) else 0
                bounds.inset(leftInset, topInset)
            }
        }

        // With no widths set, nothing is painted, including the background color and image.
        if (mBorderWidth == null) {
            return
        }
        // Any non-zero scaled radius sends drawing through the clipped, rounded painter.
        if (hasRoundedBorders()) {
            drawRoundBackgroundWithBorders(canvas)
        } else {
            drawRectangularBackgroundWithBorders(canvas)
        }

    }

    /**
     * The rendering for non round backgrounds and borders is done in
     * [.drawRectangularBackgroundWithBorders] and the rendering for
     * round backgrounds and rounded borders is performed in [.drawRoundBackgroundWithBorders]
     */
    private fun drawRectangularBackgroundWithBorders(canvas: Canvas) {
        // FILL is set first and stays in effect for the background and for the trapezoid branch
        // below. The shared-color branch switches to STROKE.
        mPaint.style = Paint.Style.FILL
        val integerColor = ViewUtils.multiplyColorAlpha(color, mAlpha)
        val shader = createShader(canvas)
        mShader = shader

        // An image shader takes precedence over the color. A color whose combined alpha is 0 is
        // not drawn.
        if (shader != null) {
            mPaint.setShader(shader)
            canvas.drawRect(bounds, mPaint)
            mPaint.setShader(null)
        } else if (Color.alpha(integerColor) != 0) {
            mPaint.color = integerColor
            canvas.drawRect(bounds, mPaint)
        }

        val borderLeftWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_LEFT]
        val borderTopWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_TOP]
        val borderRightWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_RIGHT]
        val borderBottomWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_BOTTOM]

        // These checks use the float widths, but fastBorderCompatibleColorOrZero receives them
        // truncated to Int. An edge narrower than 1 therefore counts as absent there, and if every
        // edge is that narrow the trapezoid branch runs.
        if (borderLeftWidth > 0 || borderTopWidth > 0 || borderRightWidth > 0 || borderBottomWidth > 0) {
            val borderColorLeft = getBorderColor(FlexNodeStyle.Edge.EDGE_LEFT)
            val borderColorTop = getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)
            val borderColorRight = getBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT)
            val borderColorBottom = getBorderColor(FlexNodeStyle.Edge.EDGE_BOTTOM)

            val left = bounds.left.toFloat()
            val top = bounds.top.toFloat()

            // Non-zero only when every edge at least 1 wide shares one color. In that case each
            // edge is stroked as a single line with its own style's path effect. Otherwise filled
            // trapezoids with per-edge colors are drawn and styles are not applied.
            val targetColor = fastBorderCompatibleColorOrZero(
                borderLeftWidth.toInt(),
                borderTopWidth.toInt(),
                borderRightWidth.toInt(),
                borderBottomWidth.toInt(),
                borderColorLeft,
                borderColorTop,
                borderColorRight,
                borderColorBottom
            )

            if (targetColor != 0) {
                // A shared color with zero alpha draws nothing, and the method still returns
                // before the trapezoid branch.
                if (Color.alpha(targetColor) != 0) {
                    val right = bounds.right.toFloat()
                    val bottom = bounds.bottom.toFloat()
                    mPaint.color = ViewUtils.multiplyColorAlpha(targetColor, mAlpha)
                    mPaint.style = Paint.Style.STROKE

                    if (borderLeftWidth > 0) {
                        mPathForSingleBorder.reset()
                        updatePathEffect(borderLeftWidth, sBorderStyle[getBorderStyle(FlexNodeStyle.Edge.EDGE_LEFT)])
                        mPaint.strokeWidth = borderLeftWidth
                        // The stroke is centered on the line, so offsetting by half the width
                        // keeps it inside the bounds. With left 0 and width 4, the line sits at x
                        // 2 and covers 0 to 4. Adjacent edge lines overlap at the corners.
                        val x = left + borderLeftWidth / 2
                        mPathForSingleBorder.moveTo(x, top)
                        mPathForSingleBorder.lineTo(x, bottom)
                        canvas.drawPath(mPathForSingleBorder, mPaint)
                    }

                    if (borderTopWidth > 0) {
                        mPathForSingleBorder.reset()
                        updatePathEffect(borderTopWidth, sBorderStyle[getBorderStyle(FlexNodeStyle.Edge.EDGE_TOP)])
                        mPaint.strokeWidth = borderTopWidth
                        val y = top + borderTopWidth / 2
                        mPathForSingleBorder.moveTo(left, y)
                        mPathForSingleBorder.lineTo(right, y)
                        canvas.drawPath(mPathForSingleBorder, mPaint)
                    }

                    if (borderRightWidth > 0) {
                        mPathForSingleBorder.reset()
                        updatePathEffect(borderRightWidth, sBorderStyle[getBorderStyle(FlexNodeStyle.Edge.EDGE_RIGHT)])
                        mPaint.strokeWidth = borderRightWidth
                        val x = right - borderRightWidth / 2
                        mPathForSingleBorder.moveTo(x, top)
                        mPathForSingleBorder.lineTo(x, bottom)
                        canvas.drawPath(mPathForSingleBorder, mPaint)
                    }

                    if (borderBottomWidth > 0) {
                        mPathForSingleBorder.reset()
                        updatePathEffect(borderBottomWidth, sBorderStyle[getBorderStyle(FlexNodeStyle.Edge.EDGE_BOTTOM)])
                        mPaint.strokeWidth = borderBottomWidth
                        val y = bottom - borderBottomWidth / 2
                        mPathForSingleBorder.moveTo(left, y)
                        mPathForSingleBorder.lineTo(right, y)
                        canvas.drawPath(mPathForSingleBorder, mPaint)
                    }
                }
                return
            }

            // Trapezoids are filled without antialiasing. Antialiasing is switched back on after
            // them because mPaint is shared with later draws.
            mPaint.isAntiAlias = false

            val width = bounds.width()
            val height = bounds.height()

            // Each trapezoid joins the two outer corners of its edge to the inner corners offset
            // by the adjacent widths, so neighbors meet on a diagonal. Example: bounds 0,0 to
            // 100,50 with left 4, top 2 and bottom 3 give the left piece (0,0), (4,2), (4,47),
            // (0,50).
            if (borderLeftWidth > 0) {
                drawQuadrilateral(
                    canvas, borderColorLeft,
                    left, top,
                    left + borderLeftWidth, top + borderTopWidth,
                    left + borderLeftWidth, top + height - borderBottomWidth,
                    left, top + height
                )
            }
            if (borderTopWidth > 0) {
                drawQuadrilateral(
                    canvas, borderColorTop,
                    left, top,
                    left + borderLeftWidth, top + borderTopWidth,
                    left + width - borderRightWidth, top + borderTopWidth,
                    left + width, top
                )
            }
            if (borderRightWidth > 0) {
                drawQuadrilateral(
                    canvas, borderColorRight,
                    left + width, top,
                    left + width, top + height,
                    left + width - borderRightWidth, top + height - borderBottomWidth,
                    left + width - borderRightWidth, top + borderTopWidth
                )
            }
            if (borderBottomWidth > 0) {
                drawQuadrilateral(
                    canvas, borderColorBottom,
                    left, top + height,
                    left + width, top + height,
                    left + width - borderRightWidth, top + height - borderBottomWidth,
                    left + borderLeftWidth, top + height - borderBottomWidth
                )
            }

            mPaint.isAntiAlias = true
        }
    }

    /**
     * The paths come from updatePath, which relies on the scaled radii prepared in draw(). The
     * save/restore pair removes both the outer clip and the later inner clip before returning.
     */
    private fun drawRoundBackgroundWithBorders(canvas: Canvas) {
        updatePath()
        canvas.save()
        // Everything after this point is confined to the outer rounded rect. That trims the square
        // corners of the background path and of the border pieces.
        canvas.clipPath(mOuterClipPathForBorderRadius, Region.Op.INTERSECT)

        val integerColor = ViewUtils.multiplyColorAlpha(color, mAlpha)
        val shader = createShader(canvas)
        mShader = shader
        // The background path is the inner rect grown by mGapBetweenPaths, so it reaches slightly
        // under the border.
        if (shader != null) {
            mPaint.setShader(shader)
            mPaint.style = Paint.Style.FILL
            canvas.drawPath(mBackgroundColorRenderPath, mPaint)
            mPaint.setShader(null)
        } else if (Color.alpha(integerColor) != 0) {
            mPaint.color = integerColor
            mPaint.style = Paint.Style.FILL
            canvas.drawPath(mBackgroundColorRenderPath, mPaint)
        }


        val borderLeftWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_LEFT]
        val borderTopWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_TOP]
        val borderRightWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_RIGHT]
        val borderBottomWidth = mBorderWidth!![FlexNodeStyle.Edge.EDGE_BOTTOM]

        val borderWidths = RectF(borderLeftWidth, borderTopWidth, borderRightWidth, borderBottomWidth)
        val borderColorLeft = getBorderColor(FlexNodeStyle.Edge.EDGE_LEFT)
        val borderColorTop = getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)
        val borderColorRight = getBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT)
        val borderColorBottom = getBorderColor(FlexNodeStyle.Edge.EDGE_BOTTOM)

        if (borderWidths.top > 0 || borderWidths.bottom > 0 || borderWidths.left > 0 || borderWidths.right > 0) {
            val width = mBorderWidth!![FlexNodeStyle.Edge.EDGE_TOP]
            val borderColorAll = getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)

            // Only identical widths on all four sides with one shared color take the single-stroke
            // path, where the EDGE_ALL style selects dotted, dashed or solid. Otherwise each side
            // is filled as a separate colored piece and styles are not applied.
            if (borderWidths.top == width && borderWidths.bottom == width && borderWidths.left == width && borderWidths.right == width && borderColorLeft == borderColorAll && borderColorTop == borderColorAll && borderColorRight == borderColorAll && borderColorBottom == borderColorAll) {

                if (width > 0) {
                    val style = sBorderStyle[getBorderStyle(FlexNodeStyle.Edge.EDGE_ALL)]
                    updatePathEffect(width, style)
                    mPaint.color = ViewUtils.multiplyColorAlpha(borderColorAll, mAlpha)
                    mPaint.style = Paint.Style.STROKE
                    mPaint.strokeWidth = width

                    // mCenterDrawPath runs along the middle of the border, so a stroke of the
                    // border width spans from the outer edge to the inner edge.
                    canvas.drawPath(mCenterDrawPath, mPaint);

                    // Cleared so the style does not carry over into later fills.
                    mPaint.pathEffect = null
                }
            } else {

                mPaint.style = Paint.Style.FILL
                // Subtracting the inner rounded rect leaves only the ring between the outer and
                // inner edges. The pieces below can overlap the content area without painting it.
                canvas.clipPath(mInnerClipPathForBorderRadius, Region.Op.DIFFERENCE)
                val outerLeft = mOuterClipTempRectForBorderRadius.left
                val outerRight = mOuterClipTempRectForBorderRadius.right
                val outerTop = mOuterClipTempRectForBorderRadius.top
                val outerBottom = mOuterClipTempRectForBorderRadius.bottom

                // Each piece joins two outer corners to the inner corner points computed in
                // updatePath. It is stretched by mGapBetweenPaths along its length so neighboring
                // pieces overlap where they meet.
                if (borderWidths.left > 0) {
                    drawQuadrilateral(
                        canvas, borderColorLeft,
                        outerLeft, outerTop - mGapBetweenPaths,
                        mInnerTopLeftCorner.x, mInnerTopLeftCorner.y - mGapBetweenPaths,
                        mInnerBottomLeftCorner.x, mInnerBottomLeftCorner.y + mGapBetweenPaths,
                        outerLeft, outerBottom + mGapBetweenPaths
                    )
                }
                if (borderWidths.top > 0) {
                    drawQuadrilateral(
                        canvas, borderColorTop,
                        outerLeft - mGapBetweenPaths, outerTop,
                        mInnerTopLeftCorner.x - mGapBetweenPaths, mInnerTopLeftCorner.y,
                        mInnerTopRightCorner.x + mGapBetweenPaths, mInnerTopRightCorner.y,
                        outerRight + mGapBetweenPaths, outerTop
                    )
                }
                if (borderWidths.right > 0) {
                    drawQuadrilateral(
                        canvas, borderColorRight,
                        outerRight, outerTop - mGapBetweenPaths,
                        mInnerTopRightCorner.x, mInnerTopRightCorner.y - mGapBetweenPaths,
                        mInnerBottomRightCorner.x, mInnerBottomRightCorner.y + mGapBetweenPaths,
                        outerRight, outerBottom + mGapBetweenPaths
                    )
                }
                if (borderWidths.bottom > 0) {
                    drawQuadrilateral(
                        canvas, borderColorBottom,
                        outerLeft - mGapBetweenPaths, outerBottom,
                        mInnerBottomLeftCorner.x - mGapBetweenPaths, mInnerBottomLeftCorner.y,
                        mInnerBottomRightCorner.x + mGapBetweenPaths, mInnerBottomRightCorner.y,
                        outerRight + mGapBetweenPaths, outerBottom
                    )
                }

            }
        }
        canvas.restore()
    }

    /**
     * Inner clip path
     */
    private val mInnerClipPathForBorderRadius = Path()

    /**
     * Background color paths + gap
     */
    private val mBackgroundColorRenderPath = Path()

    /**
     * Outer clip path
     */
    private val mOuterClipPathForBorderRadius = Path()

    /**
     * Outer border radius plus half the border width, used for the outline
     */
    private val mPathForBorderRadiusOutline = Path()

    /**
     * Path along the center of the border stroke
     */
    private val mCenterDrawPath = Path()
    /**
     * Where the line from each outer bounds corner to the matching inner rect corner crosses the
     * inner arc. Each starts at the inner rect corner and stays there when no crossing is found.
     */
    private val mInnerTopLeftCorner = PointF()
    private val mInnerTopRightCorner = PointF()
    private val mInnerBottomRightCorner = PointF()
    private val mInnerBottomLeftCorner = PointF()
    /**
     * Bounds shrunk by the border widths, but only when all four edge colors have non-zero alpha;
     * otherwise it equals bounds.
     */
    private val mInnerClipTempRectForBorderRadius = RectF()
    /**
     * Full bounds. Its edges supply the outer coordinates of the border pieces in
     * drawRoundBackgroundWithBorders.
     */
    private val mOuterClipTempRectForBorderRadius = RectF()
    /**
     * Full bounds, used as the rect of the outline path.
     */
    private val mTempRectForBorderRadiusOutline = RectF()
    /**
     * Bounds shrunk by half of each border width; the rect of the center stroke path.
     */
    private val mTempRectForCenterDrawPath = RectF()
    /**
     * Overlap in pixels added to the background path and to the border pieces.
     */
    private val mGapBetweenPaths = 0.8f

    /**
     * Update the internal paths used for drawing round rect borders when
     * [.mNeedUpdatePath] is set.
     */
    private fun updatePath() {
        // The paths depend on bounds, widths, radii and border colors. They are rebuilt only after
        // one of those changes sets mNeedUpdatePath.
        if (!mNeedUpdatePath) return
        // Cleared before the rebuild. Every path is reset because addRoundRect appends to existing
        // geometry.
        mNeedUpdatePath = false
        mInnerClipPathForBorderRadius.reset()
        mBackgroundColorRenderPath.reset()
        mOuterClipPathForBorderRadius.reset()
        mPathForBorderRadiusOutline.reset()
        mCenterDrawPath.reset()
        mInnerClipTempRectForBorderRadius.set(bounds)
        mOuterClipTempRectForBorderRadius.set(bounds)
        mTempRectForBorderRadiusOutline.set(bounds)
        mTempRectForCenterDrawPath.set(bounds)

        // Missing widths count as DEFAULT_BORDER_WIDTH.
        val borderLeftWidth = mBorderWidth?.get(FlexNodeStyle.Edge.EDGE_LEFT) ?: DEFAULT_BORDER_WIDTH
        val borderTopWidth = mBorderWidth?.get(FlexNodeStyle.Edge.EDGE_TOP) ?: DEFAULT_BORDER_WIDTH
        val borderRightWidth = mBorderWidth?.get(FlexNodeStyle.Edge.EDGE_RIGHT) ?: DEFAULT_BORDER_WIDTH
        val borderBottomWidth = mBorderWidth?.get(FlexNodeStyle.Edge.EDGE_BOTTOM) ?: DEFAULT_BORDER_WIDTH
        val borderWidths = RectF(borderLeftWidth, borderTopWidth, borderRightWidth, borderBottomWidth)
        val borderColorLeft = getBorderColor(FlexNodeStyle.Edge.EDGE_LEFT)
        val borderColorTop = getBorderColor(FlexNodeStyle.Edge.EDGE_TOP)
        val borderColorRight = getBorderColor(FlexNodeStyle.Edge.EDGE_RIGHT)
        val borderColorBottom = getBorderColor(FlexNodeStyle.Edge.EDGE_BOTTOM)

        // With any fully transparent edge color, the inner rect stays at the full bounds, so the
        // background path covers the area under the border too.
        if (Color.alpha(borderColorLeft) != 0 && Color.alpha(borderColorTop) != 0 &&
            Color.alpha(borderColorRight) != 0 && Color.alpha(borderColorBottom) != 0
        ) {
            mInnerClipTempRectForBorderRadius.top += borderWidths.top
            mInnerClipTempRectForBorderRadius.bottom -= borderWidths.bottom
            mInnerClipTempRectForBorderRadius.left += borderWidths.left
            mInnerClipTempRectForBorderRadius.right -= borderWidths.right
        }

        // Adjust rect to center stroke.
        mTempRectForCenterDrawPath.top += borderWidths.top * 0.5f
        mTempRectForCenterDrawPath.bottom -= borderWidths.bottom * 0.5f
        mTempRectForCenterDrawPath.left += borderWidths.left * 0.5f
        mTempRectForCenterDrawPath.right -= borderWidths.right * 0.5f

        // While mOverlappingBorderRadius is null, every corner resolves to 0; otherwise each
        // corner takes its own scaled value. X and Y are equal, so every corner is circular.
        var borderRadius = getBorderRadius(FlexStyleShorthand.CORNER.ALL)
        borderRadius = getBorderRadiusOrDefaultTo(FlexStyleShorthand.CORNER.BORDER_TOP_LEFT, borderRadius)
        val radiusTopLeftX = borderRadius
        val radiusTopLeftY = borderRadius
        borderRadius = getBorderRadiusOrDefaultTo(FlexStyleShorthand.CORNER.BORDER_TOP_RIGHT, borderRadius)
        val radiusTopRightX = borderRadius
        val radiusTopRightY = borderRadius
        borderRadius = getBorderRadiusOrDefaultTo(FlexStyleShorthand.CORNER.BORDER_BOTTOM_LEFT, borderRadius)
        val radiusBottomLeftX = borderRadius
        val radiusBottomLeftY = borderRadius
        borderRadius = getBorderRadiusOrDefaultTo(FlexStyleShorthand.CORNER.BORDER_BOTTOM_RIGHT, borderRadius)
        val radiusBottomRightX = borderRadius
        val radiusBottomRightY = borderRadius

        // Inner radii lose the adjacent widths and are clamped at zero. A top-left radius of 10
        // with left 4 and top 2 gives 6 by 8.
        val innerTopLeftCornerX = max(radiusTopLeftX - borderWidths.left, 0.0f)
        val innerTopLeftCornerY = max(radiusTopLeftY - borderWidths.top, 0.0f)
        val innerTopRightCornerX = max(radiusTopRightX - borderWidths.right, 0.0f)
        val innerTopRightCornerY = max(radiusTopRightY - borderWidths.top, 0.0f)
        val innerBottomRightCornerX = max(radiusBottomRightX - borderWidths.right, 0.0f)
        val innerBottomRightCornerY = max(radiusBottomRightY - borderWidths.bottom, 0.0f)
        val innerBottomLeftCornerX = max(radiusBottomLeftX - borderWidths.left, 0.0f)
        val innerBottomLeftCornerY = max(radiusBottomLeftY - borderWidths.bottom, 0.0f)

        mInnerClipPathForBorderRadius.addRoundRect(mInnerClipTempRectForBorderRadius,
            floatArrayOf(
                innerTopLeftCornerX, innerTopLeftCornerY,
                innerTopRightCornerX, innerTopRightCornerY,
                innerBottomRightCornerX, innerBottomRightCornerY,
                innerBottomLeftCornerX, innerBottomLeftCornerY
            )
            , Path.Direction.CW)

        // Grown by mGapBetweenPaths on every side, keeping the inner radii.
        val backgroundRect = RectF(
            mInnerClipTempRectForBorderRadius.left - mGapBetweenPaths,
            mInnerClipTempRectForBorderRadius.top - mGapBetweenPaths,
            mInnerClipTempRectForBorderRadius.right + mGapBetweenPaths,
            mInnerClipTempRectForBorderRadius.bottom + mGapBetweenPaths
        )

        mBackgroundColorRenderPath.addRoundRect(
            backgroundRect,
            floatArrayOf(
                innerTopLeftCornerX, innerTopLeftCornerY,
                innerTopRightCornerX, innerTopRightCornerY,
                innerBottomRightCornerX, innerBottomRightCornerY,
                innerBottomLeftCornerX, innerBottomLeftCornerY
            )
            , Path.Direction.CW)

        // Outer clip for the background and borders
        mOuterClipPathForBorderRadius.addRoundRect(mOuterClipTempRectForBorderRadius,
            floatArrayOf(
                radiusTopLeftX, radiusTopLeftY,
                radiusTopRightX, radiusTopRightY,
                radiusBottomRightX, radiusBottomRightY,
                radiusBottomLeftX, radiusBottomLeftY
            )
            , Path.Direction.CW)


        // Half of the EDGE_ALL width is added to every outer radius of the outline, so radius 10
        // with width 4 gives 12 at each corner. The outline rect stays the full bounds.
        val pathWidth = if (mBorderWidth != null) {
            mBorderWidth!![FlexNodeStyle.Edge.EDGE_ALL] / 2.0f
        } else 0.0f

        // Define the radii of outer border edge
        mPathForBorderRadiusOutline.addRoundRect(
            mTempRectForBorderRadiusOutline,
            floatArrayOf(
                radiusTopLeftX + pathWidth, radiusTopLeftY + pathWidth,
                radiusTopRightX + pathWidth, radiusTopRightY + pathWidth,
                radiusBottomRightX + pathWidth, radiusBottomRightY + pathWidth,
                radiusBottomLeftX + pathWidth, radiusBottomLeftY + pathWidth
            )
            , Path.Direction.CW)

        // Each value is the larger of the radius minus half the width and the radius divided by
        // the width. Radius 10 with width 4 gives max(8, 2.5) = 8; radius 1 with width 4 gives
        // max(-1, 0.25) = 0.25, so small radii stay positive. A zero width keeps the radius,
        // floored at 0.
        mCenterDrawPath.addRoundRect(
            mTempRectForCenterDrawPath,
            floatArrayOf(
                // Each radius is reduced by half the border width of its edge.
                max(
                    radiusTopLeftX - borderWidths.left * 0.5f,
                    if (borderWidths.left > 0) radiusTopLeftX / borderWidths.left else 0.0f
                ),
                max(
                    radiusTopLeftY - borderWidths.top * 0.5f,
                    if (borderWidths.top > 0) radiusTopLeftY / borderWidths.top else 0.0f
                ),
                max(
                    radiusTopRightX - borderWidths.right * 0.5f,
                    if (borderWidths.right > 0) radiusTopRightX / borderWidths.right else 0.0f
                ),
                max(
                    radiusTopRightY - borderWidths.top * 0.5f,
                    if (borderWidths.top > 0) radiusTopRightY / borderWidths.top else 0.0f
                ),
                max(
                    radiusBottomRightX - borderWidths.right * 0.5f,
                    if (borderWidths.right > 0) radiusBottomRightX / borderWidths.right else 0.0f
                ),
                max(
                    radiusBottomRightY - borderWidths.bottom * 0.5f,
                    if (borderWidths.bottom > 0) radiusBottomRightY / borderWidths.bottom else 0.0f
                ),
                max(
                    radiusBottomLeftX - borderWidths.left * 0.5f,
                    if (borderWidths.left > 0) radiusBottomLeftX / borderWidths.left else 0.0f
                ),
                max(
                    radiusBottomLeftY - borderWidths.bottom * 0.5f,
                    if (borderWidths.bottom > 0) radiusBottomLeftY / borderWidths.bottom else 0.0f
                )
            )
            , Path.Direction.CW)

        // Each corner point starts at the inner rect corner. It is then replaced by the crossing
        // of the outer-to-inner corner diagonal with the ellipse whose box spans twice the inner
        // radii at that corner. A zero inner radius gives a zero-size ellipse, the math yields
        // NaN, and the point stays at the rect corner.
        mInnerTopLeftCorner.x = mInnerClipTempRectForBorderRadius.left
        mInnerTopLeftCorner.y = mInnerClipTempRectForBorderRadius.top
        getEllipseIntersectionWithLine(
            mInnerClipTempRectForBorderRadius.left,
            mInnerClipTempRectForBorderRadius.top,
            mInnerClipTempRectForBorderRadius.left + innerTopLeftCornerX * 2,
            mInnerClipTempRectForBorderRadius.top + innerTopLeftCornerY * 2,
            mOuterClipTempRectForBorderRadius.left,
            mOuterClipTempRectForBorderRadius.top,
            mInnerClipTempRectForBorderRadius.left,
            mInnerClipTempRectForBorderRadius.top,
            mInnerTopLeftCorner
        )
        // Same construction, with the ellipse box reaching upward from the inner bottom-left
        // corner.
        mInnerBottomLeftCorner.x = mInnerClipTempRectForBorderRadius.left
        mInnerBottomLeftCorner.y = mInnerClipTempRectForBorderRadius.bottom
        getEllipseIntersectionWithLine(
            mInnerClipTempRectForBorderRadius.left,
            mInnerClipTempRectForBorderRadius.bottom - innerBottomLeftCornerY * 2,
            mInnerClipTempRectForBorderRadius.left + innerBottomLeftCornerX * 2,
            mInnerClipTempRectForBorderRadius.bottom,
            mOuterClipTempRectForBorderRadius.left,
            mOuterClipTempRectForBorderRadius.bottom,
            mInnerClipTempRectForBorderRadius.left,
            mInnerClipTempRectForBorderRadius.bottom,
            mInnerBottomLeftCorner
        )
        // Same construction, with the ellipse box reaching leftward from the inner top-right
        // corner.
        mInnerTopRightCorner.x = mInnerClipTempRectForBorderRadius.right
        mInnerTopRightCorner.y = mInnerClipTempRectForBorderRadius.top
        getEllipseIntersectionWithLine(
            mInnerClipTempRectForBorderRadius.right - innerTopRightCornerX * 2,
            mInnerClipTempRectForBorderRadius.top,
            mInnerClipTempRectForBorderRadius.right,
            mInnerClipTempRectForBorderRadius.top + innerTopRightCornerY * 2,
            mOuterClipTempRectForBorderRadius.right,
            mOuterClipTempRectForBorderRadius.top,
            mInnerClipTempRectForBorderRadius.right,
            mInnerClipTempRectForBorderRadius.top,
            mInnerTopRightCorner
        )
        // Same construction, with the ellipse box reaching up and left from the inner bottom-right
        // corner.
        mInnerBottomRightCorner.x = mInnerClipTempRectForBorderRadius.right
        mInnerBottomRightCorner.y = mInnerClipTempRectForBorderRadius.bottom
        getEllipseIntersectionWithLine(
            mInnerClipTempRectForBorderRadius.right - innerBottomRightCornerX * 2,
            mInnerClipTempRectForBorderRadius.bottom - innerBottomRightCornerY * 2,
            mInnerClipTempRectForBorderRadius.right,
            mInnerClipTempRectForBorderRadius.bottom,
            mOuterClipTempRectForBorderRadius.right,
            mOuterClipTempRectForBorderRadius.bottom,
            mInnerClipTempRectForBorderRadius.right,
            mInnerClipTempRectForBorderRadius.bottom,
            mInnerBottomRightCorner
        )
    }

    /**
     * Draws the closed quadrilateral through the four points, in the given color times mAlpha,
     * using whatever style mPaint currently has; callers set FILL. A color of exactly 0 is
     * skipped, while other fully transparent values still reach drawPath.
     */
    private fun drawQuadrilateral(
        canvas: Canvas, color: Int,
        x1: Float, y1: Float,
        x2: Float, y2: Float,
        x3: Float, y3: Float,
        x4: Float, y4: Float
    ) {
        if (color == 0) {
            return
        }
        mPaint.color = ViewUtils.multiplyColorAlpha(color, mAlpha)
        mPathForBorder.reset()
        mPathForBorder.moveTo(x1, y1)
        mPathForBorder.lineTo(x2, y2)
        mPathForBorder.lineTo(x3, y3)
        mPathForBorder.lineTo(x4, y4)
        mPathForBorder.lineTo(x1, y1)
        canvas.drawPath(mPathForBorder, mPaint)
    }

    /**
     * Reused path that represents a single border line.
     */
    private val mPathForSingleBorder = Path()

    /**
     * Reused path for drawing quadrilaterals.
     */
    private val mPathForBorder = Path()

    /**
     * All 32 bits set. As the identity for AND, it makes hidden edges neutral in
     * fastBorderCompatibleColorOrZero.
     */
    private val ALL_BITS_SET = -0x1
    /**
     * No bits set; the identity for OR for hidden edges.
     */
    private var ALL_BITS_UNSET = 0

    /**
     * Returns the common color of all visible edges, or 0 when they differ.
     */
    private fun fastBorderCompatibleColorOrZero(
        borderLeft: Int, borderTop: Int, borderRight: Int, borderBottom: Int,
        colorLeft: Int, colorTop: Int, colorRight: Int, colorBottom: Int
    ): Int {
        // Visible edges are those with width above 0. The AND and the OR of their colors match
        // only when every visible color is identical, so colors A, A, B give different results and
        // 0 is returned. With no visible edge, AND is all ones and OR is 0, which also gives 0. A
        // shared color of 0 also comes out as 0.
        val andR =
            ((if (borderLeft > 0) colorLeft else ALL_BITS_SET) and
                    (if (borderTop > 0) colorTop else ALL_BITS_SET) and
                    (if (borderRight > 0) colorRight else ALL_BITS_SET) and
                    (if (borderBottom > 0) colorBottom else ALL_BITS_SET))
        val orR =
            ((if (borderLeft <= 0) ALL_BITS_UNSET else colorLeft) or
                    (if (borderTop <= 0) ALL_BITS_UNSET else colorTop) or
                    (if (borderRight <= 0) ALL_BITS_UNSET else colorRight) or
                    (if (borderBottom <= 0) ALL_BITS_UNSET else colorBottom))
        return if (andR == orR) andR else 0
    }

    /**
     * Sets mPaint.pathEffect for the stroke branches. Every style other than DOTTED and DASHED
     * clears it.
     */
    private fun updatePathEffect(borderWidth: Float, borderStyle: BorderStyle) {
        when (borderStyle) {
            BorderStyle.DOTTED -> {
                // Circles with a diameter equal to the width are stamped every two widths, leaving
                // a one-width gap. Width 4 gives dots of radius 2 every 8.
                val dotRadius = borderWidth / 2
                val dottedPath = Path()
                dottedPath.addCircle(0f, 0f, dotRadius, Path.Direction.CW)
                mPaint.pathEffect = PathDashPathEffect(
                    dottedPath,
                    borderWidth * 2.0f, 0.0f,
                    PathDashPathEffect.Style.ROTATE
                )
            }
            BorderStyle.DASHED -> {
                // Each dash is a rectangle two widths long and one width thick, centered on the
                // path and repeated every three widths. Width 4 gives 8-by-4 dashes every 12 with
                // a gap of 4. ROTATE turns each stamp to follow the path direction.
                val dashHeight = borderWidth / 2
                val dashWidth = dashHeight * 4
                val intervalWidth = dashHeight * 2
                val dashedPath = Path()
                dashedPath.addRect(0f, -dashHeight, dashWidth, dashHeight, Path.Direction.CW)
                mPaint.pathEffect = PathDashPathEffect(
                    dashedPath,
                    dashWidth + intervalWidth, 0f,
                    PathDashPathEffect.Style.ROTATE
                )
            }
            else -> {
                mPaint.pathEffect = null
            }
        }
    }

    /**
     * Scaled radius for a corner, or 0 before any radius has been prepared.
     */
    private fun getBorderRadius(position: FlexStyleShorthand.CORNER): Float {
        return mOverlappingBorderRadius?.get(position) ?: 0F
    }

    /**
     * Falls back to defaultValue only when no scaled copy exists.
     */
    private fun getBorderRadiusOrDefaultTo(
        position: FlexStyleShorthand.CORNER,
        defaultValue: Float
    ): Float {
        return mOverlappingBorderRadius?.get(position) ?: defaultValue
    }

    companion object {
        private const val TAG = "Border"

        const val BORDER_RADIUS_ALL = 5
        const val BORDER_BOTTOM_RIGHT_RADIUS = 2
        const val BORDER_BOTTOM_LEFT_RADIUS = 3
        const val BORDER_TOP_RIGHT_RADIUS = 1
        const val BORDER_TOP_LEFT_RADIUS = 0

        const val DEFAULT_BORDER_WIDTH = 0f
        const val DEFAULT_BORDER_COLOR = -0x1000000

        private val DEFAULT_BORDER_STYLE = BorderStyle.SOLID

        /**
         * Indexed by the stored ordinals, so getBorderStyle results map straight back to enum
         * values.
         */
        private val sBorderStyle = BorderStyle.values()

        /**
         * Intersects the line through the two given points with the ellipse inside the given bounds
         * and writes the intersection into [result]; [result] is left unchanged when there is none.
         */
        private fun getEllipseIntersectionWithLine(
            ellipseBoundsLeft: Float, ellipseBoundsTop: Float,
            ellipseBoundsRight: Float, ellipseBoundsBottom: Float,
            lineStartX: Float, lineStartY: Float,
            lineEndX: Float, lineEndY: Float,
            result: PointF
        ) {
            // Works in coordinates relative to the ellipse center. The line is written as y =
            // edgeSlope·x + distanceToOrigin and substituted into x²/a² + y²/b² = 1, which gives a
            // quadratic in x.
            val ellipseCenterX = (ellipseBoundsLeft + ellipseBoundsRight) / 2
            val ellipseCenterY = (ellipseBoundsTop + ellipseBoundsBottom) / 2
            // Line start relative to the ellipse center
            val startX = lineStartX - ellipseCenterX
            val startY = lineStartY - ellipseCenterY
            val ellipseHalfWidth = Math.abs(ellipseBoundsRight - ellipseBoundsLeft) / 2
            val ellipseHalfHeight = Math.abs(ellipseBoundsBottom - ellipseBoundsTop) / 2
            // When both line ends have the same x, this division gives an infinite or NaN slope.
            val edgeSlope = (lineEndY - ellipseCenterY - startY) / (lineEndX - ellipseCenterX - startX)
            val distanceToOrigin = startY - startX * edgeSlope
            val halfHeightSquared = ellipseHalfHeight * ellipseHalfHeight
            val halfWidthSquared = ellipseHalfWidth * ellipseHalfWidth
            val denominator = halfWidthSquared * edgeSlope * edgeSlope + halfHeightSquared
            val linearTerm = 2 * ellipseHalfWidth * ellipseHalfWidth * distanceToOrigin * edgeSlope
            val doubledDenominator = 2 * denominator
            // Uses the quadratic formula with the minus sign, so of two crossings the one with the
            // smaller x is kept. A negative discriminant (no crossing) or a zero denominator makes
            // the result NaN.
            val relativeX = -linearTerm / doubledDenominator - Math.sqrt(
                -(halfWidthSquared * (distanceToOrigin * distanceToOrigin - halfHeightSquared)) / denominator +
                        (linearTerm / doubledDenominator).toDouble().pow(2.0)
            )
            val resultX = relativeX + ellipseCenterX
            val resultY = edgeSlope * relativeX + distanceToOrigin + ellipseCenterY
            // A NaN result leaves result as it was, so the caller keeps its starting point.
            if (!resultX.isNaN() && !resultY.isNaN()) {
                result.x = resultX.toFloat()
                result.y = resultY.toFloat()
            }
        }
    }

}
