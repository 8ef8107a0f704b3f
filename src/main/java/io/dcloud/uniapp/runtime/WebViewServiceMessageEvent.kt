/*
 * A PageEvent of the given type that carries optional UTSJSONObject data.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject

class WebViewServiceMessageEvent(type: String, var data: UTSJSONObject?) : PageEvent(type)
