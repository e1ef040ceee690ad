/*
 * Turns an ordered list of search conditions, joined by AND/OR comparators and grouped by bracket
 * items, into a postfix formula. It then either evaluates that formula against one record or
 * replays it onto an ORMLite Where builder. build must run first: it sets the operator priorities,
 * converts the items to infix form and runs the shunting-yard pass that fills formula and
 * infixFormula. getResult and makeWhereForOrm both walk formula left to right with stack
 * semantics, so operands come before the operator that combines them. AND binds tighter than OR,
 * and equal operators group left to right.
 */
package com.solrafen.snappii.database;

import com.j256.ormlite.stmt.Where;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.XMLDataWrapper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Stack;

import static com.solrafen.snappii.database.WhereClause.FormulaItem.ItemType.LEFT_BRACKET;
import static com.solrafen.snappii.database.WhereClause.FormulaItem.ItemType.OPERAND;
import static com.solrafen.snappii.database.WhereClause.FormulaItem.ItemType.OPERATOR;
import static com.solrafen.snappii.database.WhereClause.FormulaItem.ItemType.RIGHT_BRACKET;

class WhereClause {

    /**
     * A lower number binds tighter: OR is 2 and AND is 1, both filled by build. An operator
     * missing from this map makes compareOperators throw NullPointerException when it unboxes.
     */
    HashMap<String, Integer> priorities = new HashMap<String, Integer>();
    private List<FormulaItem> formula;
    private List<FormulaItem> infixFormula;
    private List<WhereItem> queryItems;

    public List<FormulaItem> getFormula() {
        return formula;
    }


    public void setFormula(List<FormulaItem> formula) {
        this.formula = formula;
    }


    public List<FormulaItem> getInfixFormula() {
        return infixFormula;
    }


    public void build(List<WhereItem> queryItems) {
        // Cleared and refilled on each call, so repeated builds leave the same two entries.
        priorities.clear();
        priorities.put("OR", 2);
        priorities.put("AND", 1);

        this.queryItems = queryItems;
        // Example: items A(AND), (, B(OR), C, ) yield infix A AND ( B OR C ) and postfix A B C OR
        // AND.
        List<FormulaItem> infixFormula = makeInfixNotation(queryItems);
        List<FormulaItem> polishFormula = makePolishNotation(infixFormula);

        formula = polishFormula;
        this.infixFormula = infixFormula;
    }

    // Shunting-yard algorithm
    private List<FormulaItem> makePolishNotation(List<FormulaItem> infixFormula) {
        List<FormulaItem> polishFormula = new ArrayList<FormulaItem>();
        // Serves as the output queue: operators popped from the stack are appended here too, in
        // output order.
        Queue<FormulaItem> operandsQueue = new LinkedList<FormulaItem>();
        Stack<FormulaItem> operatorsStack = new Stack<FormulaItem>();

        for (FormulaItem item : infixFormula) {
            if (item.type == OPERAND) {
                operandsQueue.add(item);
            } else if (item.type == OPERATOR) {
                // Pops each stacked operator whose priority number is not greater than the
                // incoming one, stopping at a left bracket. An incoming OR (2) flushes AND (1) and
                // earlier ORs, while an incoming AND flushes only earlier ANDs and leaves an OR
                // beneath it.
                while(!operatorsStack.isEmpty()
                        && !(operatorsStack.peek().type == LEFT_BRACKET)
                        && compareOperators(item, operatorsStack.peek()) >= 0) {
                    operandsQueue.add(operatorsStack.pop());
                }
                operatorsStack.push(item);
            } else if (item.type == LEFT_BRACKET) {
                operatorsStack.push(item);
            } else if (item.type == RIGHT_BRACKET) {
                while (!operatorsStack.isEmpty()
                        && !(operatorsStack.peek().type == LEFT_BRACKET)) {
                    operandsQueue.add(operatorsStack.pop());
                }

                // An emptied stack with no left bracket found means this right bracket has no
                // opening partner.
                if (operatorsStack.isEmpty()) {
                    throw new IllegalArgumentException("Unbalanced brackets");
                }

                // Discards the matched left bracket so it is not emitted.
                operatorsStack.pop();
            }
        }

        polishFormula.addAll(operandsQueue);
        // Remaining operators leave in stack order, most recent first. An unmatched left bracket
        // still on the stack is emitted too, and both evaluators skip it because they act only on
        // OPERAND and OPERATOR items.
        while (!operatorsStack.isEmpty()) {
            polishFormula.add(operatorsStack.pop());
        }
        return polishFormula;
    }

    private int compareOperators(FormulaItem first, FormulaItem second) {
        Integer firstPriority = priorities.get(first.operator);
        Integer secondPriority = priorities.get(second.operator);

        return firstPriority - secondPriority;
    }

    private List<FormulaItem> makeInfixNotation(List<WhereItem> queryItems) {
        List<FormulaItem> infixFormula = new ArrayList<FormulaItem>();
        for (int i = 0; i < queryItems.size(); i++) {
            WhereItem queryItem = queryItems.get(i);
            // Any condition other than a bracket is a filter test and becomes an operand.
            if (!(queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET ||
                    queryItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET)) {
                infixFormula.add(FormulaItem.makeOperand(queryItem));
            }
            if (queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                infixFormula.add(FormulaItem.makeLeftBracket(queryItem));
            }
            if (queryItem.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                infixFormula.add(FormulaItem.makeRightBracket(queryItem));
            }
            // The comparator stored on an item joins it to the next item, so no operator follows
            // the last item, an opening bracket, or an item just before a closing bracket.
            if (i < queryItems.size() - 1 &&
                    !(queryItem.getCondition() == AdvancedSearchCondition.LEFT_BRACKET ||
                            queryItems.get(i + 1).getCondition() == AdvancedSearchCondition.RIGHT_BRACKET)) {
                infixFormula.add(FormulaItem.makeOperator(queryItem));
            }
        }

        return infixFormula;
    }

    /**
     * Evaluates the postfix formula for one record. Each operand pushes whether the record's value
     * for its field passes that item's filter, and each operator replaces the top two results with
     * their OR or AND. A field absent from the record's data map is passed on as null. An empty
     * formula, or one with too few operands, throws EmptyStackException from pop.
     */
    public Boolean getResult(DataSourceRecord record) throws Exception {
        Stack<Boolean> stack = new Stack<Boolean>();
        for (FormulaItem item : formula) {
            if (item.type == OPERAND) {
                String fieldId = item.queryItem.getField().getId();
                String fieldValue = record.getDataMap().get(fieldId);
                stack.push(XMLDataWrapper.rowWasPassedFilterItem(fieldValue, item.queryItem));
            } else if (item.type == OPERATOR) {
                Boolean operand1 = stack.pop();
                Boolean operand2 = stack.pop();
                if (item.operator.equals("OR")) {
                    // Both operands are already computed and OR/AND are symmetric, so the popping
                    // order does not change the result.
                    operand1 = operand1 | operand2;
                } else if (item.operator.equals("AND")) {
                    operand1 = operand1 & operand2;
                } else {
                    throw new Exception("Invalid formula");
                }
                stack.push(operand1);
            }
        }

        Boolean value = stack.pop();
        // A leftover value means some operands were never combined, for example two operands with
        // no operator.
        if (!stack.isEmpty()) {
            throw new Exception("Invalid result");
        }

        return value;
    }

    /**
     * ORMLite's Where keeps added clauses on a stack, and or(2)/and(2) combine the two most recent
     * ones. Replaying the postfix formula in order therefore rebuilds the bracketed grouping. The
     * caller's builder is changed in place and returned.
     */
    public <T> Where<T, Integer> makeWhereForOrm(Where<T, Integer> where) throws SQLException {
        for (FormulaItem formulaItem : formula) {
            if (formulaItem.type == OPERAND) {
                String fieldId = formulaItem.queryItem.getField().getId();
                String singleValue = formulaItem.queryItem.getQueryVarValue("single");
                switch (formulaItem.queryItem.getCondition()) {
                    case CONTAINS:
                        where.like(fieldId, "%" + singleValue + "%");
                        break;
                    case RANGE:
                        throw new UnsupportedOperationException("Not implemented such where clauses");
                    case DOES_NOT_CONTAIN:
                        where.not().like(fieldId, "%" + singleValue + "%");
                        break;
                    case EQUALS:
                        where.eq(fieldId, singleValue);
                        break;
                    case NOT_EQUALS:
                        where.ne(fieldId, singleValue);
                        break;
                    // Numeric comparisons parse the value as a double, so a non-numeric value
                    // throws NumberFormatException.
                    case LESS:
                        where.lt(fieldId, Double.valueOf(singleValue));
                        break;
                    case LESS_OR_EQUAL:
                        where.le(fieldId, Double.valueOf(singleValue));
                        break;
                    case GREATER:
                        where.gt(fieldId, Double.valueOf(singleValue));
                        break;
                    case GREATER_OR_EQUAL:
                        where.ge(fieldId, Double.valueOf(singleValue));
                        break;
                    case DEFAULT_VALUE:
                        // filters nothing, but its clause is one of the two the next or(2)/and(2) joins
                        where.raw("1 = 1");
                        break;
                    // Operands made by build never carry bracket conditions, and these cases add
                    // no clause for a later operator to combine.
                    case LEFT_BRACKET:
                    case RIGHT_BRACKET:
                        break;
                    case WITHIN_X_MILES:
                    case BEYOND_X_MILES:
                        throw new UnsupportedOperationException("Not implemented such where clauses");
                    default:
                        throw new IllegalArgumentException("Invalid formula");
                }
            } else if (formulaItem.type == OPERATOR) {
                if (formulaItem.operator.equals("OR")) {
                    where.or(2);
                } else if (formulaItem.operator.equals("AND")) {
                    where.and(2);
                } else {
                    throw new IllegalArgumentException("Invalid formula");
                }
            }
        }
        return where;
    }


    /**
     * One token of the formula. queryItem is kept for every kind of token, and operator is set
     * only by makeOperator, from the item's comparator.
     */
    public static class FormulaItem {
        public WhereItem queryItem;
        public ItemType type;
        public AdvancedSearchCondition condition;
        public String operator;

        public static FormulaItem makeOperand(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.OPERAND;
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public static FormulaItem makeOperator(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.OPERATOR;
            formulaItem.operator = item.getComparator();
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public static FormulaItem makeLeftBracket(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.LEFT_BRACKET;
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public static FormulaItem makeRightBracket(WhereItem item) {
            FormulaItem formulaItem = new FormulaItem();
            formulaItem.type = ItemType.RIGHT_BRACKET;
            formulaItem.queryItem = item;
            return formulaItem;
        }

        public enum ItemType {
            OPERAND,
            OPERATOR,
            LEFT_BRACKET,
            RIGHT_BRACKET
        }
    }
}
