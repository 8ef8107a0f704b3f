/*
 * Node contract for a comment, which carries its text as a mutable string.
 */
package io.dcloud.uniapp.interfaces

import io.dcloud.uniapp.runtime.INode

interface IComment:INode {
    var text: String
}
