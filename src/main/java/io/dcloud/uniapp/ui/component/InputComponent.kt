package io.dcloud.uniapp.ui.component
