/*
 * Turns a TextNode tree into styled text and then into an Android Layout sized for flexbox
 * measurement. createSpanned walks the node and, when asked, its TextNode children, appending each
 * text and queuing SpanOperations that are attached afterwards. createLayout picks a BoringLayout
 * or StaticLayout from the measure mode and width. It then shortens the text when the line limit
 * or the node's layout height is exceeded, through createLayoutWithNumberOfLine and truncate.
 * Those helpers measure with whatever text size createLayout last put on mTextPaint.
 */
package io.dcloud.uniapp.ui.view.text

import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.BidiFormatter
import android.text.BoringLayout
import android.text.Html
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.BackgroundColorSpan
import android.text.style.CharacterStyle
import android.text.style.StrikethroughSpan
import android.text.style.UnderlineSpan
import io.dcloud.stringescape.StringEscapeUtils
import io.dcloud.uniapp.I18nUtil
import io.dcloud.uniapp.dom.flexbox.FlexConstants
import io.dcloud.uniapp.dom.flexbox.FlexMeasureMode
import io.dcloud.uniapp.dom.node.DomNode
import io.dcloud.uniapp.dom.node.TextNode
import io.dcloud.uniapp.ui.view.text.span.TextForegroundColorSpan
import io.dcloud.uniapp.ui.view.text.span.TextLineHeightSpan
import io.dcloud.uniapp.ui.view.text.span.TextMetricAffectingSpan
import io.dcloud.uniapp.ui.view.text.span.TextShadowSpan
import io.dcloud.uniapp.ui.view.text.span.TextStyleSpan
import io.dcloud.uniapp.ui.view.text.span.TextTouchSpan
import io.dcloud.uniapp.util.LogUtils

object TextLayoutManager {
    //use the ellipsis at the end of text when the text is exceed the max width
    const val ELLIPSIS = "…"
    /**
     * One shared paint for every layout, so callers must not build layouts concurrently; the
     * typeface and text size are reset on each call.
     */
    private val mTextPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private var mTruncateAt = TextUtils.TruncateAt.END
    /**
     * Chooses among three layouts. Non-boring text gets a StaticLayout when the width is
     * unconstrained or the text fits. Boring text gets a BoringLayout under the same test.
     * Anything that does not fit wraps in buildStaticLayout at the rounded-up width. For example,
     * AT_MOST 100 with a desired width of 80.4 gives a StaticLayout 81 px wide, while boring text
     * 120 px wide against 100 falls through to the wrapping layout.
     */
    fun createLayout(
        textNode: TextNode,
        spanned: SpannableStringBuilder?,
        width: Float,
        widthMode: FlexMeasureMode
    ): Layout {
        // Reset first so a typeface or text size left by an earlier call does not change the
        // boring check or the measured width.
        mTextPaint.typeface = Typeface.DEFAULT
        mTextPaint.textSize = textNode.fontSize
        val text = spanned ?: SpannedString("")
        var boring: BoringLayout.Metrics? = null
        try {
            // isBoring returns null for text that needs the full StaticLayout path, such as text
            // with several lines or bidirectional text. A thrown error is logged and handled the
            // same way.
            boring = BoringLayout.isBoring(text, mTextPaint)
        } catch (t: Throwable) {
            LogUtils.d("TextNode", "createLayout: " + t.message)
        }
        val lineSpacingMultiplier = getLineSpacingMultiplier(textNode.lineSpacingMultiplier)
        val lineSpacingExtra = textNode.lineSpacingExtra
        val textAlign = textNode.textAlign
        // The desired width is measured only for non-boring text, because boring text already
        // carries its width in the metrics.
        val desired = if (boring == null) Layout.getDesiredWidth(text, mTextPaint) else Float.NaN
        // A negative width counts as unconstrained in any mode, so width -1 with EXACTLY still
        // sizes the layout to the text.
        val unconstrainedWidth = widthMode == FlexMeasureMode.UNDEFINED || width < 0
        // toInt truncates, so an exact width of 99.7 gives a 99 px layout in the first two
        // branches, while the wrapping branch rounds up to 100.
        val exactWidth = width.toInt()
        var layout: Layout = if (boring == null && (unconstrainedWidth
                    || !FlexConstants.isUndefined(desired) && desired <= width)
        ) {
            // Is used when the width is not known and the text is not boring, ie. if it contains
            // unicode characters.
            val layoutWidth = if (widthMode == FlexMeasureMode.AT_MOST || unconstrainedWidth
            ) Math.ceil(desired.toDouble()).toInt() else exactWidth
            StaticLayout(
                text,
                mTextPaint, layoutWidth, textAlign,
                lineSpacingMultiplier, lineSpacingExtra, true
            )
        } else if (boring != null && (unconstrainedWidth || boring.width <= width)) {
            // Is used for single-line, boring text when the width is either unknown or bigger
            // than the width of the text.
            val layoutWidth = if (widthMode == FlexMeasureMode.AT_MOST || unconstrainedWidth) boring.width else exactWidth
            BoringLayout.make(
                text, mTextPaint, layoutWidth, textAlign,
                lineSpacingMultiplier, lineSpacingExtra, boring, true
            )
        } else {
            // Is used for multiline, boring text and the width is known.
            buildStaticLayout(textNode, text, mTextPaint, Math.ceil(width.toDouble()).toInt())
        }
        // lines如果小于等于0，则被忽略
        if (textNode.lines != -1 && textNode.lines > 0) {
            val layoutLineCount = layout.lineCount
            // 限制行数，且行数比最大行数大时，需要处理
            if (layoutLineCount > textNode.lines) {
                // With lines = 2 and a 4-line layout, line index 1 becomes the last line. Its
                // start offset is passed on, and everything from there is squeezed into one line.
                // The start-before-end test skips a limit line that holds no characters.
                val lastLineStart = layout.getLineStart(textNode.lines - 1)
                val lastLineCharEnd = layout.getLineEnd(textNode.lines - 1)
                if (lastLineStart < lastLineCharEnd) {
                    val newLayout =
                        createLayoutWithNumberOfLine(textNode, spanned, lastLineStart, layout.width)
                    // A null result, which happens when there is no spanned text, keeps the
                    // unshortened layout.
                    if (newLayout != null) {
                        layout = newLayout
                    }
                }
            }
        }
        val layoutHeight = textNode.layoutHeight
        // Runs only when an overflow mode is set and the node already has a positive height that
        // is smaller than the text.
        if (textNode.textOverflow != null && layoutHeight > 0 && layout.height > layoutHeight) {
            // 高度超出时，需要判断处理
            for (i in layout.lineCount - 2 downTo 0) {
                val bottom = layout.getLineBottom(i)
                // 找到最后一个bottom小于View高度的Line
                if (bottom <= layoutHeight) {
                    val newLayout =
                        createLayoutWithNumberOfLine(textNode, spanned, layout.getLineStart(i), layout.width)
                    if (newLayout != null) {
                        layout = newLayout
                    }
                    break
                }
            }
        }
        // Layout.getPaint returns the paint the layout was built with. For every layout made here
        // that is the shared mTextPaint, so this sets the node's font size on that shared object.
        layout.paint.textSize = textNode.fontSize
        return layout
    }

    /**
     * createSpanOperations appends the text and queues the spans, and only then are the spans
     * attached. The ops run from last to first, so spans queued for children are set before those
     * of their parents.
     */
    fun createSpanned(
        textNode: TextNode, text: CharSequence?, useChild: Boolean
    ): SpannableStringBuilder {
        val sb = SpannableStringBuilder()
        val ops: MutableList<SpanOperation> = ArrayList()
        createSpanOperations(ops, sb, textNode, text, useChild)
        for (i in ops.indices.reversed()) {
            ops[i].execute(sb)
        }
        return sb
    }

    /**
     * Builds a wrapping StaticLayout with include-padding on. It uses StaticLayout.Builder from
     * API 23 and the older constructor below that. Builder.setLineSpacing takes the extra spacing
     * first and the multiplier second, while the constructor takes them in the reverse order.
     */
    private fun buildStaticLayout(
        textNode: TextNode,
        source: CharSequence,
        paint: TextPaint,
        width: Int
    ): StaticLayout {
        val textAlign = textNode.textAlign
        // When I18nUtil.isRTL() is true and BidiFormatter finds the text right-to-left,
        // ALIGN_OPPOSITE becomes ALIGN_NORMAL. Every other case keeps the node's alignment. Only
        // the wrapping and shortened layouts get this adjustment; the first two branches of
        // createLayout pass textAlign unchanged.
        val alignment =
            if ((I18nUtil.isRTL() && BidiFormatter.getInstance().isRtl(source.toString())
                        && textAlign === Layout.Alignment.ALIGN_OPPOSITE)
            ) {
                Layout.Alignment.ALIGN_NORMAL
            } else {
                textAlign
            }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder.obtain(source, 0, source.length, paint, width)
                .setAlignment(alignment)
                .setLineSpacing(
                    textNode.lineSpacingExtra,
                    getLineSpacingMultiplier(textNode.lineSpacingMultiplier)
                )
                .setIncludePad(true)
                .build()
        } else StaticLayout(
            source,
            paint,
            width,
            alignment,
            getLineSpacingMultiplier(textNode.lineSpacingMultiplier),
            textNode.lineSpacingExtra,
            true
        )
    }

    /**
     * @param lastLineStart last line start char index
     * @param width ellipsis width
     */
    private fun createLayoutWithNumberOfLine(
        textNode: TextNode, spanned: SpannableStringBuilder?, lastLineStart: Int, width: Int
    ): StaticLayout? {
        // Without spanned text there is nothing to shorten, so the caller keeps its layout.
        if (spanned == null) {
            return null
        }
        val str = spanned.toString()
        // subSequence on a SpannableStringBuilder returns a new builder with the spans copied, so
        // the edits below leave spanned untouched.
        val builder = spanned.subSequence(0, str.length) as SpannableStringBuilder
        // Ellipsizes the tail from the last kept line to the layout width. truncate then trims it
        // further until it lays out as one styled line.
        val last = TextUtils.ellipsize(
            str.substring(lastLineStart), mTextPaint, width.toFloat(), TextUtils.TruncateAt.END,
        ) as String
        var first: CharSequence = str.subSequence(0, lastLineStart)

        val fittedLastLine =
            truncate(textNode, last, mTextPaint, width)
        // In ellipsis mode, minus one makes the replacement start on the ellipsis that truncate
        // appended, which gets written again below; otherwise every kept character stays.
        val keptLength = (first.toString() + fittedLastLine).length - (if ("ellipsis" == textNode.textOverflow) ELLIPSIS.length else 0)
        // Example: for "abcdefghij" with lastLineStart 5 and truncate returning "fg…", keptLength
        // is 5 + 3 - 1 = 7. Offsets 7 to 10 then become "…", giving "abcdefg…". In another mode, a
        // result of "fgh" keeps 8 characters and cuts the rest. The clamp keeps the start at 0 or
        // above.
        val replaceStart = 0.coerceAtLeast(keptLength)
        val spans = builder.getSpans(
            replaceStart,
            str.length, CharacterStyle::class.java
        )
        if (spans.isNotEmpty()) {
            for (span in spans) {
                val spanStart = builder.getSpanStart(span)
                // Character styles that start inside the cut are removed. Those that begin earlier
                // stay on the kept text.
                if (spanStart >= replaceStart) {
                    builder.removeSpan(span)
                }
            }
        }
        val ellipsis =
            if ("ellipsis" == textNode.textOverflow) {
                ELLIPSIS
            } else {
                ""
            }
        // Replaces the cut tail with the ellipsis, or with nothing for other overflow modes, and
        // lays out the result at the given width.
        builder.replace(replaceStart, str.length, ellipsis)
        return buildStaticLayout(textNode, builder, mTextPaint, width)
    }

    /**
     * Tries prefixes of source from longest to shortest and returns the first whose styled form
     * lays out on one line at the desired width. An empty source, or no fitting prefix, gives "".
     * In ellipsis mode each try drops the prefix's last character before appending "…". When
     * ellipsize already ended the string with "…", the first try therefore replaces it instead of
     * doubling it. A one-character prefix is kept whole. Each try builds a new spanned text and
     * layout.
     */
    private fun truncate(
        textNode: TextNode, source: String, paint: TextPaint,
        desired: Int
    ): String {
        var start: String
        if (!TextUtils.isEmpty(source)) {
            var i = source.length
            while (i > 0) {
                start = source.substring(0, i)
                val sb = StringBuilder(start.length + 1)
                if ("ellipsis" == textNode.textOverflow) {
                    if (start.length > 1) {
                        start = start.substring(0, start.length - 1)
                    }
                    sb.append(start)
                    sb.append(ELLIPSIS)
                } else {
                    sb.append(start)
                }
                // useChild is false, so the candidate carries only this node's own styles. It goes
                // through the same decoding and space replacement as the node's text.
                val candidate = createSpanned(textNode, sb.toString(), false)
                val staticLayout =
                    buildStaticLayout(textNode, candidate, paint, desired)
                if (staticLayout.lineCount > 1) {
                    i--
                } else {
                    return candidate.toString()
                }
            }
        }
        return ""
    }

    /**
     * Appends one node's text to sb and queues its spans over the range from start to end. It then
     * recurses into TextNode children in order, so each child's range follows its parent's text.
     * Values left at -1, a null family or false flags produce no span. The foreground colour and
     * touch spans are always queued.
     */
    private fun createSpanOperations(
        ops: MutableList<SpanOperation>,
        sb: SpannableStringBuilder,
        textNode: TextNode,
        text: CharSequence?,
        useChild: Boolean
    ) {
        val start = sb.length
        var value = if (!TextUtils.isEmpty(text)) text.toString() else ""

        //HTML 实体解码
        if (textNode.decode) {
            value = StringEscapeUtils.unescapeHtml(value)
        }
        //按 space 属性替换空格
        if (!TextUtils.isEmpty(textNode.space) && !TextUtils.isEmpty(value)) {
            // htmlEncode escapes characters that would read as markup, and newlines become <br/>.
            // Html.fromHtml then gives back the text with its line breaks kept and each space
            // turned into an en space, em space or no-break space.
            value = TextUtils.htmlEncode(value).replace("\n", "<br/>")
            if ("ensp" == textNode.space) {
                value = Html.fromHtml(value.replace(" ".toRegex(), "&ensp;")).toString()
            } else if ("emsp" == textNode.space) {
                value = Html.fromHtml(value.replace(" ".toRegex(), "&emsp;")).toString()
            } else if ("nbsp" == textNode.space) {
                value = Html.fromHtml(value.replace(" ".toRegex(), "&nbsp;")).toString()
            }
        }
        sb.append(value)
        val end = sb.length
        // The spans cover only this node's own text. An empty value gives zero-length ranges.
        if (start in 0..end) {
            ops.add(SpanOperation(start, end, TextForegroundColorSpan(textNode.color)))

            if (textNode.mIsBackgroundColorSetProperty) {
                ops.add(SpanOperation(start, end, BackgroundColorSpan(textNode.mBackgroundColorProperty)))
            }
            // A letterSpacing of -1 means unset, and the span is added only from API 21.
            if (textNode.letterSpacing != -1f &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ) {
                ops.add(
                    SpanOperation(
                        start,
                        end,
                        TextMetricAffectingSpan(textNode.letterSpacing)
                    )
                )
            }

            // AbsoluteSizeSpan takes whole pixels, so a fontSize of 15.6 becomes 15.
            if (textNode.fontSize != -1f) {
                ops.add(SpanOperation(start, end, AbsoluteSizeSpan(textNode.fontSize.toInt())))
            }
            if (textNode.mFontStyle != -1 ||
                textNode.mFontWeight != -1 ||
                textNode.fontFamily != null
            ) {
                ops.add(
                    SpanOperation(
                        start,
                        end,
                        TextStyleSpan(
                            textNode.mFontStyle,
                            textNode.mFontWeight,
                            textNode.fontFamily,
                            textNode.pageId
                        )
                    )
                )
            }
            if (textNode.mIsUnderlineTextDecorationSet) {
                ops.add(SpanOperation(start, end, UnderlineSpan()))
            }
            if (textNode.mIsLineThroughTextDecorationSet) {
                ops.add(SpanOperation(start, end, StrikethroughSpan()))
            }

            if (textNode.textShadowOffsetDx != 0f || textNode.textShadowOffsetDy != 0f) {
                ops.add(
                    SpanOperation(
                        start,
                        end,
                        TextShadowSpan(
                            textNode.textShadowOffsetDx,
                            textNode.textShadowOffsetDy,
                            textNode.textShadowRadius,
                            textNode.textShadowColor
                        )
                    )
                )
            }

            // A fixed line height is added as a span only when neither a spacing multiplier nor
            // extra spacing is set, because those go to the layout's own line spacing.
            if (textNode.lineHeight != -1f &&
                textNode.lineSpacingMultiplier == -1f &&
                textNode.lineSpacingExtra == 0f
            ) {
                ops.add(SpanOperation(start, end, TextLineHeightSpan(textNode.lineHeight)))
            }
            // Every range gets a touch span carrying the app id, the page id and the node id.
            ops.add(
                SpanOperation(
                    start,
                    end,
                    TextTouchSpan(
                        textNode.pageNode.page.appid,
                        textNode.pageId,
                        textNode.id
                    )
                )
            )
        }
        // Non-text children add no text, but markUpdateSeen is still called on them just as on
        // text children.
        if (useChild) {
            for (i in 0 until textNode.childCount) {
                val child = textNode.getChildAt(i) as DomNode
                if (child is TextNode) {
                    createSpanOperations(ops, sb, child, child.value, true)
                }
                child.markUpdateSeen()
            }
        }
    }

    /**
     * Zero or negative values, including the -1 unset value, become 1, which is normal spacing.
     */
    private fun getLineSpacingMultiplier(lineSpacingMultiplier: Float): Float {
        return if (lineSpacingMultiplier <= 0) 1f else lineSpacingMultiplier
    }
}
