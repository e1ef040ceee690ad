/*
 * Parses formula text with the generated ANTLR lexer and parser, then walks the tree once with
 * Evaluator. Evaluator stores each rule's value in a ParseTreeProperty as the walk leaves the
 * rule, so every parent finds its children's values already computed. Syntax errors stop parsing
 * at once through ThrowingErrorListener. Evaluation errors are thrown as FormulaException and
 * rethrown with the formula text. The static helpers format results as text, read date literals
 * with the same patterns formatDate writes from, and quote strings for insertion into formulas.
 */
package com.solrafen.snappii.formulas;

import com.solrafen.snappii.formulas.parser.FormulaBaseListener;
import com.solrafen.snappii.formulas.parser.FormulaLexer;
import com.solrafen.snappii.formulas.parser.FormulaParser;
import com.solrafen.snappii.utils.Utils;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTreeProperty;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Evaluates a formula written in the Formula grammar. The text must already hold literals in place
 * of control values. A result is a Double (NUMBER_OPERATION), a String (STRING_OPERATION), a Date
 * (DATE_OPERATION) or a Boolean (BOOLEAN_OPERATION). Syntax errors, division by zero and unreadable
 * dates throw.
 */
public class FormulasEngine {

    /**
     * One day is 86,400,000 ms; date arithmetic adds fixed 24-hour spans, so across a daylight
     * saving change the local clock time shifts by an hour.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /**
     * Patterns a date literal (#...#) may be written in, tried in this order. The first is the one
     * results are written in.
     */
    private static final String[] DATE_LITERAL_FORMATS = {
            Utils.DATE_TIME_FORMAT_FOR_FORMULAS,
            Utils.DATE_TIME_FORMAT,
            Utils.DATE_FORMAT,
            Utils.TIME_FORMAT_FOR_FORMULAS,
            Utils.TIME_FORMAT
    };

    private FormulasEngine() {
    }

    /**
     * The result as text: "true"/"false", a number without trailing zeros ("3", "2.5"), the string,
     * or a date in Utils.DATE_TIME_FORMAT_FOR_FORMULAS.
     */
    public static String getExpressionResultString(String formula) throws Exception {
        return formatResult(getExpressionResult(formula));
    }

    public static Object getExpressionResult(String formula) throws Exception {
        FormulaLexer lexer = new FormulaLexer(CharStreams.fromString(formula));
        // Default listeners are removed so that a lexer or parser error throws
        // IllegalArgumentException at the first bad token instead of printing and recovering.
        lexer.removeErrorListeners();
        lexer.addErrorListener(ThrowingErrorListener.INSTANCE);
        FormulaParser parser = new FormulaParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(ThrowingErrorListener.INSTANCE);
        // Syntax errors surface from this call, outside the try below, so they are not wrapped
        // with the formula text.
        FormulaParser.FormulaContext tree = parser.formula();

        Evaluator evaluator = new Evaluator();
        try {
            new ParseTreeWalker().walk(evaluator, tree);
        } catch (FormulaException e) {
            // Adds the formula to the message, e.g. "Division by zero in 1/0".
            throw new Exception(e.getMessage() + " in " + formula, e);
        }
        // The root's value, which exitFormula copies from its second child.
        return evaluator.values.get(tree);
    }

    public static String formatResult(Object result) {
        if (result instanceof Double) {
            return formatNumber((Double) result);
        } else if (result instanceof Date) {
            return formatDate((Date) result);
        }
        // Booleans become "true" or "false", strings stay as they are, and null becomes "null".
        return String.valueOf(result);
    }

    public static String formatNumber(double number) {
        // Whole numbers below 1e15 in size print as longs: 3.0 gives "3".
        if (number == Math.rint(number) && Math.abs(number) < 1e15) {
            return String.valueOf((long) number);
        }
        // Other numbers are rounded to 15 significant digits to hide binary error: 0.1 is exactly
        // 0.1000000000000000055..., which prints "0.1". NaN and infinities make the BigDecimal
        // constructor throw NumberFormatException.
        return new BigDecimal(number).round(new java.math.MathContext(15)).stripTrailingZeros().toPlainString();
    }

    public static String formatDate(Date date) {
        // A new SimpleDateFormat is built per call, since instances are not thread-safe; Locale.US
        // keeps the output independent of the device locale.
        return new SimpleDateFormat(DATE_LITERAL_FORMATS[0], Locale.US).format(date);
    }

    /**
     * Reads the text between the # marks of a date literal. Returns null when no pattern fits.
     */
    public static Date parseDate(String text) {
        String trimmed = text.trim();
        for (String pattern : DATE_LITERAL_FORMATS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            format.setLenient(false);
            try {
                java.text.ParsePosition position = new java.text.ParsePosition(0);
                Date date = format.parse(trimmed, position);
                // The whole text must be consumed, so a pattern that matches only a prefix is
                // rejected and the next one is tried.
                if (date != null && position.getIndex() == trimmed.length()) {
                    return date;
                }
            } catch (RuntimeException ignore) {
            }
        }
        return null;
    }

    /**
     * Computes each rule's value on exit from the values of its sub-rules. The generated contexts
     * carry no listener dispatch, so exitEveryRule routes to the typed exit methods.
     */
    private static class Evaluator extends FormulaBaseListener {
        /**
         * The value of each finished rule, keyed by its parse tree node.
         */
        private final ParseTreeProperty<Object> values = new ParseTreeProperty<Object>();

        @Override
        public void exitEveryRule(ParserRuleContext ctx) {
            // Contexts of any other rule type get no value here.
            if (ctx instanceof FormulaParser.FormulaContext) {
                exitFormula((FormulaParser.FormulaContext) ctx);
            } else if (ctx instanceof FormulaParser.String_operationContext) {
                exitString_operation((FormulaParser.String_operationContext) ctx);
            } else if (ctx instanceof FormulaParser.String_atomContext) {
                exitString_atom((FormulaParser.String_atomContext) ctx);
            } else if (ctx instanceof FormulaParser.Number_operationContext) {
                exitNumber_operation((FormulaParser.Number_operationContext) ctx);
            } else if (ctx instanceof FormulaParser.Number_operation_multContext) {
                exitNumber_operation_mult((FormulaParser.Number_operation_multContext) ctx);
            } else if (ctx instanceof FormulaParser.Number_operation_atomContext) {
                exitNumber_operation_atom((FormulaParser.Number_operation_atomContext) ctx);
            } else if (ctx instanceof FormulaParser.Date_operationContext) {
                exitDate_operation((FormulaParser.Date_operationContext) ctx);
            } else if (ctx instanceof FormulaParser.Boolean_operationContext) {
                exitBoolean_operation((FormulaParser.Boolean_operationContext) ctx);
            }
        }

        @Override
        public void exitFormula(FormulaParser.FormulaContext ctx) {
            values.put(ctx, values.get(ctx.getChild(1)));
        }

        @Override
        public void exitString_operation(FormulaParser.String_operationContext ctx) {
            StringBuilder builder = new StringBuilder();
            for (FormulaParser.String_atomContext atom : ctx.string_atom()) {
                // Atoms are joined in order; each atom's value must be a String.
                builder.append((String) values.get(atom));
            }
            values.put(ctx, builder.toString());
        }

        @Override
        public void exitString_atom(FormulaParser.String_atomContext ctx) {
            String value;
            // A STRING token loses its quotes and escapes, a DATE token its # marks, and a NUMBER
            // keeps its written text, so 2.50 stays "2.50".
            if (ctx.string_operation() != null) {
                value = (String) values.get(ctx.string_operation());
            } else if (ctx.STRING() != null) {
                value = unquote(ctx.STRING().getText());
            } else if (ctx.DATE() != null) {
                String text = ctx.DATE().getText();
                value = text.substring(1, text.length() - 1);
            } else {
                value = ctx.NUMBER().getText();
            }
            values.put(ctx, value);
        }

        @Override
        public void exitNumber_operation(FormulaParser.Number_operationContext ctx) {
            // Within one rule, operators apply left to right; any precedence comes from how the
            // grammar nests number_operation and number_operation_mult.
            values.put(ctx, foldNumbers(ctx));
        }

        @Override
        public void exitNumber_operation_mult(FormulaParser.Number_operation_multContext ctx) {
            values.put(ctx, foldNumbers(ctx));
        }

        @Override
        public void exitNumber_operation_atom(FormulaParser.Number_operation_atomContext ctx) {
            double value;
            // A NUMBER literal, a nested operation, or else the negated value of a nested atom, so
            // an atom worth 2 gives -2.0.
            if (ctx.NUMBER() != null) {
                value = Double.parseDouble(ctx.NUMBER().getText());
            } else if (ctx.number_operation() != null) {
                value = (Double) values.get(ctx.number_operation());
            } else {
                value = -(Double) values.get(ctx.number_operation_atom());
            }
            values.put(ctx, value);
        }

        @Override
        public void exitDate_operation(FormulaParser.Date_operationContext ctx) {
            String text = ctx.DATE().getText();
            // The text between the # marks must match one of DATE_LITERAL_FORMATS.
            Date date = parseDate(text.substring(1, text.length() - 1));
            if (date == null) {
                throw new FormulaException("Unreadable date " + text);
            }
            long time = date.getTime();
            // Children after the date alternate: an operator, then a number of days.
            for (int i = 1; i + 1 < ctx.getChildCount(); i += 2) {
                double days = (Double) values.get(ctx.getChild(i + 1));
                long delta = Math.round(days * MILLIS_PER_DAY);
                // Days may be fractional: + 1.5 adds 129,600,000 ms, which is 36 hours. Any
                // operator other than "+" subtracts.
                time = "+".equals(ctx.getChild(i).getText()) ? time + delta : time - delta;
            }
            values.put(ctx, new Date(time));
        }

        @Override
        public void exitBoolean_operation(FormulaParser.Boolean_operationContext ctx) {
            boolean value;
            // The alternative is told by shape: a BOOL token; two children, a negation of the
            // second; a leading token with more children, a grouped expression whose value is the
            // second child; otherwise a binary comparison or logic operator.
            if (ctx.BOOL() != null) {
                // The BOOL text is true only when it reads "true", ignoring case.
                value = Boolean.parseBoolean(ctx.BOOL().getText());
            } else if (ctx.getChildCount() == 2) {
                value = !(Boolean) values.get(ctx.getChild(1));
            } else if (ctx.getChild(0) instanceof TerminalNode) {
                value = (Boolean) values.get(ctx.getChild(1));
            } else {
                Object left = values.get(ctx.getChild(0));
                Object right = values.get(ctx.getChild(2));
                value = compare(ctx.getChild(1).getText(), left, right);
            }
            values.put(ctx, value);
        }

        private boolean compare(String operator, Object left, Object right) {
            // Both sides were evaluated before this runs, so && and || do not skip the right side,
            // and its errors still throw.
            if ("&&".equals(operator)) {
                return (Boolean) left && (Boolean) right;
            } else if ("||".equals(operator)) {
                return (Boolean) left || (Boolean) right;
            }
            int comparison;
            // The left operand's type picks the comparison; a right operand of another type throws
            // ClassCastException.
            if (left instanceof Double) {
                comparison = Double.compare((Double) left, (Double) right);
            } else if (left instanceof Date) {
                comparison = ((Date) left).compareTo((Date) right);
            } else {
                // Strings compare by UTF-16 code units and are case-sensitive, so "B" < "a".
                comparison = ((String) left).compareTo((String) right);
            }
            if ("==".equals(operator)) {
                return comparison == 0;
            } else if ("!=".equals(operator)) {
                return comparison != 0;
            } else if ("<".equals(operator)) {
                return comparison < 0;
            } else if ("<=".equals(operator)) {
                return comparison <= 0;
            } else if (">".equals(operator)) {
                return comparison > 0;
            }
            // Any operator not matched above is taken as >=.
            return comparison >= 0;
        }

        /**
         * Children alternate between operands and operator tokens, and are applied left to right.
         */
        private Double foldNumbers(ParserRuleContext ctx) {
            // Example: children 8, -, 3, -, 2 fold to (8 - 3) - 2 = 3.
            double result = (Double) values.get(ctx.getChild(0));
            for (int i = 1; i + 1 < ctx.getChildCount(); i += 2) {
                String operator = ctx.getChild(i).getText();
                double operand = (Double) values.get(ctx.getChild(i + 1));
                if ("+".equals(operator)) {
                    result += operand;
                } else if ("-".equals(operator)) {
                    result -= operand;
                } else if ("*".equals(operator)) {
                    result *= operand;
                } else {
                    // A zero divisor is rejected for both / and %.
                    if (operand == 0) {
                        throw new FormulaException("Division by zero");
                    }
                    // An operator other than +, -, * and / is taken as %, which keeps the
                    // dividend's sign: -7 % 3 is -1.
                    result = "/".equals(operator) ? result / operand : result % operand;
                }
            }
            return result;
        }

        private static String unquote(String quoted) {
            StringBuilder builder = new StringBuilder();
            // The first and last characters are the quotes and are skipped.
            for (int i = 1; i < quoted.length() - 1; i++) {
                char c = quoted.charAt(i);
                // A backslash keeps the next character literally, so the literal text "a\"b" reads
                // as a"b; a backslash right before the closing quote is kept as itself.
                if (c == '\\' && i + 1 < quoted.length() - 1) {
                    i++;
                    c = quoted.charAt(i);
                }
                builder.append(c);
            }
            return builder.toString();
        }
    }

    /**
     * Puts a string into formula text as a STRING literal.
     */
    public static String quote(String text) {
        // Backslashes are escaped before quotes, so the backslash added for a quote is not
        // doubled; unquote reverses this, and a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Unchecked, so listener methods can throw it; getExpressionResult catches it and rethrows it
     * with the formula.
     */
    private static class FormulaException extends RuntimeException {
        FormulaException(String message) {
            super(message);
        }
    }

    private static class ThrowingErrorListener extends BaseErrorListener {
        /**
         * Stateless, so one shared instance serves every lexer and parser.
         */
        static final ThrowingErrorListener INSTANCE = new ThrowingErrorListener();

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
                                String msg, RecognitionException e) {
            // charPositionInLine is ANTLR's 0-based column within the line.
            throw new IllegalArgumentException("Formula syntax error at " + charPositionInLine + ": " + msg);
        }
    }
}
