/*
 * Holds a nullable message map, and toJSON passes that map, even when null, to a new
 * UTSJSONObject.
 */
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.json.IJsonStringify

class WebViewMessageEventDetail(
    var data: Map<String, Any?>?
) : IJsonStringify {
    override fun toJSON(): Any? {
        return UTSJSONObject(data)
    }
}
