package io.dcloud.uniapp.ui.component;

import android.view.View;

import java.util.Map;

import io.dcloud.uniapp.runtime.Event;
import io.dcloud.uniapp.ui.IComponentHolder;

/**
 * The native side of a DOM node: owns the host view and applies attrs, styles, layout and events.
 * Java, so that callers can use both property and getter syntax on the same member.
 */
public interface IComponent {
    String getId();

    boolean isDestroyed();

    /** Removal pending: the component gets no onRenderFinish. */
    boolean isPreRemove();

    void setPreRemove(boolean preRemove);

    void onRenderStart();

    void onRenderFinish();

    IComponentData getComponentData();

    boolean hasHostView();

    /** Creates the host view once; later calls do nothing. */
    void createComponentHostView();

    View getHostView();

    /** Releases the host view without tearing it down, so another component can adopt it. */
    void deleteHostView();

    /** Adopts an existing view (recycling). */
    void replaceHostView(View view);

    /** Inserts child before anchor, or appends it when anchor is null. */
    void addChildComponent(IComponent child, IComponent anchor);

    /**
     * Also detaches the child's view from its parent group.
     */
    void removeChildComponent(IComponent child);

    int getChildCount();

    IComponent getChildAt(int index);

    IComponent getParent();

    /** Applies the stored attrs, styles, events and frame; works without a view. */
    void bindData();

    boolean isRenderFinish();

    /**
     * Reads the same flag as isRenderFinish.
     */
    boolean getRenderFinish();

    void setRenderFinish(boolean renderFinish);

    /**
     * Keys that the component does not handle go to the bound holder's property setter.
     */
    void updateComponentAttrs(Map<String, Object> attrs);

    void updateComponentStyles(Map<String, Object> styles);

    /** Frame in px relative to the parent component's view. */
    void updateComponentLayout(int left, int top, int width, int height);

    void updateExtra(Object extra);

    /**
     * Adding the first listened click or touch type hooks a gesture dispatcher on the host view.
     */
    void addEvent(String type);

    void removeEvent(String type);

    void sendEvent(String type, Event event);

    /**
     * Removes the view from its parent and drops the children, the parent and the events. The
     * children are not destroyed.
     */
    void destroy();

    void bindHolder(IComponentHolder holder);
}
