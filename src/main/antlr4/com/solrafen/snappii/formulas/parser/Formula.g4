/*
 * Formulas of calculated fields, default values, enable and show conditions and row filters.
 * A formula names the kind of its result, and control values are put into its text as literals
 * before it is parsed (see ControlValueFormulasManager):
 *   NUMBER_OPERATION(2 * (3.5 + 1) % 4)
 *   STRING_OPERATION("Total: " + 12)
 *   DATE_OPERATION(#01/31/2024, 09:30:00 AM# + 7)        days are added or subtracted
 *   BOOLEAN_OPERATION(!(1 > 2) && "a" != "b" || false)   && binds tighter than ||
 * FormulasEngine walks the tree with a FormulaBaseListener.
 */
grammar Formula;

formula
    : STRING_OPERATION string_operation ')' EOF
    | NUMBER_OPERATION number_operation ')' EOF
    | DATE_OPERATION date_operation ')' EOF
    | BOOLEAN_OPERATION boolean_operation ')' EOF
    ;

string_operation
    : string_atom ('+' string_atom)*
    ;

string_atom
    : STRING
    | NUMBER
    | DATE
    | '(' string_operation ')'
    ;

number_operation
    : number_operation_mult (('+' | '-') number_operation_mult)*
    ;

number_operation_mult
    : number_operation_atom (('*' | '/' | '%') number_operation_atom)*
    ;

number_operation_atom
    : NUMBER
    | '-' number_operation_atom
    | '(' number_operation ')'
    ;

date_operation
    : DATE (('+' | '-') number_operation_mult)*
    ;

boolean_operation
    : '!' boolean_operation
    | boolean_operation '&&' boolean_operation
    | boolean_operation '||' boolean_operation
    | number_operation ('==' | '!=' | '<' | '<=' | '>' | '>=') number_operation
    | date_operation ('==' | '!=' | '<' | '<=' | '>' | '>=') date_operation
    | string_operation ('==' | '!=') string_operation
    | '(' boolean_operation ')'
    | BOOL
    ;

STRING_OPERATION : 'STRING_OPERATION' [ \t]* '(' ;
NUMBER_OPERATION : 'NUMBER_OPERATION' [ \t]* '(' ;
DATE_OPERATION : 'DATE_OPERATION' [ \t]* '(' ;
BOOLEAN_OPERATION : 'BOOLEAN_OPERATION' [ \t]* '(' ;

BOOL : 'true' | 'false' ;
NUMBER : [0-9]+ ('.' [0-9]+)? | '.' [0-9]+ ;
STRING : '"' (~["\\] | '\\' .)* '"' ;
DATE : '#' ~[#]* '#' ;

WS : [ \t\r\n]+ -> skip ;
