package io.dcloud.uniapp.ui.view.webview.interfaces
