/*
 * Stand-in for this variant of the draggable panel's listener: the served library's listener
 * under the name the app uses.
 */
package com.drag;

public interface DraggableListener extends com.github.pedrovgs.DraggableListener {
}
