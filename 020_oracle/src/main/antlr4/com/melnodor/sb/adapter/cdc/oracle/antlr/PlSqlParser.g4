/*
 * The PL/SQL subset that LogMiner writes into SQL_REDO and SQL_UNDO (single-table INSERT ... VALUES, UPDATE ... SET
 * ... WHERE, DELETE ... WHERE, SELECT ... FROM ... WHERE [FOR UPDATE]). Rule names are those SQLListener and
 * LogMinerRuntime use: statement, select_statement, insert_into_clause, values_clause, update_statement,
 * update_set_clause, column_based_update_set_clause, delete_statement, where_clause, logical_expression,
 * from_clause, select_list_elements, column_name, expression.
 */
parser grammar PlSqlParser;

options { tokenVocab=PlSqlLexer; }

statement
    : (insert_statement | update_statement | delete_statement | select_statement) ';'?
    ;

// INSERT

insert_statement
    : INSERT insert_into_clause (values_clause | select_statement)
    ;

insert_into_clause
    : INTO general_table_ref paren_column_list?
    ;

values_clause
    : VALUES '(' expressions ')'
    ;

// UPDATE

update_statement
    : UPDATE general_table_ref update_set_clause where_clause?
    ;

update_set_clause
    : SET column_based_update_set_clause (',' column_based_update_set_clause)*
    ;

column_based_update_set_clause
    : column_name '=' expression
    ;

// DELETE

delete_statement
    : DELETE FROM? general_table_ref where_clause?
    ;

// SELECT

select_statement
    : query_block for_update_clause?
    ;

query_block
    : SELECT DISTINCT? selected_list from_clause where_clause?
    ;

selected_list
    : '*'
    | select_list_elements (',' select_list_elements)*
    ;

select_list_elements
    : tableview_name '.' '*'
    | expression column_alias?
    ;

from_clause
    : FROM table_ref_list
    ;

table_ref_list
    : table_ref (',' table_ref)*
    ;

table_ref
    : tableview_name table_alias?
    ;

for_update_clause
    : FOR UPDATE
    ;

where_clause
    : WHERE expression
    ;

// Names

general_table_ref
    : tableview_name table_alias?
    ;

tableview_name
    : identifier ('.' id_expression)?
    ;

table_alias
    : AS? identifier
    ;

column_alias
    : AS? identifier
    ;

paren_column_list
    : '(' column_list ')'
    ;

column_list
    : column_name (',' column_name)*
    ;

column_name
    : identifier ('.' id_expression)*
    ;

identifier
    : id_expression
    ;

id_expression
    : REGULAR_ID
    | DELIMITED_ID
    ;

// Expressions

expressions
    : expression (',' expression)*
    ;

expression
    : logical_expression
    ;

logical_expression
    : unary_logical_expression
    | logical_expression AND logical_expression
    | logical_expression OR logical_expression
    ;

unary_logical_expression
    : NOT unary_logical_expression
    | relational_expression (IS NOT? NULL_)?
    ;

relational_expression
    : relational_expression relational_operator relational_expression
    | concatenation
    ;

relational_operator
    : '=' | NOT_EQUAL_OP | '<' | '>' | '<=' | '>='
    ;

concatenation
    : concatenation ('*' | '/') concatenation
    | concatenation ('+' | '-') concatenation
    | concatenation '||' concatenation
    | unary_expression
    ;

unary_expression
    : ('-' | '+') unary_expression
    | atom
    ;

atom
    : constant
    | general_element
    | '(' expressions ')'
    ;

general_element
    : id_expression ('.' id_expression)* function_argument?
    ;

function_argument
    : '(' expressions? ')'
    ;

constant
    : UNSIGNED_INTEGER
    | APPROXIMATE_NUM_LIT
    | CHAR_STRING
    | NATIONAL_CHAR_STRING_LIT
    | NULL_
    ;
