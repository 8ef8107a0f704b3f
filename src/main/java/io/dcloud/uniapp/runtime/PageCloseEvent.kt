/*
 * Event that extends AppEvent rather than PageEvent and holds a mutable url string.
 */
package io.dcloud.uniapp.runtime

class PageCloseEvent(type: String, var url: String) : AppEvent(type) {}
