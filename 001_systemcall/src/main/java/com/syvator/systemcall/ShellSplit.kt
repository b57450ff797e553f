/*
 * Scans the characters once, tracking escape and quote state, and cuts a token at each unquoted
 * whitespace run.
 */
package com.syvator.systemcall

// Splits a command line into tokens, honouring single/double quotes and backslash escapes.

fun shellSplit(string: CharSequence): List<String> {
    var escaping = false
    var quoteChar = ' '
    var quoting = false
    var current = StringBuilder()
    val tokens = ArrayList<String>()

    for (character in string) {
        if (escaping) {
            current.append(character)
            escaping = false
        } else if (character == '\\' && (!quoting || quoteChar != '\'')) {
            escaping = true
        } else if (quoting && character == quoteChar) {
            quoting = false
        } else if (!quoting && (character == '\'' || character == '"')) {
            quoting = true
            quoteChar = character
        } else if (!quoting && character.isWhitespace()) {
            // Empty tokens are dropped, so `a  ""  b` yields [a, b].
            if (current.isNotEmpty()) {
                tokens.add(current.toString())
                current = StringBuilder()
            }
        } else {
            current.append(character)
        }
    }

    // An unclosed quote or a trailing backslash is not an error, and any pending text becomes the
    // last token.
    if (current.isNotEmpty()) {
        tokens.add(current.toString())
    }

    return tokens
}
