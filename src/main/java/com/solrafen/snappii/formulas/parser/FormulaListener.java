package com.solrafen.snappii.formulas.parser;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link FormulaParser}.
 */
public interface FormulaListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link FormulaParser#formula}.
	 *
	 * @param ctx the parse tree
	 */
	void enterFormula(FormulaParser.FormulaContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#formula}.
	 *
	 * @param ctx the parse tree
	 */
	void exitFormula(FormulaParser.FormulaContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#string_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void enterString_operation(FormulaParser.String_operationContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#string_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void exitString_operation(FormulaParser.String_operationContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#string_atom}.
	 *
	 * @param ctx the parse tree
	 */
	void enterString_atom(FormulaParser.String_atomContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#string_atom}.
	 *
	 * @param ctx the parse tree
	 */
	void exitString_atom(FormulaParser.String_atomContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#number_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void enterNumber_operation(FormulaParser.Number_operationContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#number_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void exitNumber_operation(FormulaParser.Number_operationContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#number_operation_mult}.
	 *
	 * @param ctx the parse tree
	 */
	void enterNumber_operation_mult(FormulaParser.Number_operation_multContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#number_operation_mult}.
	 *
	 * @param ctx the parse tree
	 */
	void exitNumber_operation_mult(FormulaParser.Number_operation_multContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#number_operation_atom}.
	 *
	 * @param ctx the parse tree
	 */
	void enterNumber_operation_atom(FormulaParser.Number_operation_atomContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#number_operation_atom}.
	 *
	 * @param ctx the parse tree
	 */
	void exitNumber_operation_atom(FormulaParser.Number_operation_atomContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#date_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void enterDate_operation(FormulaParser.Date_operationContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#date_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void exitDate_operation(FormulaParser.Date_operationContext ctx);

	/**
	 * Enter a parse tree produced by {@link FormulaParser#boolean_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void enterBoolean_operation(FormulaParser.Boolean_operationContext ctx);

	/**
	 * Exit a parse tree produced by {@link FormulaParser#boolean_operation}.
	 *
	 * @param ctx the parse tree
	 */
	void exitBoolean_operation(FormulaParser.Boolean_operationContext ctx);
}
