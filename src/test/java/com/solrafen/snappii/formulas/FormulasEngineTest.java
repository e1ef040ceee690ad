/*
 * Evaluates formulas with FormulasEngine.getExpressionResultString and compares the text results
 * for number, string, date and boolean operations, including formulas that cannot be computed and
 * must throw. It also runs XMLDataWrapper.advancedSearch over plain maps to show how the where
 * items' comparators combine.
 */
package com.solrafen.snappii.formulas;

import static com.solrafen.snappii.database.DataTestSupport.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableMap;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.controls.XMLDataWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The Formula grammar as FormulasEngine evaluates it, and the row filter that joins its items with it. */
@RunWith(RobolectricTestRunner.class)
public class FormulasEngineTest {

    @Test
    public void theRowFilterJoinsItemsWithAndBeforeOr() {
        List<Map> rows = Arrays.<Map>asList(ImmutableMap.of("name", "a", "qty", "1", "kind", "y"),
                ImmutableMap.of("name", "b", "qty", "2", "kind", "x"), ImmutableMap.of("name", "c", "qty", "3", "kind", "x"),
                ImmutableMap.of("name", "d", "qty", "5", "kind", "y"));
        // The first item's lowercase "or" is still treated as OR, so the filter reads name=a OR
        // (kind=x AND qty>2). Row b fails because its qty of 2 is not above 2, and row d fails
        // because its kind is y.
        List<Map> passed = XMLDataWrapper.advancedSearch(rows, Arrays.asList(
                where("name", "text", AdvancedSearchCondition.EQUALS, "a", "or"),
                where("kind", "text", AdvancedSearchCondition.EQUALS, "x", "AND"),
                where("qty", "numeric", AdvancedSearchCondition.GREATER, "2", "AND")));
        assertEquals(Arrays.asList(rows.get(0), rows.get(2)), passed);
    }

    @Test
    public void numbersStringsDatesAndConditions() throws Exception {
        // Precedence is the usual one: 2 + 12 - 2.5 gives 11.5.
        assertEquals("11.5", FormulasEngine.getExpressionResultString("NUMBER_OPERATION(2 + 3 * 4 - 10 / 4)"));
        // The remainder keeps the sign of the left operand: -(7 - 4) % 2 = -3 % 2 = -1.
        assertEquals("-1", FormulasEngine.getExpressionResultString("NUMBER_OPERATION(-(7 - 2 * 2) % 2)"));
        // A literal with a leading dot is accepted, and the sum is printed as 0.3 rather than as
        // the raw double sum.
        assertEquals("0.3", FormulasEngine.getExpressionResultString("NUMBER_OPERATION(0.1 + .2)"));
        // Escaped quotes stay inside the string, and 2 + "x" gives "2x", so whole numbers are
        // joined without a decimal part.
        assertEquals("Say \"hi\" 2x", FormulasEngine.getExpressionResultString("STRING_OPERATION(\"Say \\\"hi\\\" \" + (2 + \"x\"))"));
        // Adding 1.5 to a date literal moves it forward by a day and a half, so 09:30 AM becomes
        // 09:30 PM on the next day.
        assertEquals("02/01/2024, 09:30:00 PM", FormulasEngine.getExpressionResultString("DATE_OPERATION(#01/31/2024, 09:30 AM# + 1.5)"));
        assertEquals("true", FormulasEngine.getExpressionResultString("BOOLEAN_OPERATION(!(1 > 2) && \"a\" != \"b\" || false)"));
        // A date-only literal for one day is later than 11 PM on the day before, so <= is false
        // and the AND gives false.
        assertEquals("false", FormulasEngine.getExpressionResultString("BOOLEAN_OPERATION(true && #01/02/2024# <= #01/01/2024, 11:00:00 PM#)"));
    }

    @Test
    public void formulasThatCannotBeComputedThrow() {
        // The formulas have a dangling operator, a token after the closing parenthesis, a division
        // by zero, an unreadable date, a triple ampersand and an unknown operation name. fail
        // throws an AssertionError, which the catch of Exception does not swallow, so a formula
        // that returns a value still fails the test.
        for (String formula : new String[]{"NUMBER_OPERATION(1 +)", "NUMBER_OPERATION(1) 2", "BOOLEAN_OPERATION(1 / (2 - 2) > 1)",
                "DATE_OPERATION(#tomorrow# + 1)", "BOOLEAN_OPERATION(true &&& false)", "TEXT_OPERATION(1)"}) {
            try {
                FormulasEngine.getExpressionResultString(formula);
                fail(formula);
            } catch (Exception expected) {
            }
        }
    }
}
