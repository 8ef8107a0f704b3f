/*
 * Decides whether the app must show a privacy-consent dialog, shows it, and records the user's
 * answer in a private SharedPreferences file. init loads the config from the app's assets, or from
 * a passed JSON, into the shared androidPrivacyJson. It then fills missing sections with defaults
 * and localizes the texts. The other methods read that object, so init (or isPrivacyAllRight or
 * isPrivacyVersionChange, which call it) must run before showPrivacyDialog. The stored choice is
 * "1" for accepted, "0" for not accepted or pending, and "" once a version change clears it;
 * CustomRichAlert button callbacks update it and notify an IShowPrivacyListener.
 */
package io.dcloud.uniapp.common.privacy

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSONObject
import io.dcloud.uniapp.R
import io.dcloud.uniapp.UniAppActivity
import io.dcloud.uniapp.appframe.activity.AppLaunchActivity
import io.dcloud.uniapp.util.LanguageUtil
import java.io.InputStream

object PrivacyManager {

    /**
     * Every key below is stored in this one file, which is opened with MODE_PRIVATE each time it
     * is used.
     */
    const val privacyConfigSPFile = "privacy_config_uni_sp_file"
    /**
     * Holds the version that was current when the user last accepted; only onSure writes it.
     */
    const val privacyVersionConfigKey = "privacy_config_version_uni_current_key"
    /**
     * Int flag that is set to 1 after the user refuses and reset to 0 when the stored version
     * changes.
     */
    const val privacyChooseDisagreeConfigKey =
        "privacy_config_choose_disagree_uni_current_key"
    /**
     * Default for the stored version, so shouldShowDialog can tell "never accepted" from "accepted
     * an older version".
     */
    const val EMPTY_PRIVACY_JSON_VERSION = "emptyPrivacyVersion"

    /**
     * Makes init a no-op until reInit or isPrivacyVersionChange clears it.
     */
    private var hasInit = false
    /**
     * Shared config read by every check and by the dialog; it is replaced only when init reads the
     * asset file.
     */
    var androidPrivacyJson = AndroidPrivacyResponse()
    /**
     * Holds at most one alert; showPrivacyDialog dismisses the old one before creating another.
     */
    private var currentAlert: CustomRichAlert? = null

    const val privacyUserChooseConfigKey = "privacy_config_user_choose_uni_current_key"
    /**
     * Sets the choice to "0", so later checks treat privacy as not accepted; commit writes
     * synchronously.
     */
    fun resetPrivacyLocalConfig(context: Context) {
        context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
            .edit().putString(privacyUserChooseConfigKey, "0").commit()
    }

    /**
     * 配置升级，重新配置
     */
    fun reInit(context: AppLaunchActivity, jsonObject: JSONObject?) {
        // Both branches clear hasInit so that init runs again; a null JSON makes init read the
        // asset file.
        if (jsonObject != null) {
            hasInit = false
            init(context, jsonObject)
        } else {
            hasInit = false
            init(context)
        }
    }

    fun init(context: AppLaunchActivity, privacyJson: JSONObject? = null) {
        if (hasInit) {
            return
        }
        var json = privacyJson
        val appId = context.appid
        val assetsPath = "$appId/www/androidPrivacy.json"
        // The asset is read only when no JSON is passed or the appid is blank; for example, appid
        // "abc" gives "apps/abc/www/androidPrivacy.json". If a JSON is passed with a valid appid,
        // androidPrivacyJson keeps its current value and the JSON feeds only the locale lookups.
        if (json == null || appId.isNullOrBlank()) {
            val jsonContent = getFromAssets(context = context, "apps/$assetsPath")
            if (!TextUtils.isEmpty(jsonContent)) {
                var dataModel: AndroidPrivacyResponse? = null
                // The same text is parsed twice: once into the typed model and once into a raw
                // JSONObject used for the *Locales lookups. If either parse fails, both results
                // are dropped and defaults apply.
                try {
                    val parsedModel =
                        JSONObject.parseObject(jsonContent, AndroidPrivacyResponse::class.java)
                    json = JSONObject.parseObject(jsonContent)
                    dataModel = parsedModel
                } catch (e: Exception) {
                    // 非法代码，格式错误
                    Log.e("uniapp", "privacy json format error")
                    json = null
                }
                androidPrivacyJson = if (dataModel != null) {
                    dataModel
                } else {
                    AndroidPrivacyResponse()
                }
            } else {
                json = null
            }
        }
        // An empty object lets the locale lookups below run without null checks on json.
        if (json == null) {
            json = JSONObject()
        }
        if (androidPrivacyJson == null) {
            androidPrivacyJson = AndroidPrivacyResponse()
        }
        // Fills absent nested sections so that later code can dereference second, styles and their
        // title and button parts.
        if (androidPrivacyJson.second == null) {
            androidPrivacyJson.second = AndroidPrivacyResponse.SecondDTO()
        }
        if (androidPrivacyJson.styles == null) {
            androidPrivacyJson.styles = AndroidPrivacyResponse.StylesDTO()
        }
        if (androidPrivacyJson.styles.title == null) {
            androidPrivacyJson.styles.title = AndroidPrivacyResponse.StylesDTO.TitleDTO()
        }
        if (androidPrivacyJson.styles.buttonRefuse == null) {
            androidPrivacyJson.styles.buttonRefuse = AndroidPrivacyResponse.StylesDTO.ButtonRefuseDTO()
        }
        if (androidPrivacyJson.styles.buttonAccept == null) {
            androidPrivacyJson.styles.buttonAccept = AndroidPrivacyResponse.StylesDTO.ButtonAcceptDTO()
        }
        // Each *Locales object is passed to LanguageUtil.getString together with the current text,
        // and the result replaces that text. A missing locale object leaves the text unchanged.
        var localeJsonObject = json.getJSONObject("titleLocales")
        if (localeJsonObject != null) {
            androidPrivacyJson.title = LanguageUtil.getString(localeJsonObject,androidPrivacyJson.title)
        }
        localeJsonObject = json.getJSONObject("messageLocales")
        if (localeJsonObject != null) {
            androidPrivacyJson.message = LanguageUtil.getString(localeJsonObject,androidPrivacyJson.message)
        }
        localeJsonObject = json.getJSONObject("buttonAcceptLocales")
        if (localeJsonObject != null) {
            androidPrivacyJson.buttonAccept = LanguageUtil.getString(localeJsonObject, androidPrivacyJson.buttonAccept)
        }
        localeJsonObject = json.getJSONObject("buttonRefuseLocales")
        if (localeJsonObject != null) {
            androidPrivacyJson.buttonRefuse = LanguageUtil.getString(localeJsonObject, androidPrivacyJson.buttonRefuse)
        }

        // The second dialog's texts are localized only when the JSON has a "second" object.
        val secondJsonObject = json.getJSONObject("second")
        if (secondJsonObject != null) {
            localeJsonObject = secondJsonObject.getJSONObject("titleLocales")
            if (localeJsonObject != null) {
                androidPrivacyJson.second.title = LanguageUtil.getString(localeJsonObject, androidPrivacyJson.second.title)
            }
            localeJsonObject = secondJsonObject.getJSONObject("messageLocales")
            if (localeJsonObject != null) {
                androidPrivacyJson.second.message = LanguageUtil.getString(localeJsonObject, androidPrivacyJson.second.message)
            }
            localeJsonObject = secondJsonObject.getJSONObject("buttonAcceptLocales")
            if (localeJsonObject != null) {
                androidPrivacyJson.second.buttonAccept =
                    LanguageUtil.getString(localeJsonObject, androidPrivacyJson.second.buttonAccept)
            }
            localeJsonObject = secondJsonObject.getJSONObject("buttonRefuseLocales")
            if (localeJsonObject != null) {
                androidPrivacyJson.second.buttonRefuse =
                    LanguageUtil.getString(localeJsonObject, androidPrivacyJson.second.buttonRefuse)
            }
        }

        // 样式缺省值
        if (TextUtils.isEmpty(androidPrivacyJson.styles.backgroundColor)) {
            // Missing styles fall back to a white background, 10px corners, and black title and
            // button text.
            androidPrivacyJson.styles.backgroundColor = "#FFFFFF"
        }
        if (TextUtils.isEmpty(androidPrivacyJson.styles.borderRadius)) {
            androidPrivacyJson.styles.borderRadius = "10px"
        }

        if (TextUtils.isEmpty(androidPrivacyJson.styles.title.color)) {
            androidPrivacyJson.styles.title.color = "#000000"
        }

        if (TextUtils.isEmpty(androidPrivacyJson.styles.buttonAccept.color)) {
            androidPrivacyJson.styles.buttonAccept.color = "#000000"
        }

        if (TextUtils.isEmpty(androidPrivacyJson.styles.buttonRefuse.color)) {
            androidPrivacyJson.styles.buttonRefuse.color = "#000000"
        }

        if (TextUtils.isEmpty(androidPrivacyJson.buttonAccept)) {
            androidPrivacyJson.styles.buttonAccept.color = "#000000"
        }
        if (TextUtils.isEmpty(androidPrivacyJson.styles.buttonRefuse.color)) {
            androidPrivacyJson.styles.buttonRefuse.color = "#000000"
        }

        // This is set only at the end, so an exception above leaves hasInit false and the next
        // call retries.
        hasInit = true
    }

    /**
     * Unlike shouldShowDialog, the prompt comparison here ignores case, so "Template" matches; a
     * stored "0" with that prompt gives true, and a stored "1" gives false.
     */
    fun isPrivacyAllRight(context: AppLaunchActivity): Boolean {
        if (!hasInit) {
            init(context)
        }
        val prompt = androidPrivacyJson.prompt

        val userChoose = context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
            .getString(privacyUserChooseConfigKey, "")
        // True while the user has not accepted and the prompt is "template" (ignoring case).
        return (userChoose.isNullOrEmpty() || userChoose != "1") &&
                prompt.equals("template", true)
    }


    /**
     * Always reloads the config first; the cast throws ClassCastException for an activity that is
     * not an AppLaunchActivity. Returns true when the prompt is exactly "template" and the stored
     * version differs from the config; for example, a stored "" (never accepted) against "1.0"
     * gives true.
     */
    fun isPrivacyVersionChange(context: UniAppActivity): Boolean {
        hasInit = false
        init(context as AppLaunchActivity)
        val prompt = androidPrivacyJson.prompt
        if ("template".equals(prompt)) {
            if (context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
                    .getString(privacyVersionConfigKey, "") != androidPrivacyJson.version
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Reads the whole asset as UTF-8 text, sizing the buffer from available(); any failure, such
     * as a missing file, yields "".
     */
    private fun getFromAssets(context: Context, fileName: String): String {
        return try {
            val stream: InputStream = context.resources.assets.open(fileName)
            val bytes = ByteArray(stream.available())
            stream.use { it.read(bytes) }
            String(bytes, Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Besides answering, this writes the choice key: every path that returns true first sets it to
     * "0", marking the dialog as pending.
     */
    private fun shouldShowDialog(context: Context): Boolean {
        val sharedPreferences =
            context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
        val lastPrivacyVersion =
            sharedPreferences.getString(privacyVersionConfigKey, EMPTY_PRIVACY_JSON_VERSION)
        val lastChooseDisagree = sharedPreferences.getInt(privacyChooseDisagreeConfigKey, 0)

        // 版本升级
        if ((lastPrivacyVersion != androidPrivacyJson.version && EMPTY_PRIVACY_JSON_VERSION != lastPrivacyVersion)) {
            // The earlier refusal and choice are discarded, so the user must decide again for the
            // new version.
            sharedPreferences.edit().putInt(privacyChooseDisagreeConfigKey, 0).apply()
            sharedPreferences.edit().putString(privacyUserChooseConfigKey, "").commit()
            // template模板
            if (!androidPrivacyJson.prompt.equals("template")) {
                return false
            } else {
                sharedPreferences.edit().putString(privacyUserChooseConfigKey, "0").commit()
                return true
            }
        } else {
            if (androidPrivacyJson.prompt.equals("template")) {
                // With a refuse or visitor mode and showAlways off, a stored refusal (flag 1)
                // suppresses the dialog; with showAlways on, the dialog is shown again.
                if (androidPrivacyJson.disagreeMode.support || androidPrivacyJson.disagreeMode.visitorEntry) {
                    if (!androidPrivacyJson.disagreeMode.showAlways) {
                        if (lastChooseDisagree == 1) {
                            return false
                        }
                    }
                }
                // An accepted choice suppresses the dialog while the version is unchanged.
                if ("1" == sharedPreferences.getString(privacyUserChooseConfigKey, "")) {
                    return false
                }
                // 标记为未同意，等待用户选择
                sharedPreferences.edit().putString(privacyUserChooseConfigKey, "0").commit()
                return true
            }
        }

        return false
    }

    /**
     * Shows the first or second dialog, or reports onNoNeedShow with the prompt when
     * shouldShowDialog returns false.
     */
    fun showPrivacyDialog(
        context: Activity,
        showPrivacyListener: IShowPrivacyListener,
        isSecond: Boolean,
        isReShow: Boolean
    ) {
        if (!shouldShowDialog(context)) {
            // 无隐私框配置/无需显示
            showPrivacyListener.onNoNeedShow(androidPrivacyJson.prompt)
            return
        }
        val pref = context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
        val config = object : CustomRichAlert.IClickButtonListener {
            // The version comes from the alert; storing it is what later lets shouldShowDialog and
            // isPrivacyVersionChange detect an upgrade.
            override fun onSure(version: String) {
                context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE).edit()
                    .putString(privacyVersionConfigKey, version).apply()
                pref.edit().putString(privacyUserChooseConfigKey, "1").commit()
                showPrivacyListener.onSure()
            }

            // Unlike onVisitor, a refusal also sets the refusal flag that shouldShowDialog uses to
            // suppress the dialog; this flag is written only after the listener has been called.
            override fun onCancel() {
                pref.edit().putString(privacyUserChooseConfigKey, "0").commit()
                showPrivacyListener.onCancel(androidPrivacyJson)
                context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE).edit()
                    .putInt(privacyChooseDisagreeConfigKey, 1).apply()
            }

            // Visitor entry leaves the choice at "0" and sets no refusal flag, so the dialog can
            // appear again next time.
            override fun onVisitor() {
                pref.edit().putString(privacyUserChooseConfigKey, "0").commit()
                showPrivacyListener.onVisitor(androidPrivacyJson)
            }
        }
        if (currentAlert != null) {
            currentAlert!!.dismiss()
            currentAlert = null
        }
        // isSecond picks the layout and the flag that restartPrivacyDialogIfNeed reads back; the
        // two branches call updateConfig and configLayoutXML in opposite orders.
        if (isSecond) {
            currentAlert = CustomRichAlert(context)
            currentAlert!!.setShowPrivacyListener(showPrivacyListener)
            currentAlert!!.isSecondDialog = true
            currentAlert!!.updateConfig(androidPrivacyJson, true, config)
            currentAlert!!.configLayoutXML(R.layout.uniappx_custom_privacy_second_dialog_layout)
            currentAlert!!.show()
        } else {
            currentAlert = CustomRichAlert(context)
            currentAlert!!.setShowPrivacyListener(showPrivacyListener)
            currentAlert!!.isSecondDialog = false
            currentAlert!!.configLayoutXML(R.layout.uniappx_custom_privacy_dialog_layout)
            currentAlert!!.updateConfig(androidPrivacyJson, false, config)
            currentAlert!!.show()
        }
    }

    /**
     * Writes the choice directly, "1" for allow and "0" otherwise, leaving the version and refusal
     * keys as they are.
     */
    fun setAgreePrivacy(context: Context, isAllow: Boolean) {
        val sharedPreferences =
            context.getSharedPreferences(privacyConfigSPFile, Context.MODE_PRIVATE)
        sharedPreferences.edit()
            .putString(privacyUserChooseConfigKey, if (isAllow) "1" else "0").commit()
    }

    /**
     * Rebuilds a visible alert on the given activity, reusing its listener and its first or second
     * kind. shouldShowDialog runs again, so the new alert appears only if its conditions still
     * hold. Nothing happens when there is no alert or it is hidden.
     */
    fun restartPrivacyDialogIfNeed(context: Activity) {
        currentAlert?.apply {
            if (isShowing) {
                val listener = showPrivacyListener
                val secondDialog = isSecondDialog
                dismiss()
                currentAlert = null
                showPrivacyDialog(context, listener, secondDialog, true)
            }
        }
    }

    /**
     * Receives the outcome of showPrivacyDialog; onCancel and onVisitor get the current shared
     * config.
     */
    interface IShowPrivacyListener {
        /**
         * @param prompt 无需显示隐私协议弹框时配置的prompt取值
         */
        fun onNoNeedShow(prompt: String?)

        fun onSure()
        fun onCancel(response: AndroidPrivacyResponse)
        fun onVisitor(response: AndroidPrivacyResponse)
    }
}
