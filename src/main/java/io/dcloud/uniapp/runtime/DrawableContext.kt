package io.dcloud.uniapp.runtime

/**
 * Drawing context of a node (DomNode.drawableContext).
 */
interface DrawableContext
