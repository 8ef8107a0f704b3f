/*
 * Holds the text content and text styling of a text node, turns style and attribute props into
 * fields, and measures the text for flex layout. Each setter stores a value only when it differs
 * from the current one, then calls markUpdated, which also dirties the node so that measure runs
 * again. Before layout, a node that is not nested in another TextNode builds a spanned string from
 * its text through TextLayoutManager. measure then turns that spanned string into a Layout at the
 * offered width, and layoutAfter stores the finished Layout as the node's data. Nested TextNodes
 * are flagged as text children and skip both steps, and only TextNode children are accepted.
 */
package io.dcloud.uniapp.dom.node

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.SpannableStringBuilder
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import io.dcloud.uniapp.I18nUtil
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.flexbox.FlexNodeAPI
import io.dcloud.uniapp.dom.flexbox.FlexNodeStyle
import io.dcloud.uniapp.dom.flexbox.FlexOutput
import io.dcloud.uniapp.dom.flexbox.FloatUtil
import io.dcloud.uniapp.interfaces.INodeData
import io.dcloud.uniapp.runtime.INode
import io.dcloud.uniapp.runtime.ITextNode
import io.dcloud.uniapp.ui.view.text.TextLayoutManager
import io.dcloud.uniapp.util.LogUtils
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * 文本排版依赖，text 标签需要在自己的子节点测量阶段创建自己的排版。
 * 所以text 中的子必须为自自己，子如果不为自己，则文字无法正常排版；
 * 主要为text 和text 嵌套的样式与文字层叠的效果
 */
@SuppressLint("RestrictedApi")
open class TextNode(data: INodeData, pageNode: PageNode) : DomNode(data, pageNode),
    FlexNodeAPI.MeasureFunction, ITextNode {

    var pageId: String = pageNode.pageId

    private var mText: CharSequence? = null

    /**
     * Reads give an empty string when no text is set. Writes go through updateAttrs with the
     * "value" key rather than calling setText directly.
     */
    override var value: String?
        get() = mText?.toString() ?: ""
        set(value) {
            updateAttrs(mapOf("value" to value))
        }

    /**
     * UNDEFINED (-1) marks that no line count is set; setLines also stores 0 as UNDEFINED.
     */
    private var mLines = UNDEFINED
    private var mBackgroundColor = 0
    private var mIsBackgroundColorSet = false

    val mIsBackgroundColorSetProperty: Boolean
        get() = mIsBackgroundColorSet
    val mBackgroundColorProperty: Int
        get() = mBackgroundColor

    val lines: Int
        get() = mLines

    /**
     * -1 marks an unset multiplier, and the lineSpacingMultiplier style uses -1 as its fallback
     * too.
     */
    private var mLineSpacingMultiplier = -1.0f
    private var mLineSpacingExtra = 0f

    val lineSpacingMultiplier: Float get() = mLineSpacingMultiplier;
    val lineSpacingExtra: Float get() = mLineSpacingExtra;
    /**
     * The default size is 16 converted by value2px. The default line height is 19.2, which is 16 ×
     * 1.2, and fontSize compares against it to decide whether line height should follow the font
     * size.
     */
    private var mFontSize = DEFAULT_FONT_SIZE
    val fontSize: Float get() = mFontSize;
    private var mFontFamily: String? = null
    val fontFamily get() = mFontFamily
    private var mLineHeight = DEFAULT_LINE_HEIGHT
    val lineHeight: Float get() = mLineHeight;

    /**
     * Stays at UNDEFINED (-1f) until a value other than -1 arrives, because letterSpacing()
     * ignores -1.
     */
    private var mLetterSpacing = UNDEFINED.toFloat()
    val letterSpacing: Float get() = mLetterSpacing;
    var textAlign: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL
        private set
    private var mSpace = ""
    val space get() = mSpace
    private var isDecode = false
    val decode get() = isDecode

    private var mColor = Color.BLACK
    val color: Int get() = mColor;
    private var mTextShadowOffsetDx = 0f
    val textShadowOffsetDx get() = mTextShadowOffsetDx;
    private var mTextShadowOffsetDy = 0f
    val textShadowOffsetDy get() = mTextShadowOffsetDy;
    private var mTextShadowRadius = 1f
    val textShadowRadius get() = mTextShadowRadius;
    private val DEFAULT_TEXT_SHADOW_COLOR = 0x55000000
    private var mTextShadowColor = DEFAULT_TEXT_SHADOW_COLOR
    val textShadowColor get() = mTextShadowColor;
    private var mTextOverflow: String? = null
    val textOverflow get() = mTextOverflow;

    /**
     * Exposes data, which layoutAfter replaces with the computed Layout.
     */
    override val textExtra: Any?
        get() = data

    /**
     * MATCH_PARENT (-1) marks that no font style or weight is set.
     */
    var mFontStyle = ViewGroup.LayoutParams.MATCH_PARENT
    var mFontWeight = ViewGroup.LayoutParams.MATCH_PARENT
    var mIsUnderlineTextDecorationSet = false
    var mIsLineThroughTextDecorationSet = false
    var mSpanned: SpannableStringBuilder? = null
    /**
     * Set when this node is inserted under another TextNode. Such nodes build neither a spanned
     * string nor a layout of their own.
     */
    var isTextChild = false
    private var textLayout: Layout? = null
    private var mGestureTypes: List<String>? = null;

    /**
     * Registers this node as its own flex measure function. In RTL locales the starting alignment
     * is ALIGN_OPPOSITE instead of ALIGN_NORMAL.
     */
    init {
        setMeasureFunction(this)
        if (I18nUtil.isRTL()) {
            textAlign = Layout.Alignment.ALIGN_OPPOSITE
        }
    }

    /**
     * A child that is not a TextNode is not inserted, and null is returned.
     */
    override fun insertBefore(child: INode): INode? {
        if (child is TextNode) {
            child.isTextChild = true
            return super.insertBefore(child)
        }
        return null
    }

    override fun insertBefore(child: INode, anchor: INode?): INode? {
        if (child is TextNode) {
            child.isTextChild = true
            return super.insertBefore(child, anchor)
        }
        return null
    }

    override fun checkChildrenTag(name: String): Boolean {
        return name == "text"
    }

    /**
     * The spanned string is rebuilt only for top-level nodes with pending updates, so unchanged
     * text keeps its earlier span.
     */
    override fun layoutBefore() {
        super.layoutBefore()
        if (!isTextChild && hasUpdates()) {
            mSpanned = TextLayoutManager.createSpanned(this, mText, true)
        }
    }

    /**
     * Builds the layout from mSpanned at the width offered by flex layout. If createLayout throws,
     * the error is logged and textLayout keeps its previous value, so an older layout's size is
     * returned when one exists. Only with no layout at all does it echo the offered width and
     * height.
     */
    override fun measure(
        node: FlexNodeAPI<*>,
        width: Float,
        widthMode: FlexMeasureMode,
        height: Float,
        heightMode: FlexMeasureMode
    ): Long {
        val textNode = node as TextNode
        try {
            textLayout = TextLayoutManager.createLayout(textNode, mSpanned, width, widthMode)
        } catch (e: Throwable) {
            LogUtils.e(
                TAG,
                "text createLayout  ${e.message.toString()}"
            )
        }
        return if (textLayout == null) {
            FlexOutput.make(width, height)
        } else {
            FlexOutput.make(textLayout!!.width, textLayout!!.height)
        }
    }

    /**
     * Dirtying the flex node here is what makes a style or text change reach measure again.
     */
    override fun markUpdated() {
        super.markUpdated()
        super.dirty()
    }

    /**
     * When measure produced no layout, one is built at the content width, measured EXACTLY. For
     * example, a layoutWidth of 200 with 10 padding on each side gives 180. The result is then
     * published as data.
     */
    override fun layoutAfter() {
        super.layoutAfter()
        if (!isTextChild && hasUpdates()) {
            if (textLayout == null) {
                textLayout = TextLayoutManager.createLayout(
                    this,
                    mSpanned,
                    layoutWidth - getPadding(FlexNodeStyle.Edge.EDGE_LEFT) - getPadding(
                        FlexNodeStyle.Edge.EDGE_RIGHT
                    ),
                    FlexMeasureMode.EXACTLY
                )
            }
            val textLayout1 = textLayout
            if (textLayout1 != null) {
                data = textLayout1
            }
        }
    }

    /**
     * Each text key returns true once handled. For color, textShadowOffset, textOverflow and
     * fontStyle, a null converted value skips the early return and the key falls through to super.
     * Any other key also goes to super.
     */
    override fun setStyleProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        when (key) {
            "color" -> {
                UniUtil.getString(value, "#000000")?.also { color(it); return true }
            }

            "fontSize" -> {
                this.fontSize(UniUtil.value2px(value, 16f)); return true
            }

            "fontFamily" -> {
                // fontFamily is also copied into componentProps, unlike the other style keys.
                UniUtil.getString(value)?.also { fontFamily(it) }
                componentProps?.set(key, value)
                return true
            }

            "fontWeight" -> {
                fontWeight(UniUtil.getString(value));return true
            }

            "lineHeight" -> {
                // Strings ending in px or rpx are converted to pixels. Other strings and plain
                // numbers are multiples of the current fontSize, so "1.5" with fontSize 32 gives
                // 48. This means fontSize must be applied before lineHeight for the multiple to
                // use the new size.
                if (value is String) {
                    if (value.endsWith("px") || value.endsWith("rpx")) {
                        lineHeight(
                            UniUtil.value2px(value, 19.2f)
                        )
                    } else {
                        lineHeight(
                            UniUtil.getFloat(value, 1.2f) * fontSize
                        )
                    }
                } else if (value is Number) {
                    lineHeight((value.toFloat()) * fontSize)
                }; return true
            }

            "textShadowColor" -> {
                setTextShadowColor(UniUtil.getInt(value));return true
            }

            "textShadowRadius" -> {
                textShadowRadius(
                    UniUtil.value2px(value)
                ); return true
            }

            "textShadowOffset" -> {
                UniUtil.getMap(value)?.also { textShadowOffset(it); return true }
            }

            "lineSpacingMultiplier" -> {
                lineSpacingMultiplier(UniUtil.value2px(value, -1f))
                return true
            }

            "lineSpacingExtra" -> {
                lineSpacingExtra(
                    UniUtil.value2px(value)
                ); return true
            }

            "letterSpacing" -> {
                // UNDEFINED is the fallback, and letterSpacing() ignores it, so an unconvertible
                // value leaves the earlier spacing unchanged.
                letterSpacing(
                    UniUtil.value2px(value, UNDEFINED.toFloat())
                ); return true
            }

            "textDecorationLine" -> {
                textDecorationLine(UniUtil.getString(value));return true
            }

            "textAlign" -> {
                // Unknown values reach setTextAlign, which throws.
                setTextAlign(UniUtil.getString(value, "left"));return true
            }

            "textOverflow" -> {
                UniUtil.getString(value, "clip")?.also { setTextOverflow(it); return true }
            }

            "fontStyle" -> {
                UniUtil.getString(value, "normal")?.also { fontStyle(it); return true }
            }

            "lines" -> {
                setLines(UniUtil.getInt(value)); return true
            }
        }
        return super.setStyleProp(key, value, componentProps)
    }

    /**
     * space, decode and value are stored on the node and also mirrored into componentProps; other
     * keys go to super.
     */
    override fun setAttrProp(
        key: String,
        value: Any?,
        componentProps: MutableMap<String, Any?>?
    ): Boolean {
        when (key) {
            "space" -> {
                // setSpace and setTextDecode do not call markUpdated, so changing them alone does
                // not trigger a new measure.
                setSpace(UniUtil.getString(value) ?: "")
                componentProps?.set(key, value);
                return true
            }

            "decode" -> {
                setTextDecode(UniUtil.getBoolean(value, false))
                componentProps?.set(key, value);
                return true
            }

            "value" -> {
                setText(UniUtil.getString(value) ?: "")
                componentProps?.set(key, value);
                return true
            }
        }
        return super.setAttrProp(key, value, componentProps)
    }

    /**
     * Any string other than italic or normal resets the style to the MATCH_PARENT "unset" value.
     */
    fun fontStyle(fontStyleString: String) {
        val fontStyle: Int = if ("italic" == fontStyleString) {
            Typeface.ITALIC
        } else if ("normal" == fontStyleString) {
            Typeface.NORMAL
        } else {
            ViewGroup.LayoutParams.MATCH_PARENT
        }
        if (fontStyle != mFontStyle) {
            mFontStyle = fontStyle
            markUpdated()
        }
    }

    private fun letterSpacing(letterSpace: Float) {
        // -1 is treated as "no value" and never stored. A near-equal value, compared with
        // floatsEqual, is also ignored.
        if (letterSpace != UNDEFINED.toFloat() && !FloatUtil.floatsEqual(mLetterSpacing, letterSpace)) {
            mLetterSpacing = letterSpace
            markUpdated()
        }
    }

    fun color(colorString: String) {
        val color = ResourceUtils.getColor(colorString)
        if (mColor != color) {
            mColor = color
            markUpdated()
        }
    }

    fun fontSize(fontSize: Float) {
        if (!FloatUtil.floatsEqual(mFontSize, fontSize)) {
            mFontSize = fontSize
            // Line height follows the font size only while it still equals DEFAULT_LINE_HEIGHT.
            // Setting fontSize 20 then gives a line height of 24, after which later font size
            // changes leave it alone.
            if (FloatUtil.floatsEqual(mLineHeight, DEFAULT_LINE_HEIGHT)) {
                mLineHeight = fontSize * 1.2f
            }
            markUpdated()
        }
    }

    fun fontFamily(fontFamily: String) {
        if (fontFamily != mFontFamily) {
            mFontFamily = fontFamily
            markUpdated()
        }
    }

    /**
     * Accepts only three-character strings ending in "00" with a first digit from 1 to 9,
     * returning that digit × 100. So "600" gives 600, while "650" or "bold" give UNDEFINED.
     */
    private fun matchInt(weight: String): Int {
        if (weight.length == 3 && weight.endsWith("00")) {
            if (weight[0].code <= '9'.code && weight[0].code >= '1'.code) {
                return (weight[0].code - 48) * 100
            }
        }
        return UNDEFINED
    }

    @SuppressLint("SwitchIntDef")
    fun fontWeight(weight: String?) {
        var fontWeight = MATCH_PARENT
        if (weight != null) {
            val parseInt = matchInt(weight)
            if (parseInt >= 500 || "bold" == weight) {
                fontWeight = Typeface.BOLD
            } else if ("normal" == weight || parseInt != MATCH_PARENT) {
                fontWeight = Typeface.NORMAL
            }
        }
        if (fontWeight != mFontWeight) {
            mFontWeight = fontWeight
            markUpdated()
        }
    }

    fun textDecorationLine(textDecorationLineString: String?) {
        // Both flags are cleared first, so values not named in the new string are dropped. Tokens
        // are split on single spaces, and markUpdated runs even if nothing changed.
        mIsUnderlineTextDecorationSet = false
        mIsLineThroughTextDecorationSet = false
        if (textDecorationLineString != null) {
            for (textDecorationLine in textDecorationLineString.split(" ").toTypedArray()) {
                if ("underline" == textDecorationLine) {
                    mIsUnderlineTextDecorationSet = true
                } else if ("line-through" == textDecorationLine) {
                    mIsLineThroughTextDecorationSet = true
                }
            }
        }
        markUpdated()
    }

    fun textShadowOffset(offsetMap: Map<String, Any>) {
        // A missing width or height key resets that offset to 0. markUpdated runs on every call.
        mTextShadowOffsetDx = 0f
        mTextShadowOffsetDy = 0f
        if (offsetMap["width"] != null) {
            mTextShadowOffsetDx = UniUtil.value2px(offsetMap["width"])
        }
        if (offsetMap["height"] != null) {
            mTextShadowOffsetDy = UniUtil.value2px(offsetMap["height"])
        }
        markUpdated()
    }

    fun textShadowRadius(textShadowRadius: Float) {
        if (textShadowRadius != mTextShadowRadius) {
            mTextShadowRadius = textShadowRadius
            markUpdated()
        }
    }

    fun setTextShadowColor(textShadowColor: Int) {
        if (textShadowColor != mTextShadowColor) {
            mTextShadowColor = textShadowColor
            markUpdated()
        }
    }

    fun lineHeight(lineHeight: Float) {
        if (!FloatUtil.floatsEqual(mLineHeight, lineHeight)) {
            mLineHeight = lineHeight
            markUpdated()
        }
    }

    fun lineSpacingMultiplier(lineSpacingMultiplier: Float) {
        if (!FloatUtil.floatsEqual(
                lineSpacingMultiplier,
                mLineSpacingMultiplier
            )
        ) {
            mLineSpacingMultiplier = lineSpacingMultiplier
            markUpdated()
        }
    }

    fun lineSpacingExtra(lineSpacingExtra: Float) {
        if (!FloatUtil.floatsEqual(mLineSpacingExtra, lineSpacingExtra)) {
            mLineSpacingExtra = lineSpacingExtra
            markUpdated()
        }
    }

    fun setTextAlign(textAlign: String?) {
        // null, auto and justify follow the layout direction, so they give ALIGN_OPPOSITE in RTL
        // and ALIGN_NORMAL otherwise.
        val textAlignment = if (textAlign == null || "auto" == textAlign || "justify" == textAlign) {
            if (I18nUtil.isRTL()) {
                Layout.Alignment.ALIGN_OPPOSITE
            } else {
                Layout.Alignment.ALIGN_NORMAL
            }
        } else if ("left" == textAlign) {
            Layout.Alignment.ALIGN_NORMAL
        } else if ("right" == textAlign) {
            Layout.Alignment.ALIGN_OPPOSITE
        } else if ("center" == textAlign) {
            Layout.Alignment.ALIGN_CENTER
        } else {
            throw RuntimeException("Invalid textAlign: $textAlign")
        }
        if (textAlignment != this.textAlign) {
            this.textAlign = textAlignment
            markUpdated()
        }
    }


    fun setText(value: String) {
        if (mText != value) {
            mText = value
            markUpdated()
        }
    }

    fun setSpace(space: String) {
        this.mSpace = space
    }


    fun setTextDecode(decode: Boolean) {
        isDecode = decode
    }

    /**
     * 0 and UNDEFINED end up as the same stored value (-1).
     */
    fun setLines(numberOfLines: Int) {
        val lines = if (numberOfLines == 0) {
            UNDEFINED
        } else {
            numberOfLines
        }
        if (mLines != lines) {
            mLines = lines
            markUpdated()
        }
    }

    fun setTextOverflow(textOverflow: String) {
        if (mTextOverflow != textOverflow) {
            mTextOverflow = textOverflow
            markUpdated()
        }
    }

    companion object {
        const val UNDEFINED = -1

        /**
         * Both defaults are computed once by value2px when the companion object is initialised.
         */
        private val DEFAULT_FONT_SIZE = UniUtil.value2px(16f)

        private val DEFAULT_LINE_HEIGHT = UniUtil.value2px(19.2f)

        const val TAG = "TextNode"
    }
}
