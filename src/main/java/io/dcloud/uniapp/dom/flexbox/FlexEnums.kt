package io.dcloud.uniapp.dom.flexbox

/**
 * Matches a CSS keyword to the constant named like it ("flex-start" -> FLEX_START, case ignored);
 * anything else gives default.
 */
internal inline fun <reified E : Enum<E>> cssEnum(s: String, default: E): E =
    enumValues<E>().firstOrNull { it.name.replace('_', '-').equals(s.trim(), true) } ?: default

/** flex-direction. */
enum class FlexCSSDirection {
    /**
     * Constant names must stay the CSS keyword with '-' written as '_', or fromString stops
     * matching. INVALID matches the text "invalid" like any other name.
     */
    ROW, ROW_REVERSE, COLUMN, COLUMN_REVERSE, INVALID;

    companion object {
        fun fromString(s: String, default: FlexCSSDirection) = cssEnum(s, default)
    }
}

enum class FlexWrap {
    NOWRAP, WRAP, WRAP_REVERSE, INVALID;

    companion object {
        fun fromString(s: String, default: FlexWrap) = cssEnum(s, default)
    }
}

/** Text direction (CSS direction); INHERIT takes the parent's. */
enum class FlexDirection { INHERIT, LTR, RTL }

enum class FlexJustify {
    FLEX_START, CENTER, FLEX_END, SPACE_BETWEEN, SPACE_AROUND, SPACE_EVENLY;

    companion object {
        fun fromString(s: String, default: FlexJustify) = cssEnum(s, default)
    }
}

/** align-items, align-self (AUTO = the parent's align-items) and align-content. */
enum class FlexAlign {
    /**
     * AUTO only means something for align-self; FlexNode resolves it to the parent's align-items.
     */
    AUTO, FLEX_START, CENTER, FLEX_END, STRETCH, BASELINE, SPACE_BETWEEN, SPACE_AROUND;

    companion object {
        fun fromString(s: String, default: FlexAlign) = cssEnum(s, default)
    }
}

/** SCROLL leaves the children's main axis unbounded, so they keep their own size along it. */
enum class FlexOverflow { VISIBLE, HIDDEN, SCROLL }

enum class FlexPositionType { RELATIVE, ABSOLUTE }

/**
 * BORDER_BOX: style sizes include padding and border. CONTENT_BOX: FlexNode adds them on top.
 */
enum class CSSBoxSizing { BORDER_BOX, CONTENT_BOX }

/** Border style per edge; NONE makes the edge's border width count as 0 in layout. */
enum class CssBorderStyle { NONE, SOLID, DASHED, DOTTED }

/**
 * How a measure function must treat an offered size: UNDEFINED = no limit, EXACTLY = take it,
 * AT_MOST = shrink-wrap up to it.
 */
enum class FlexMeasureMode { UNDEFINED, EXACTLY, AT_MOST }
