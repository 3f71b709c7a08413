/*
 * Checks that ModerneAstTask.map returns its input list itself when no element changes, and a new
 * list otherwise, leaving the input untouched and dropping elements whose result is null.
 */
package io.moderne.gradle;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.Test;

public class ModerneAstTaskTest {

    @Test
    public void mapCopiesOnlyOnChange() {
        List<String> list = asList("a", null, "b");
        // The null element maps to itself, so it counts as unchanged and the very same list comes
        // back.
        assertSame(list, ModerneAstTask.map(list, UnaryOperator.identity()));

        List<String> original = new ArrayList<>(asList("a", "b", "c"));
        // "b" becomes "b'" and "c" maps to null, so the result keeps "a", holds "b'" and loses
        // "c".
        List<?> mapped = ModerneAstTask.map(original, s -> s.equals("b") ? "b'" : s.equals("c") ? null : s);
        assertNotSame(original, mapped);
        assertEquals(asList("a", "b'"), mapped);
        assertEquals(asList("a", "b", "c"), original);

        assertNull(ModerneAstTask.map(null, UnaryOperator.identity()));
        List<String> empty = Collections.emptyList();
        // With no elements the function never runs, so even a function that would change
        // everything returns the same empty list.
        assertSame(empty, ModerneAstTask.map(empty, s -> "x"));
    }
}
