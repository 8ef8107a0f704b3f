package io.dcloud.uniapp.runtime

/**
 * A page's navigation bar; IPage.navigationBar is null when the page uses a custom navigation
 * style.
 */
interface INavigationBar
