package io.dcloud.uniapp.runtime;

import android.content.Context;
import android.graphics.Typeface;

import io.dcloud.uniapp.appframe.AppConfig;
import io.dcloud.uniapp.appframe.UniAppResource;
import io.dcloud.uniapp.appframe.common.KeyEventHelper;
import io.dcloud.uniapp.interfaces.IDomManager;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One running app. Declared in Java so Kotlin callers can use both app.appid and app.getAppid().
 */
public interface IApp {
    String getAppid();

    AppConfig getAppConfig();

    /** The Application context. */
    Context getContext();

    IPageManager getPageManager();

    IPopupManager getPopupManager();

    KeyEventHelper getKeyEventHelper();

    IDomManager getDomManager();

    UniAppResource getAppResource();

    /** Fonts loaded for the whole app, by family name. */
    Map<String, Typeface> getFonts();

    /**
     * Registers a callback for an app-level event.
     */
    void addAppEventListener(String event, Function1<? super Event, Unit> callback);

    void onShow();

    void onHide();

    /**
     * Called after the app has been closed, after onHide.
     */
    void onClosed();

    void quit();

    /**
     * Restarts the running app.
     */
    void restartApp();

    /** True when back was handled; false leaves it to the activity (the last page). */
    boolean onBackPressed();
}
