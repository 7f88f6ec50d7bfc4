/*
 * Stand-in for the WebEngage SDK's rule-operator table (the SDK is not served). Only what
 * f.java calls: a() gives the one shared instance, e(s) tells whether s is exactly one
 * operator of the rule language, the set that f's own scanning mode b() emits.
 */
package com.webengage.sdk.android.actions.rules.k;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class c {
    private static final c INSTANCE = new c();

    private static final Set<String> OPERATORS = new HashSet<String>(Arrays.asList(
            "(", ")", ",", "*", "%", "/", "[", "]", "~", "^", "+", "-", "=", "!", ">", "<", "|", "&",
            "->", "==", "!=", ">=", ">>", "<=", "<<", "||", "&&"));

    static c a() {
        return INSTANCE;
    }

    boolean e(String s) {
        return OPERATORS.contains(s);
    }
}
