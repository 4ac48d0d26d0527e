/*
 * Tokens of the PL/SQL subset that LogMiner writes into SQL_REDO and SQL_UNDO: INSERT, UPDATE, DELETE and
 * SELECT statements over quoted names, with string, number and NULL literals and function calls such as
 * TO_DATE, TO_TIMESTAMP or HEXTORAW. Keywords are upper case: the lexer reads its input through
 * CaseChangingCharStream, which hands it upper-cased characters while token texts keep their case.
 */
lexer grammar PlSqlLexer;

AND:        'AND';
AS:         'AS';
DELETE:     'DELETE';
DISTINCT:   'DISTINCT';
FOR:        'FOR';
FROM:       'FROM';
INSERT:     'INSERT';
INTO:       'INTO';
IS:         'IS';
NOT:        'NOT';
NULL_:      'NULL';
OR:         'OR';
SELECT:     'SELECT';
SET:        'SET';
UPDATE:     'UPDATE';
VALUES:     'VALUES';
WHERE:      'WHERE';

NATIONAL_CHAR_STRING_LIT: 'N' CHAR_STRING;
CHAR_STRING:              '\'' (~'\'' | '\'\'')* '\'';
DELIMITED_ID:             '"' (~'"' | '""')* '"';
UNSIGNED_INTEGER:         [0-9]+;
APPROXIMATE_NUM_LIT:      ([0-9]+ ('.' [0-9]*)? | '.' [0-9]+) ('E' [+-]? [0-9]+)? [DF]?;

CONCATENATION_OP:   '||';
NOT_EQUAL_OP:       '!=' | '<>' | '^=' | '~=';
LESS_THAN_OR_EQUALS_OP:    '<=';
GREATER_THAN_OR_EQUALS_OP: '>=';
EQUALS_OP:          '=';
LESS_THAN_OP:       '<';
GREATER_THAN_OP:    '>';
LEFT_PAREN:         '(';
RIGHT_PAREN:        ')';
COMMA:              ',';
PERIOD:             '.';
ASTERISK:           '*';
PLUS_SIGN:          '+';
MINUS_SIGN:         '-';
SOLIDUS:            '/';
SEMICOLON:          ';';

REGULAR_ID:         [A-Z] [A-Z0-9_$#]*;

SPACES:             [ \t\r\n]+ -> channel(HIDDEN);
