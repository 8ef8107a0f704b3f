/*
 * Shows the privacy prompt described by an AndroidPrivacyResponse. The caller sets the layout
 * through configLayoutXML, and the texts, styles and button listener through updateConfig, before
 * calling show. show inflates that layout, fills and colors its four views, and wires the buttons
 * to the listener. The show-privacy listener is only kept here, for others to read through
 * showPrivacyListener.
 */
package io.dcloud.uniapp.common.privacy

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.method.LinkMovementMethod
import android.view.Window
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.core.text.HtmlCompat

import io.dcloud.uniapp.R
import io.dcloud.uniapp.util.ResourceUtils
import io.dcloud.uniapp.util.UniUtil

/**
 * The privacy dialog: title, message (HTML, links open) and accept/refuse buttons from the
 * response and its styles. It cannot be cancelled; each button dismisses it and reports the
 * choice. The view is built in show(), so the layout and config can be set in any order.
 */
class CustomRichAlert(context: Activity) : Dialog(context) {
    private var privacyListener: PrivacyManager.IShowPrivacyListener? = null
    private var layoutId = 0
    private var response = AndroidPrivacyResponse()
    /**
     * Picks the second-dialog texts in show and lets disagreeMode.visitorEntry apply to a refusal.
     */
    private var isSecond = false
    private var clickListener: IClickButtonListener? = null

    var isSecondDialog = false

    /**
     * Reading this before setShowPrivacyListener throws a NullPointerException.
     */
    val showPrivacyListener: PrivacyManager.IShowPrivacyListener
        get() = privacyListener!!

    init {
        // Called in init because requestWindowFeature must come before setContentView, which show
        // calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCancelable(false)
    }

    fun setShowPrivacyListener(listener: PrivacyManager.IShowPrivacyListener) {
        privacyListener = listener
    }

    fun updateConfig(response: AndroidPrivacyResponse, isSecond: Boolean, listener: IClickButtonListener) {
        this.response = response
        this.isSecond = isSecond
        this.clickListener = listener
    }

    fun configLayoutXML(@LayoutRes layout: Int) {
        layoutId = layout
    }

    /** The second dialog falls back to the first dialog's texts where its own are missing. */
    override fun show() {
        // layoutId starts at 0, so configLayoutXML has to run before show.
        val view = layoutInflater.inflate(layoutId, null)
        val styles = response.styles
        view.background = GradientDrawable().apply {
            setColor(ResourceUtils.getColor(styles.backgroundColor, Color.WHITE))
            // borderRadius is a style string turned into px by UniUtil.value2px.
            cornerRadius = UniUtil.value2px(styles.borderRadius)
        }
        val second = response.second
        view.findViewById<TextView>(R.id.uniappx_privacy_title)!!.apply {
            text = (if (isSecond) second.title else null) ?: response.title
            setTextColor(ResourceUtils.getColor(styles.title.color, Color.BLACK))
        }
        view.findViewById<TextView>(R.id.uniappx_privacy_message)!!.apply {
            text = HtmlCompat.fromHtml((if (isSecond) second.message else null) ?: response.message ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
            // LinkMovementMethod makes the links in the HTML message respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        view.findViewById<TextView>(R.id.uniappx_privacy_accept)!!.apply {
            text = (if (isSecond) second.buttonAccept else null) ?: response.buttonAccept
            setTextColor(ResourceUtils.getColor(styles.buttonAccept.color, Color.BLACK))
            setOnClickListener {
                // The dialog is dismissed before the listener runs, so a listener that shows the
                // second dialog does so with this one already closing.
                dismiss()
                clickListener?.onSure(response.version)
            }
        }
        view.findViewById<TextView>(R.id.uniappx_privacy_refuse)!!.apply {
            text = (if (isSecond) second.buttonRefuse else null) ?: response.buttonRefuse
            setTextColor(ResourceUtils.getColor(styles.buttonRefuse.color, Color.BLACK))
            setOnClickListener {
                dismiss()
                // Only a refusal in the second dialog with visitorEntry set reports onVisitor;
                // every other refusal reports onCancel.
                if (isSecond && response.disagreeMode.visitorEntry) {
                    clickListener?.onVisitor()
                } else {
                    clickListener?.onCancel()
                }
            }
        }
        setContentView(view)
        // A transparent window background leaves only the view's rounded GradientDrawable visible.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        super.show()
    }

    interface IClickButtonListener {
        /** [version] is the accepted privacy version. */
        fun onSure(version: String)
        fun onCancel()
        fun onVisitor()
    }
}
