package io.dcloud.uniapp.interfaces

/**
 * Marks the task that ends a batch; it runs after the other queued tasks of that batch.
 */
interface IFinishTask : IDomTask
