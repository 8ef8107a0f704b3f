package io.dcloud.uniapp.runtime

/**
 * Marks a type that is part of the public page API.
 */
annotation class UniPublic
