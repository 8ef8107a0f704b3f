package io.dcloud.uts

import kotlin.text.MatchGroupCollection
import kotlin.text.MatchResult
import kotlin.text.Regex
import kotlin.text.RegexOption

class UTSRegExp {
    constructor(reg: String) {
        hostReg = reg
        source = reg
        hostMode = ""
    }

    constructor(reg: String, mode: String) {
        hostReg = reg
        hostMode = mode
        if (mode.indexOf("g") > -1) global = true
        if (mode.indexOf("i") > -1) ignoreCase = true
        if (mode.indexOf("u") > -1) unicode = true
        if (mode.indexOf("m") > -1) multiline = true
        if (mode.indexOf("s") > -1) dotAll = true
        if (mode.indexOf("y") > -1) sticky = true
        // sticky matching takes precedence over global matching
        if (sticky) {
            global = false
        }
        if (mode.indexOf("d") > -1) hasIndices = true
        flags = mode.toSortedSet().joinToString("")
        source = reg
    }

    var source: String = "";
    var flags: String = "";
    var global: Boolean = false;
    var ignoreCase: Boolean = false;
    var unicode: Boolean = false;
    var multiline: Boolean = false;
    var dotAll: Boolean = false;
    var sticky: Boolean = false;
    var hasIndices: Boolean = false;

    var hostReg: String = ""
    var hostMode: String = ""

    var lastIndex: Int = 0

    class RegExpExecArray constructor(matchResult: MatchResult, str: String) : UTSArray<String?>() {

        var index: Int = matchResult.range.first;
        var group: MatchGroupCollection?
        var input: String

        val indices: List<Array<Int>>? = null

        init {
            group = matchResult.groups;
            for (g in group!!) {
                if (g == null) {
                    add(g)
                } else {
                    add(g.value)
                }
            }
            input = str
        }

        fun getData(): List<String?> {
            return this.toKotlinList()
        }

        override fun toString(): String {
            return "Array " + JSON.stringify(this.toKotlinList())
        }
    }


    fun toRegex(): Regex {
        val options = mutableSetOf<RegexOption>()
        if (this.ignoreCase) {
            options.add(RegexOption.IGNORE_CASE)
        }
        if (this.multiline) {
            options.add(RegexOption.MULTILINE)
        }
        if (this.dotAll) {
            options.add(RegexOption.DOT_MATCHES_ALL)
        }
        return Regex(this.hostReg, options)
    }

    fun exec(input: String): RegExpExecArray? {
        val reg = toRegex()
        if (this.global == true) {
            var startIndex = this.lastIndex;
            if (startIndex < 0) {
                startIndex = 0
            }
            val matchResult = reg.find(input, startIndex);
            if (matchResult == null) {
                this.lastIndex = 0
                return null;
            } else {
                this.lastIndex = matchResult.range.last + 1
                return RegExpExecArray(matchResult, input);
            }
        }
        if (this.sticky == true) {
            val matchResult = reg.find(input, this.lastIndex);
            if (matchResult == null || matchResult.range.first != this.lastIndex) {
                this.lastIndex = 0
                return null
            }
            this.lastIndex = matchResult.range.last + 1
            return RegExpExecArray(matchResult, input);
        }
        this.lastIndex = 0;
        val matchResult = reg.find(input, 0);
        if (matchResult == null) {
            return null;
        } else {
            return RegExpExecArray(matchResult, input);
        }
    }

    fun test(input: String): Boolean {
        val reg = toRegex();
        if (this.global == true) {
            var startIndex = this.lastIndex;
            if (startIndex < 0) {
                startIndex = 0
            }
            val matchResult = reg.find(input, startIndex);
            if (matchResult == null) {
                this.lastIndex = 0
                return false
            } else {
                this.lastIndex = matchResult.range.last + 1
                return true;
            }
        } else {
            if (this.sticky == true) {
                val matchResult = reg.find(input, this.lastIndex);
                if (matchResult == null) {
                    return false
                }
                if (matchResult.range.first == this.lastIndex) {
                    this.lastIndex = matchResult.range.last + 1
                    return true
                } else {
                    this.lastIndex = 0
                    return false
                }
            }
            this.lastIndex = 0;
            val matchResult = reg.find(input, 0);
            if (matchResult?.groups == null) {
                return false;
            } else {
                if (reg.find(input, 0)?.groups!!.isEmpty()) {
                    return false
                }

            }
            return true;
        }
    }


    override fun toString(): String {
        return ("/" + this.hostReg + "/" + this.hostMode)
    }
}
