/*
 * Collects every token that f yields for an expression, in both modes, and compares the list with
 * the expected one.
 */
package com.webengage.sdk.android.actions.rules.k;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** The rule tokenizer splits in both of its modes, with a quoted literal and two-character operators. */
public class fTest {
    private static List<String> tokens(String expression, boolean preTokenized) {
        List<String> out = new ArrayList<>();
        f tokenizer = new f(expression, preTokenized);
        while (tokenizer.hasNext()) {
            out.add(tokenizer.next());
        }
        return out;
    }

    @Test
    public void scanningModeReturnsOneTokenPerCall() {
        // Expects the escaped \t inside the quoted literal to come back as a real tab with the
        // quotes kept, and the spaces between tokens to be dropped.
        assertEquals(Arrays.asList("city", "==", "\"New\tYork\"", "&&", "age", ">=", "18.5"),
                tokens("city == \"New\\tYork\" && age >= 18.5", false));
    }

    @Test
    public void preTokenizedModeSplitsAtTheLongestOperator() {
        // Expects the spaces around each piece to be kept and the && inside quotes to be left
        // whole; only operators outside the quotes become tokens.
        assertEquals(Arrays.asList("city ", "==", " \"a&&b\" ", "&&", " age"),
                tokens("city == \"a&&b\" && age", true));
    }
}
