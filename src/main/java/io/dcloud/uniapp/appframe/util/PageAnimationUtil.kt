/*
 * Builds the page transition animations for a page frame being shown or closed, from an options
 * map whose "animationType" string picks a preset. startPageAnimation asks one builder for the
 * frame beneath (the relation frame) and another for the current frame, gives both the same
 * duration, and starts them. Only the current frame's start and end are passed on to the caller's
 * listener. The "custom" type reads nested maps under animationExtras.customAnimation and turns
 * them into translate, rotate, scale and alpha animations, with lengths given as a percentage of
 * the view size or as px. The two lookup methods at the end map the same type names to animation
 * resource ids, with 0 meaning no resource.
 */
package io.dcloud.uniapp.appframe.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

import io.dcloud.uniapp.R
import io.dcloud.uniapp.appframe.ui.PageFrameView
import io.dcloud.uniapp.util.UniUtil

/**
 * Holds no mutable state; every call works only on its arguments. Valid animType values are
 * PAGE_SHOW and PAGE_CLOSE, and any other value makes every builder return null or 0.
 */
object PageAnimationUtil {
  /**
   * Key names matched by the custom parsers. translate, rotate, scale and alpha are keys of the
   * "current"/"related" maps read by createCustomAnimation. The X/Y variants are only matched in
   * createCustomAnimator.
   */
  private val ALPHA = "alpha"
  private val ROTATE_X = "rotateX"
  private val ROTATE_Y = "rotateY"
  private val TRANSLATE_X = "translateX"
  private val TRANSLATE_Y = "translateY"
  private val TRANSLATE = "translate"
  private val ROTATE = "rotate"
  private val SCALE = "scale"
  private val SCALE_X = "scaleX"
  private val SCALE_Y = "scaleY"
  /**
   * Builds and starts both animations right away, using the frames' current sizes. A frame that
   * has not been laid out reports width and height 0, so its slides move 0 px. The listener sees
   * only the current frame's animation; the relation frame finishes on its own.
   */
  fun startPageAnimation(animType: Int, curFrameView: PageFrameView, relationFrame: PageFrameView?, animatorOption: Map<String, Any?>, listener: PageFrameView.PageAnimationListener) {
    // 根据 animatorOption 中的 animationDuration  设置动画的时长，如果未设置，则使用默认动画时长 250 ms
    val duration = if (animatorOption.containsKey("animationDuration")) UniUtil.getLong(animatorOption["animationDuration"], 250L) else 250L
    // A null relationFrame means there is no page underneath, so only the current frame animates.
    if (relationFrame != null) {
      val relationAnim: AnimationSet? = createRelationAnimation(relationFrame, animType, animatorOption)
      if (relationAnim != null) {
        relationAnim.setDuration(duration)
        // fillAfter holds the relation frame at its final transform, such as a quarter-width
        // shift, until the end callback. There, clearAnimation detaches the set, so the frame is
        // drawn at its untransformed position from then on.
        relationAnim.setFillAfter(true)
        relationAnim.setAnimationListener(object : Animation.AnimationListener {
          override fun onAnimationStart(a: Animation) {

          }

          override fun onAnimationEnd(a: Animation) {
            relationFrame.clearAnimation()
          }

          override fun onAnimationRepeat(a: Animation) {

          }
        })
        relationFrame.startAnimation(relationAnim)
      }
    }
    // No fillAfter here, so once the set ends the current frame is drawn at its layout position
    // again.
    val curAnim: AnimationSet? = createCurrentAnimation(curFrameView, animType, animatorOption)
    if (curAnim != null) {
      curAnim.setDuration(duration)
      curAnim.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) {
          listener.onAnimationStart(animation)
        }

        override fun onAnimationEnd(animation: Animation?) {
          listener.onAnimationEnd(animation)
        }

        override fun onAnimationRepeat(animation: Animation?) {}
      })
      curFrameView.startAnimation(curAnim)
    } else {
      // When no animation applies (an unknown type, or "custom" without a usable "current" map),
      // the listener still gets start then end right away with null. Callers waiting on the end
      // are therefore always notified.
      listener.onAnimationStart(null)
      listener.onAnimationEnd(null)
    }
  }

  /**
   * Only "pop-in" on show, "pop-in"/"pop-out" on close, and "custom" move the page beneath; every
   * other combination returns null. Example: width 1080 gives -1080 / 4 = -270. Show then moves
   * the page from 0 to -270 px, and close moves it from -270 back to 0. Integer division
   * truncates, so width 1081 also gives -270.
   */
  private fun createRelationAnimation(relationFrame: PageFrameView, animType: Int, animatorOption: Map<String, Any?>): AnimationSet? {
    val animationType = UniUtil.getString(animatorOption["animationType"])
    when (animType) {
      PAGE_SHOW -> if ("pop-in" == animationType) {
        val animationSet = AnimationSet(false)
        animationSet.addAnimation(TranslateAnimation(0f, (-relationFrame.getWidth() / 4).toFloat(), 0f, 0f))
        return animationSet
      } else if ("custom" == animationType) {
        // 自定义动画
        return loadRelationCustomAnimation(relationFrame, animatorOption)
      }
      // Close accepts the show name "pop-in" as well, so the type string used to open a page can
      // be passed again when it closes.
      PAGE_CLOSE -> when (animationType) {
        "pop-in", "pop-out" -> {
          val animationSet = AnimationSet(false)
          animationSet.addAnimation(TranslateAnimation((-relationFrame.getWidth() / 4).toFloat(), 0f, 0f, 0f))
          animationSet.interpolator = DecelerateInterpolator()
          return animationSet
        }
        "custom" ->                 // 自定义动画
          return loadRelationCustomAnimation(relationFrame, animatorOption)
      }
    }
    return null
  }

  /**
   * Walks animationExtras → customAnimation → related and returns null as soon as any level is
   * missing or not a map.
   */
  private fun loadRelationCustomAnimation(relationFrame: PageFrameView, animatorOption: Map<String, Any?>): AnimationSet? {
    // 自定义动画
    val animationExtras = UniUtil.getMap(animatorOption["animationExtras"])
    if (animationExtras != null && animationExtras.containsKey("customAnimation")) {
      val customJson = UniUtil.getMap(animationExtras["customAnimation"])
      if (customJson != null && customJson.containsKey("related")) {
        val related = UniUtil.getMap(customJson["related"])
        if (related != null) {
          return createCustomAnimation(relationFrame, related)
        }
      }
    }
    return null
  }

  /**
   * Show types bring the frame into place from outside the screen, from zero scale or from zero
   * alpha. Close types move it out again. Each close case also accepts the matching show name and
   * runs the reverse motion.
   */
  private fun createCurrentAnimation(curFrameView: PageFrameView, animType: Int, animatorOption: Map<String, Any?>): AnimationSet? {
    val animationType = UniUtil.getString(animatorOption["animationType"])
    when (animType) {
      PAGE_SHOW -> {
        when (animationType) {
          "slide-in-left" -> {
            val animationSet = AnimationSet(false)
            // Starts one full width to the left and ends at 0; width 1080 gives -1080 → 0, slowing
            // down as it arrives.
            val trans0 = TranslateAnimation(-curFrameView.getWidth().toFloat(), 0f, 0f, 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(trans0)
            return animationSet
          }
          "slide-in-right" -> {
            val animationSet = AnimationSet(false)
            val trans0 = TranslateAnimation(curFrameView.getWidth().toFloat(), 0f, 0f, 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(trans0)
            return animationSet
          }
          "slide-in-top" -> {
            val animationSet = AnimationSet(false)
            val trans0 = TranslateAnimation(0f, 0f, (-curFrameView.getHeight()).toFloat(), 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(trans0)
            return animationSet
          }
          "slide-in-bottom" -> {
            val animationSet = AnimationSet(false)
            val trans0 = TranslateAnimation(0f, 0f, curFrameView.getHeight().toFloat(), 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(trans0)
            return animationSet
          }
          "zoom-out" -> {
            val animationSet = AnimationSet(false)
            // Grows from scale 0 to 1 around the frame's centre, because both pivots are 0.5
            // relative to the frame itself.
            val scale = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animationSet.addAnimation(scale)
            return animationSet
          }
          "fade-in" -> {
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(AlphaAnimation(0f, 1f))
            return animationSet
          }
          "custom" ->                 // 自定义动画
            return loadCurrentCustomAnimation(curFrameView, animatorOption)
          "pop-in" -> {
            // For the current frame this matches "slide-in-right"; the difference lies in the
            // quarter-width shift that createRelationAnimation adds to the page beneath.
            val animationSet = AnimationSet(false)
            val transXAnimation = TranslateAnimation(curFrameView.getWidth().toFloat(), 0f, 0f, 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(transXAnimation)
            return animationSet
          }
        }
      }
      PAGE_CLOSE -> {
        when (animationType) {
          "slide-out-left", "slide-in-left" -> {
            val animationSet = AnimationSet(false)
            // Moves from 0 to minus the full width, so "slide-in-left" reverses the way it came
            // in: width 1080 gives 0 → -1080.
            val transXAnimation = TranslateAnimation(0f, (-curFrameView.getWidth()).toFloat(), 0f, 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(transXAnimation)
            return animationSet
          }
          "slide-out-right", "slide-in-right" -> {
            val animationSet = AnimationSet(false)
            val transXAnimation = TranslateAnimation(0f, curFrameView.getWidth().toFloat(), 0f, 0f).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(transXAnimation)
            return animationSet
          }
          "slide-out-top", "slide-in-top" -> {
            val animationSet = AnimationSet(false)
            val transYAnimation = TranslateAnimation(0f, 0f, 0f, (-curFrameView.getHeight()).toFloat()).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(transYAnimation)
            return animationSet
          }
          "slide-out-bottom", "slide-in-bottom" -> {
            val animationSet = AnimationSet(false)
            val transYAnimation = TranslateAnimation(0f, 0f, 0f, curFrameView.getHeight().toFloat()).also {
              it.interpolator = DecelerateInterpolator()
            }
            animationSet.addAnimation(transYAnimation)
            return animationSet
          }
          "zoom-out", "zoom-in" -> {
            val animationSet = AnimationSet(false)
            // Shrinks from full size to 0 around the centre, which reverses the show-time
            // "zoom-out".
            val scale = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
            animationSet.addAnimation(scale)
            return animationSet
          }
          "fade-out", "fade-in" -> {
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(AlphaAnimation(1f, 0f))
            return animationSet
          }
          "custom" ->                 // 自定义动画
            return loadCurrentCustomAnimation(curFrameView, animatorOption)
          "pop-out", "pop-in" -> {
            val animationSet = AnimationSet(false)
            // Moves off to the right by one full width, while the relation set brings the page
            // beneath from -width/4 back to 0.
            val transXAnimation = TranslateAnimation(0f, curFrameView.getWidth().toFloat(), 0f, 0f)
            animationSet.addAnimation(transXAnimation)
            return animationSet
          }
        }
      }
    }
    // Reached for an unknown animType or a type string with no case, which sends
    // startPageAnimation into its no-animation path.
    return null
  }

  /**
   * Same walk as loadRelationCustomAnimation, but reads the "current" map.
   */
  private fun loadCurrentCustomAnimation(curFrameView: PageFrameView, animatorOption: Map<String, Any?>): AnimationSet? {
    // 自定义动画
    val animationExtras = UniUtil.getMap(animatorOption["animationExtras"])
    if (animationExtras != null && animationExtras.containsKey("customAnimation")) {
      val customJson = UniUtil.getMap(animationExtras["customAnimation"])
      if (customJson != null && customJson.containsKey("current")) {
        val current = UniUtil.getMap(customJson["current"])
        if (current != null) {
          return createCustomAnimation(curFrameView, current)
        }
      }
    }
    return null
  }

  /**
   *  uni 中的位移、旋转、缩放、透明等个属性动画不支持自定义缓动函数，如果传入了，不生效。
   */
  private fun createCustomAnimation(frameView: PageFrameView, customJson: Map<String, Any?>?): AnimationSet? {
    // A null map gives null. AnimationSet(false) lets each child keep its own interpolator rather
    // than one shared by the set.
    val animationsMap = customJson ?: return null
    val animationSet = AnimationSet(false)
    val it: Iterator<String> = animationsMap.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      // Entries whose value is not a map, and keys other than the four names, are skipped without
      // error.
      val animations = UniUtil.getMap(animationsMap[key])
      if (animations != null) {
        when (key) {
          // Passes the frame's size at this moment, because percentages are resolved into absolute
          // pixels when the animation is built.
          TRANSLATE -> animationSet.addAnimation(parseTranslateAnimation(animations, frameView.getWidth(), frameView.getHeight()))
          ROTATE -> animationSet.addAnimation(parseRotateAnimation(animations, frameView.getWidth(), frameView.getHeight()))
          SCALE -> animationSet.addAnimation(parseScaleAnimation(animations, frameView.getWidth(), frameView.getHeight()))
          ALPHA -> animationSet.addAnimation(parseAlphaAnimation(animations))
        }
      }
    }
    // 判断动画是否为空
    if (animationSet.getAnimations().size > 0) {
      // Returns the set only when at least one animation was added; an empty set becomes null so
      // the caller treats it as having no animation.
      return animationSet
    }
    return null
  }

  /**
   * Any delta key that is absent stays 0. X values are measured against the width and Y values
   * against the height, and the results are used as absolute pixels. Example: "fromXDelta":"100%"
   * with width 1080 gives 1080 → 0 if toXDelta is absent. A present key whose value
   * UniUtil.getString turns into null makes the !! throw.
   */
  private fun parseTranslateAnimation(animationsMap: Map<String, Any?>, width: Int, height: Int): TranslateAnimation {
    var fromX = 0f
    var toX = 0f
    var fromY = 0f
    var toY = 0f
    val it: Iterator<String> = animationsMap.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      when (key) {
        "fromXDelta" -> fromX = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, width)
        "toXDelta" -> toX = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, width)
        "fromYDelta" -> fromY = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, height)
        "toYDelta" -> toY = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, height)
      }
    }
    return TranslateAnimation(fromX, toX, fromY, toY)
  }

  /**
   * Degrees are plain numbers with no unit parsing. The pivots are absolute pixels and default to
   * 0, the frame's top-left corner. Example: "pivotX":"50%" with width 1080 gives 540.
   */
  private fun parseRotateAnimation(animationsMap: Map<String, Any?>, width: Int, height: Int): RotateAnimation {
    var fromDegrees = 0f
    var toDegrees = 0f
    var pivotX = 0f
    var pivotY = 0f
    val it: Iterator<String> = animationsMap.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      when (key) {
        "fromDegrees" -> fromDegrees = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "toDegrees" -> toDegrees = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "pivotX" -> pivotX = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, width)
        "pivotY" -> pivotY = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, height)
      }
    }
    return RotateAnimation(fromDegrees, toDegrees, pivotX, pivotY)
  }

  /**
   * Scale factors default to 0, so an absent "toX" or "toY" ends the animation at zero size on
   * that axis. The pivot is resolved like the rotate pivot and defaults to the top-left corner.
   */
  private fun parseScaleAnimation(animationsMap: Map<String, Any?>, width: Int, height: Int): ScaleAnimation {
    var fromX = 0f
    var toX = 0f
    var fromY = 0f
    var toY = 0f
    var pivotX = 0f
    var pivotY = 0f
    val it: Iterator<String> = animationsMap.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      when (key) {
        "fromX" -> fromX = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "toX" -> toX = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "fromY" -> fromY = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "toY" -> toY = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "pivotX" -> pivotX = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, width)
        "pivotY" -> pivotY = parsePercentOrPx(UniUtil.getString(animationsMap[key])!!, height)
      }
    }
    return ScaleAnimation(fromX, toX, fromY, toY, pivotX, pivotY)
  }

  /**
   * Both alpha values default to 1, so an absent key leaves opacity at fully visible for that end.
   */
  private fun parseAlphaAnimation(animationsMap: Map<String, Any?>): AlphaAnimation {
    var fromAlpha = 1f
    var toAlpha = 1f
    val it: Iterator<String> = animationsMap.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      when (key) {
        "fromAlpha" -> fromAlpha = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
        "toAlpha" -> toAlpha = UniUtil.fastGetFloat(UniUtil.getString(animationsMap[key])!!)
      }
    }
    return AlphaAnimation(fromAlpha, toAlpha)
  }

  /**
   * 创建自定义动画
   */
  private fun createCustomAnimator(frameView: PageFrameView, customJson: Map<String, Any?>): Animator? {
    // Each recognised key adds one PropertyValuesHolder with a single value. An ObjectAnimator
    // given only a single value takes the property's current value as the start, so each value is
    // treated as a target. Translation values go through parsePercentOrPx; scale values are plain
    // factors.
    val animations: MutableList<PropertyValuesHolder> = ArrayList()
    val it: Iterator<String> = customJson.keys.iterator()
    while (it.hasNext()) {
      val key = it.next()
      val value = UniUtil.getString(customJson[key])
      if (value != null) {
        when (key) {
          TRANSLATE_X -> animations.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_X, parsePercentOrPx(value, frameView.width)))
          TRANSLATE_Y -> animations.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, parsePercentOrPx(value, frameView.height)))
          SCALE_X, SCALE_Y -> {
            val scale = UniUtil.fastGetFloat(value)
            if (SCALE_X == key) {
              animations.add(PropertyValuesHolder.ofFloat(View.SCALE_X, scale))
            } else {
              animations.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, scale))
            }
          }
          ROTATE_X, ROTATE_Y -> {
            var rotation: Float
            // A value ending in "deg" is taken as degrees: "90deg" gives 90. Any other value is
            // taken as radians: "1.5708" converts to about 90 degrees. The text before the last
            // "deg" is parsed.
            val indexOfDeg = value.lastIndexOf("deg")
            if (indexOfDeg != -1) {
              rotation = UniUtil.fastGetFloat(value.substring(0, indexOfDeg))
            } else {
              //如果没有deg，则把它按照弧度算，转换为角度
              rotation = Math.toDegrees(UniUtil.fastGetFloat(value).toDouble()).toFloat()
            }
            if (ROTATE_X == key) {
              animations.add(PropertyValuesHolder.ofFloat(View.ROTATION_X, rotation))
            } else {
              animations.add(PropertyValuesHolder.ofFloat(View.ROTATION_Y, rotation))
            }
          }
        }
      }
    }
    // With no recognised key there are no holders, and null is returned instead of an animator
    // that does nothing.
    if (animations.size > 0) {
      return ObjectAnimator.ofPropertyValuesHolder(frameView, *animations.toTypedArray())
    }
    return null
  }

  /**
   * 解析px,百分比
   */
  private fun parsePercentOrPx(valueStr: String, value100Percent: Int): Float {
    // The last '%' marks a percentage of value100Percent: "25%" of 1080 gives 270. Otherwise a
    // trailing "px" is stripped. With or without "px", the number goes through UniUtil.value2px,
    // so "px" and a bare number give the same result.
    val indexOfPer = valueStr.lastIndexOf('%')
    if (indexOfPer != -1) {
      return parsePercent(valueStr.substring(0, indexOfPer), value100Percent, 1)
    } else {
      val indexOfPx = valueStr.lastIndexOf("px")
      if (indexOfPx != -1) {
        return UniUtil.value2px(UniUtil.fastGetFloat(valueStr.substring(0, indexOfPx), 1))
      }
      return UniUtil.value2px(UniUtil.fastGetFloat(valueStr, 1))
    }
  }

  private fun parsePercent(percent: String, value100Percent: Int, precision: Int): Float {
    // The percentage is divided by 100 and then multiplied by the reference size: "50" with 1080
    // gives 0.5 × 1080 = 540.
    return UniUtil.fastGetFloat(percent, precision) / 100 * value100Percent
  }

  /**
   * Gives the resource id for the current page. Only the top, bottom and pop types are covered;
   * every other pair returns 0. Close again accepts the show name, as the builders do.
   */
  fun getCurrentAnimation(animType: Int, animationType: String): Int {
    when (animType) {
      PAGE_SHOW -> {
        when (animationType) {
          "slide-in-top" -> return R.anim.uniappx_slide_in_top
          "pop-in" -> return R.anim.uniappx_pop_in_enter
          "slide-in-bottom" -> return R.anim.uniappx_slide_in_bottom
        }
      }
      PAGE_CLOSE -> {
        when (animationType) {
          "pop-in", "pop-out" -> return R.anim.uniappx_pop_out_reenter
          "slide-in-top", "slide-out-top" -> return R.anim.uniappx_slide_out_top
          "slide-in-bottom", "slide-out-bottom" -> return R.anim.uniappx_slide_out_bottom
        }
      }
    }
    return 0
  }

  /**
   * Paired with getCurrentAnimation, covering the same type names, so a caller can look up both
   * pages with identical arguments. For the top and bottom slides the page beneath gets
   * uniappx_slide_static in both directions.
   */
  fun getRelationAnimation(animType: Int, animationType: String): Int {
    when (animType) {
      PAGE_SHOW -> {
        when (animationType) {
          "slide-in-top" -> return R.anim.uniappx_slide_static
          "pop-in" -> return R.anim.uniappx_pop_in_exit
          "slide-in-bottom" -> return R.anim.uniappx_slide_static
        }
      }
      PAGE_CLOSE -> {
        when (animationType) {
          "pop-in", "pop-out" -> return R.anim.uniappx_pop_out_return
          "slide-in-top", "slide-out-top" -> return R.anim.uniappx_slide_static
          "slide-in-bottom", "slide-out-bottom" -> return R.anim.uniappx_slide_static
        }
      }
    }
    return 0
  }

  /**
   * The two animType values accepted by the builders and lookups: 1 when a page is shown and 2
   * when it is closed.
   */
  const val PAGE_SHOW = 1
  const val PAGE_CLOSE = 2
}
