/*
 * Empty detail payload carried by FormResetEvent, with no fields.
 */
package io.dcloud.uniapp.framework

open class FormResetEventDetail {
}
