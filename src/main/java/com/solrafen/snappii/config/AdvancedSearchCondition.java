package com.solrafen.snappii.config;

/**
 * The test a WhereItem applies to a field. LEFT_BRACKET and RIGHT_BRACKET items only group the
 * items between them, and DEFAULT_VALUE items filter nothing. toString gives the text shown in
 * the advanced search spinner.
 */
public enum AdvancedSearchCondition {
    CONTAINS("Contains"),
    DOES_NOT_CONTAIN("Does not contain"),
    EQUALS("Equals"),
    NOT_EQUALS("Not equals"),
    LESS("Less than"),
    LESS_OR_EQUAL("Less or equal"),
    GREATER("Greater than"),
    GREATER_OR_EQUAL("Greater or equal"),
    RANGE("Range"),
    WITHIN_X_MILES("Within X miles"),
    BEYOND_X_MILES("Beyond X miles"),
    DEFAULT_VALUE("Any"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")");

    private final String label;

    AdvancedSearchCondition(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }
}
