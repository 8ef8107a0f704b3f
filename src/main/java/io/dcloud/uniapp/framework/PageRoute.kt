/*
 * Describes one route: its path, its CreateVueComponent, its PageMeta and its style map. Every
 * field except needLogin is required and marked JsonNotNull. needLogin defaults to null, which
 * leaves the login requirement unspecified.
 */
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.Map
import io.dcloud.uts.UTSObject

open class PageRoute: UTSObject {
    @JsonNotNull
    var path: String
    @JsonNotNull
    var component: CreateVueComponent
    @JsonNotNull
    var meta: PageMeta
    @JsonNotNull
    var style: Map<String, Any>
    var needLogin: Boolean? = null
    constructor(@JsonNotNull path: String, @JsonNotNull component: CreateVueComponent, @JsonNotNull meta: PageMeta, @JsonNotNull style: Map<String, Any>, needLogin: Boolean? = null): super() {
        this.path = path
        this.component = component
        this.meta = meta
        this.style = style
        this.needLogin = needLogin
    }
}
