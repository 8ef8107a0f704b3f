package io.dcloud.uniapp.ui.component

/**
 * A component that places its children's views inside its own.
 */
interface IContainerComponent : IComponent {
    /** Creates the child's view and inserts it at the child's index among the component children. */
    fun createChildViewAt(child: IComponent)
}
