/*
 * Parses expression text into term trees by recursive descent with one token of lookahead held in
 * the kind, token and literal fields. The private constructor reads the first token. Each parse
 * method inspects the current token and calls next() to consume it, so every step assumes next()
 * has already loaded the token it looks at. The three public entry points each build their own
 * parser and finish with expectEnd, which makes trailing input an error. collectNames walks a
 * finished tree to gather the property and parameter names it mentions.
 */
package fiber.core.impl.term;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.NotTerm;
import fiber.core.api.term.Operator;
import fiber.core.api.term.OrderTerm;
import fiber.core.api.term.ParameterTerm;
import fiber.core.api.term.PropertyTerm;
import fiber.core.api.term.Term;
import fiber.core.impl.term.literal.BooleanLiteralImpl;
import fiber.core.impl.term.literal.CharacterLiteralImpl;
import fiber.core.impl.term.literal.DoubleLiteralImpl;
import fiber.core.impl.term.literal.FloatLiteralImpl;
import fiber.core.impl.term.literal.IntegerLiteralImpl;
import fiber.core.impl.term.literal.LongLiteralImpl;
import fiber.core.impl.term.literal.StringLiteralImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parses the FML expression language: criteria and constraint expressions, default literals and
 * filter orders. Precedence, lowest first: or, and, not, comparison and like, primary.
 */
public class TermParser
{
    /**
     * A syntax error in an expression.
     */
    public static class SyntaxException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public SyntaxException(String message)
        {
            super(message);
        }
    }

    /**
     * END is set once only whitespace remains, and it stays set because later calls to next() see
     * pos at the end again.
     */
    private enum Kind
    {
        NAME, PARAMETER, LITERAL, SYMBOL, END
    }

    /**
     * A NAME token equal to one of these is never accepted as a property, neither in parsePrimary
     * nor in parseOrder.
     */
    private static final List<String> KEYWORDS = List.of("and", "or", "not", "like");

    /**
     * Symbols are tried in list order with startsWith, so the two-character symbols must stay
     * ahead of < and >; otherwise a <= b would read < and then fail at '='.
     */
    private static final List<String> SYMBOLS = List.of("==", "!=", "<=", ">=", "<", ">", "(", ")", ",");

    /**
     * The comparison loop accepts NAME tokens as well as SYMBOL tokens, so an operator whose
     * symbol is word-shaped can still match here.
     */
    private static final List<Operator> COMPARISONS =
        List.of(Operator.EQ, Operator.NE, Operator.LT, Operator.LE, Operator.GT, Operator.GE, Operator.LIKE);

    private final String text;

    /**
     * Index just past the current token; the next call to next() starts scanning here.
     */
    private int pos;

    /**
     * Index of the current token's first character, used for error columns and for the text that
     * unexpected() quotes.
     */
    private int start;

    private Kind kind;

    /** The current name, parameter name or symbol. */
    private String token;

    /** The current literal. */
    private Term literal;

    private TermParser(String text) throws SyntaxException
    {
        this.text = text;
        // Loads the first token so parse methods can inspect kind before consuming; a lexical
        // error in the first token is thrown from here.
        next();
    }

    public static Term parseExpression(String text) throws SyntaxException
    {
        TermParser parser = new TermParser(text);
        // parseOr stops at the first token it cannot continue with and leaves it for expectEnd:
        // for "a b" it returns property a, and expectEnd then throws unexpected 'b'.
        Term term = parser.parseOr();
        parser.expectEnd();
        return term;
    }

    public static Term parseLiteral(String text) throws SyntaxException
    {
        TermParser parser = new TermParser(text);
        // Only a single literal token passes. A parameter, property or parenthesised expression
        // fails here, and a literal followed by more input fails at expectEnd; "-5" counts as one
        // token.
        if (parser.kind != Kind.LITERAL)
        {
            throw parser.unexpected();
        }
        Term term = parser.literal;
        parser.next();
        parser.expectEnd();
        return term;
    }

    /**
     * Parses {@code prop [asc|desc], ...}; ascending unless desc is given.
     */
    public static List<OrderTerm> parseOrder(String text) throws SyntaxException
    {
        TermParser parser = new TermParser(text);
        List<OrderTerm> order = new ArrayList<OrderTerm>();
        while (true)
        {
            // Empty text fails here with unexpected end. asc and desc are not keywords, so a
            // property named asc is accepted as the name. Example: "a, b desc" gives a ascending,
            // then b descending.
            if (parser.kind != Kind.NAME || KEYWORDS.contains(parser.token))
            {
                throw parser.unexpected();
            }
            String name = parser.token;
            parser.next();
            boolean ascending = true;
            if (parser.isName("asc") || parser.isName("desc"))
            {
                ascending = parser.token.equals("asc");
                parser.next();
            }
            order.add(new OrderTermImpl(name, ascending));
            // A comma continues the list; a trailing comma leaves END for the next iteration,
            // which fails with unexpected end.
            if (!parser.isSymbol(","))
            {
                break;
            }
            parser.next();
        }
        parser.expectEnd();
        return order;
    }

    /**
     * Adds the property names and the parameter names of the term in order of first appearance.
     */
    public static void collectNames(Term term, Set<String> propertyNames, Set<String> parameterNames)
    {
        // Children are visited left before right, so names arrive in first-appearance order;
        // whether the sets keep that order depends on the Set passed. Literals add nothing.
        if (term instanceof BinaryTerm)
        {
            collectNames(((BinaryTerm) term).getLeft(), propertyNames, parameterNames);
            collectNames(((BinaryTerm) term).getRight(), propertyNames, parameterNames);
        }
        else if (term instanceof NotTerm)
        {
            collectNames(((NotTerm) term).getOperand(), propertyNames, parameterNames);
        }
        else if (term instanceof PropertyTerm)
        {
            propertyNames.add(((PropertyTerm) term).getPropertyName());
        }
        else if (term instanceof ParameterTerm)
        {
            parameterNames.add(((ParameterTerm) term).getName());
        }
    }

    private Term parseOr() throws SyntaxException
    {
        Term term = parseAnd();
        // Looping instead of recursing makes chains associate to the left: a or b or c builds
        // OR(OR(a, b), c).
        while (isName("or"))
        {
            next();
            term = new BinaryTermImpl(Operator.OR, term, parseAnd());
        }
        return term;
    }

    private Term parseAnd() throws SyntaxException
    {
        Term term = parseNot();
        while (isName("and"))
        {
            next();
            term = new BinaryTermImpl(Operator.AND, term, parseNot());
        }
        return term;
    }

    /**
     * not binds looser than comparisons, so not a == b negates the whole comparison; not not a
     * nests two NotTerms.
     */
    private Term parseNot() throws SyntaxException
    {
        if (isName("not"))
        {
            next();
            return new NotTermImpl(parseNot());
        }
        return parseComparison();
    }

    private Term parseComparison() throws SyntaxException
    {
        Term left = parsePrimary();
        // At most one comparison is taken. For a < b < c, this returns a < b, and the second <
        // falls through every caller to expectEnd, which throws unexpected '<'.
        for (Operator operator : COMPARISONS)
        {
            // A PARAMETER token also carries its name in token, so without the kind check a
            // parameter written as :like could be taken for an operator.
            if ((kind == Kind.SYMBOL || kind == Kind.NAME) && operator.getSymbol().equals(token))
            {
                next();
                return new BinaryTermImpl(operator, left, parsePrimary());
            }
        }
        return left;
    }

    private Term parsePrimary() throws SyntaxException
    {
        Term term;
        // Each branch leaves the primary's last token current, and the shared next() below
        // consumes it; for a parenthesised expression that token is the closing parenthesis.
        if (kind == Kind.LITERAL)
        {
            term = literal;
        }
        else if (kind == Kind.PARAMETER)
        {
            term = new ParameterTermImpl(token);
        }
        else if (kind == Kind.NAME && !KEYWORDS.contains(token))
        {
            term = new PropertyTermImpl(token);
        }
        else if (isSymbol("("))
        {
            next();
            term = parseOr();
            // An unclosed group such as "(a or b" ends with END current and fails with unexpected
            // end.
            if (!isSymbol(")"))
            {
                throw unexpected();
            }
        }
        else
        {
            throw unexpected();
        }
        next();
        return term;
    }

    private boolean isName(String name)
    {
        return kind == Kind.NAME && token.equals(name);
    }

    private boolean isSymbol(String symbol)
    {
        return kind == Kind.SYMBOL && token.equals(symbol);
    }

    private void expectEnd() throws SyntaxException
    {
        if (kind != Kind.END)
        {
            throw unexpected();
        }
    }

    private SyntaxException unexpected()
    {
        if (kind == Kind.END)
        {
            return new SyntaxException("unexpected end");
        }
        // Quotes the whole current token from start to pos. For "(or", parsing inside the
        // parenthesis meets the keyword at index 1 and reports unexpected 'or' at column 2.
        return error("unexpected '" + text.substring(start, pos) + "'");
    }

    private SyntaxException error(String message)
    {
        // Columns count from one, so a token at index 0 reports column 1.
        return new SyntaxException(message + " at column " + (start + 1));
    }

    /**
     * Reads the next token.
     */
    private void next() throws SyntaxException
    {
        // Whitespace is skipped before start is set, so start points at the token's first
        // character.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
        {
            pos++;
        }
        start = pos;
        // Clearing both fields keeps a stale name or literal from being read once the kind
        // changes.
        token = null;
        literal = null;
        if (pos == text.length())
        {
            kind = Kind.END;
            return;
        }
        char c = text.charAt(pos);
        // A minus starts a number only when a digit follows directly. There is no minus symbol, so
        // "- 5" or "-x" fails as an unexpected character.
        if (Character.isDigit(c) || (c == '-' && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1))))
        {
            kind = Kind.LITERAL;
            literal = readNumber();
        }
        else if (c == '"')
        {
            kind = Kind.LITERAL;
            literal = new StringLiteralImpl(readQuoted('"'));
        }
        else if (c == '\'')
        {
            String value = readQuoted('\'');
            // Lengths other than one, such as '' or 'ab', are rejected after the whole quoted text
            // is read; start still points at the opening quote, so the error column does too.
            if (value.length() != 1)
            {
                throw error("a character literal holds one character");
            }
            kind = Kind.LITERAL;
            literal = new CharacterLiteralImpl(value.charAt(0));
        }
        else if (c == ':')
        {
            pos++;
            // The colon must be followed directly by a name start, so ": x" or a trailing colon
            // fails. The stored token excludes the colon.
            if (pos == text.length() || !isNameStart(text.charAt(pos)))
            {
                throw error("parameter name expected");
            }
            kind = Kind.PARAMETER;
            token = readName();
        }
        else if (isNameStart(c))
        {
            token = readName();
            kind = Kind.NAME;
            // true and false always become boolean literals and can never be property names; other
            // words, keywords included, stay NAME for the parse methods to check.
            if (token.equals("true") || token.equals("false"))
            {
                kind = Kind.LITERAL;
                literal = new BooleanLiteralImpl(token.equals("true"));
            }
        }
        else
        {
            for (String symbol : SYMBOLS)
            {
                if (text.startsWith(symbol, pos))
                {
                    kind = Kind.SYMBOL;
                    token = symbol;
                    pos += symbol.length();
                    return;
                }
            }
            // A lone '=' or '!', or any other character not listed in SYMBOLS, ends here.
            throw error("unexpected character '" + c + "'");
        }
    }

    /**
     * Entered with pos on a digit or on a minus that next() already checked, so the first
     * character is skipped without a test.
     */
    private Term readNumber() throws SyntaxException
    {
        int begin = pos;
        pos++;
        skipDigits();
        boolean fraction = false;
        // A dot counts only when a digit follows it: "1." reads as the integer 1, and the dot then
        // fails in next() as an unexpected character.
        if (pos + 1 < text.length() && text.charAt(pos) == '.' && Character.isDigit(text.charAt(pos + 1)))
        {
            pos++;
            skipDigits();
            fraction = true;
        }
        String number = text.substring(begin, pos);
        // A space stands for no suffix at the end of the text, because it matches none of the
        // suffix letters.
        char suffix = pos < text.length() ? text.charAt(pos) : ' ';
        Term term;
        try
        {
            // L is refused after a fraction: in 1.5L, 1.5 parses as a double, and the L still
            // under pos then fails the malformed check.
            if ((suffix == 'L' || suffix == 'l') && !fraction)
            {
                pos++;
                term = new LongLiteralImpl(Long.parseLong(number));
            }
            else if (suffix == 'f' || suffix == 'F')
            {
                pos++;
                term = new FloatLiteralImpl(Float.parseFloat(number));
            }
            else if (fraction)
            {
                term = new DoubleLiteralImpl(Double.parseDouble(number));
            }
            else
            {
                // Without a suffix or fraction the text must fit an int: 3000000000 throws here
                // and is reported as out of range, while 3000000000L parses as a long. Float and
                // double parsing give infinity for huge values instead of throwing.
                term = new IntegerLiteralImpl(Integer.parseInt(number));
            }
        }
        catch (NumberFormatException e)
        {
            throw error("number out of range '" + number + "'");
        }
        // A letter, digit or underscore right after the number, as in 12x or 5d, means the token
        // runs on, which is an error.
        if (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
        {
            throw error("malformed number");
        }
        return term;
    }

    private void skipDigits()
    {
        while (pos < text.length() && Character.isDigit(text.charAt(pos)))
        {
            pos++;
        }
    }

    /**
     * Reads a quoted literal; a backslash escapes the quote or a backslash.
     */
    private String readQuoted(char quote) throws SyntaxException
    {
        // Entered on the opening quote and returns with pos past the closing quote. For example,
        // "a\"b" gives a"b.
        StringBuilder value = new StringBuilder();
        pos++;
        while (true)
        {
            if (pos == text.length())
            {
                throw error("unterminated literal");
            }
            char c = text.charAt(pos++);
            if (c == quote)
            {
                return value.toString();
            }
            // Only a backslash followed by the quote or by another backslash is an escape; a
            // sequence like \n is rejected.
            if (c == '\\')
            {
                if (pos == text.length() || (text.charAt(pos) != quote && text.charAt(pos) != '\\'))
                {
                    throw error("bad escape in literal");
                }
                c = text.charAt(pos++);
            }
            value.append(c);
        }
    }

    private String readName()
    {
        int begin = pos;
        // Called only after a name start has been seen, so it consumes at least one character;
        // letters, digits and underscores may follow.
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'))
        {
            pos++;
        }
        return text.substring(begin, pos);
    }

    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_';
    }
}
