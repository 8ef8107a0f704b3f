/*
 * Payload holding one immutable Float dy, which RefresherEvent carries.
 */
package io.dcloud.uniapp.runtime

class RefresherEventDetail(
    val dy: Float
) {}
