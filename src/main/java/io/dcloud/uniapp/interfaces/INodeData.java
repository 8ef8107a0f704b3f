package io.dcloud.uniapp.interfaces;

import java.util.Map;

/**
 * The data a node is created from: its id, tag name, style and attributes. Java, so Kotlin callers
 * can use both {@code data.id} and {@code data.getId()}.
 */
public interface INodeData {
    /**
     * The id, which setId can replace after creation.
     */
    String getId();

    void setId(String id);

    String getName();

    Map<String, Object> getStyle();

    Map<String, Object> getAttrs();
}
