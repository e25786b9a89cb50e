/*
 * Computes the value of a parsed term against a JavaBean item; EntityUtility uses one for each
 * constraint. evaluate recurses over the term tree. Property terms read the item through bean
 * introspection, parameter terms look up the params map, and literals give their boxed value. Each
 * operator node gives a Boolean from isTrue, compare or like. The only state is the caseSensitive
 * flag, which compare and like read on every call, so setting it changes all later evaluations on
 * the same instance.
 */
package fiber.runtime.entity;

import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.NotTerm;
import fiber.core.api.term.Operator;
import fiber.core.api.term.ParameterTerm;
import fiber.core.api.term.PropertyTerm;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Evaluates a term of the expression language against an item, a JavaBean of the entity.
 * Comparisons and the logical operators give a Boolean; a comparison with a null side is false.
 */
public class TermEvaluator
{
    /**
     * Read by compare for string ordering and by like for matching; characters are turned into
     * strings first, so they follow it too.
     */
    private boolean caseSensitive = true;

    public TermEvaluator()
    {
    }

    /**
     * Sets whether string comparisons and like are case sensitive; they are by default.
     */
    public void setCaseSensitive(boolean caseSensitive)
    {
        this.caseSensitive = caseSensitive;
    }

    /**
     * @param item the bean whose properties the term reads
     * @param term the term to evaluate
     * @param params the values of the named parameters, or null when there are none
     * @return the value of the term: the property, parameter or literal value, or a Boolean
     */
    public Object evaluate(Object item, Term term, Map<String, Object> params)
    {
        // Every binary operator lands here. AND and OR are taken out first so that they
        // short-circuit; every other operator, LIKE included, goes to compare with both sides
        // evaluated.
        if (term instanceof BinaryTerm)
        {
            BinaryTerm binary = (BinaryTerm)term;
            Operator op = binary.getOperator();
            if (op == Operator.AND)
            {
                // Java's && skips the right side when the left is not TRUE, so a right side that
                // would throw, such as a property the item lacks, is not read then. A non-Boolean
                // operand, null included, counts as false.
                return Boolean.valueOf(isTrue(evaluate(item, binary.getLeft(), params))
                        && isTrue(evaluate(item, binary.getRight(), params)));
            }
            if (op == Operator.OR)
            {
                // || skips the right side once the left is TRUE; as with AND, anything but
                // Boolean.TRUE on a side counts as false.
                return Boolean.valueOf(isTrue(evaluate(item, binary.getLeft(), params))
                        || isTrue(evaluate(item, binary.getRight(), params)));
            }
            Object left = evaluate(item, binary.getLeft(), params);
            Object right = evaluate(item, binary.getRight(), params);
            return Boolean.valueOf(compare(op, left, right));
        }
        if (term instanceof NotTerm)
        {
            // NOT of a comparison with a null side is true, since that comparison is false: with
            // name null, not (name == "x") gives TRUE, while name != "x" gives FALSE.
            return Boolean.valueOf(!isTrue(evaluate(item, ((NotTerm)term).getOperand(), params)));
        }
        if (term instanceof PropertyTerm)
        {
            return readProperty(item, ((PropertyTerm)term).getPropertyName());
        }
        if (term instanceof ParameterTerm)
        {
            // A parameter missing from the map evaluates to null, as does every parameter when
            // params is null; that null then makes any comparison it is in false.
            return params == null ? null : params.get(((ParameterTerm)term).getName());
        }
        if (term instanceof StringLiteral)
        {
            return ((StringLiteral)term).getValue();
        }
        if (term instanceof CharacterLiteral)
        {
            return Character.valueOf(((CharacterLiteral)term).getValue());
        }
        if (term instanceof BooleanLiteral)
        {
            return Boolean.valueOf(((BooleanLiteral)term).getValue());
        }
        if (term instanceof IntegerLiteral)
        {
            return Integer.valueOf(((IntegerLiteral)term).getValue());
        }
        if (term instanceof LongLiteral)
        {
            return Long.valueOf(((LongLiteral)term).getValue());
        }
        if (term instanceof FloatLiteral)
        {
            return Float.valueOf(((FloatLiteral)term).getValue());
        }
        if (term instanceof DoubleLiteral)
        {
            return Double.valueOf(((DoubleLiteral)term).getValue());
        }
        // Reached by any term kind not tested above, for example an order term.
        throw new IllegalArgumentException("Cannot evaluate term " + term);
    }

    private static boolean isTrue(Object value)
    {
        return Boolean.TRUE.equals(value);
    }

    private boolean compare(Operator op, Object left, Object right)
    {
        // Null on either side makes every operator false, NE and LIKE included, so null == null is
        // false as well.
        if (left == null || right == null)
        {
            return false;
        }
        if (op == Operator.LIKE)
        {
            // Both sides go through String.valueOf, so a number is matched as its text: 123 like
            // "1%" is true.
            return like(String.valueOf(left), String.valueOf(right));
        }
        // A character becomes a one-letter string so that 'c' compares equal to "c" and sorts with
        // strings.
        if (left instanceof Character)
        {
            left = left.toString();
        }
        if (right instanceof Character)
        {
            right = right.toString();
        }

        int order;
        if (left instanceof Number && right instanceof Number)
        {
            // Numbers of different boxed types are compared by value: Integer 1 against Double 1.0
            // gives order 0, so EQ is true although Integer.equals(Double) would be false.
            order = compareNumbers((Number)left, (Number)right);
        }
        else if (left instanceof String && right instanceof String)
        {
            order = caseSensitive ? ((String)left).compareTo((String)right)
                    : ((String)left).compareToIgnoreCase((String)right);
        }
        else if (left instanceof Date && right instanceof Date)
        {
            order = Long.compare(((Date)left).getTime(), ((Date)right).getTime());
        }
        else if (op == Operator.EQ)
        {
            // Only pairs with no order reach here, such as booleans or mixed types. EQ and NE fall
            // back to equals, so TRUE == TRUE holds, while LT and the other orderings give false
            // instead of throwing.
            return left.equals(right);
        }
        else if (op == Operator.NE)
        {
            return !left.equals(right);
        }
        else
        {
            // booleans and mixed types have no order
            return false;
        }

        switch (op)
        {
            case EQ:
                return order == 0;
            case NE:
                return order != 0;
            case LT:
                return order < 0;
            case LE:
                return order <= 0;
            case GT:
                return order > 0;
            case GE:
                return order >= 0;
            default:
                // Reached only when both sides have an order and the operator is not one of the
                // six comparisons.
                throw new IllegalArgumentException("Not a comparison: " + op);
        }
    }

    private static int compareNumbers(Number left, Number right)
    {
        BigDecimal l = toBigDecimal(left);
        BigDecimal r = toBigDecimal(right);
        // A NaN or infinite side has no BigDecimal, so Double.compare decides; it treats NaN as
        // equal to itself and greater than every other value, positive infinity included.
        if (l == null || r == null)
        {
            return Double.compare(left.doubleValue(), right.doubleValue());
        }
        // BigDecimal.compareTo ignores scale, so 1 and 1.0, with scales 0 and 1, come out equal.
        return l.compareTo(r);
    }

    /**
     * @return the exact value, or null for NaN and infinities
     */
    private static BigDecimal toBigDecimal(Number n)
    {
        if (n instanceof BigDecimal)
        {
            return (BigDecimal)n;
        }
        if (n instanceof BigInteger)
        {
            return new BigDecimal((BigInteger)n);
        }
        if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte)
        {
            // Integral boxes fit a long exactly.
            return BigDecimal.valueOf(n.longValue());
        }
        double d = n.doubleValue();
        if (Double.isNaN(d) || Double.isInfinite(d))
        {
            return null;
        }
        try
        {
            // the decimal text keeps a float such as 1.1f equal to the double 1.1
            return new BigDecimal(n.toString());
        }
        catch (NumberFormatException e)
        {
            // Reached when a Number's toString is not decimal text; the BigDecimal(double)
            // constructor keeps the exact binary value of d.
            return new BigDecimal(d);
        }
    }

    /**
     * Matches the value against a pattern where % stands for any run of characters and _ for one.
     */
    private boolean like(String value, String pattern)
    {
        // Runs of plain pattern characters are collected in literal and quoted as one block, so
        // regex metacharacters among them match themselves: a%.txt becomes a quoted "a", then .*,
        // then a quoted ".txt".
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // Every % and _ in the pattern turns into a wildcard, wherever it stands.
            if (c == '%' || c == '_')
            {
                if (literal.length() > 0)
                {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(c == '%' ? ".*" : ".");
            }
            else
            {
                literal.append(c);
            }
        }
        if (literal.length() > 0)
        {
            regex.append(Pattern.quote(literal.toString()));
        }
        // DOTALL lets % and _ match line breaks too; UNICODE_CASE makes the case-insensitive mode
        // fold letters beyond ASCII.
        int flags = Pattern.DOTALL;
        if (!caseSensitive)
        {
            flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        // matches() needs the whole value to fit, so a pattern without % or _ must equal the
        // value, not just occur in it. The pattern is compiled anew on each call.
        return Pattern.compile(regex.toString(), flags).matcher(value).matches();
    }

    private static Object readProperty(Object item, String name)
    {
        if (item == null)
        {
            throw new IllegalArgumentException("Cannot read property " + name + " of a null item");
        }
        Method getter = null;
        try
        {
            // The descriptors of a bean include the read-only property class from Object.getClass,
            // so a term naming class reads the item's Class.
            for (PropertyDescriptor pd : Introspector.getBeanInfo(item.getClass()).getPropertyDescriptors())
            {
                if (pd.getName().equals(name))
                {
                    getter = pd.getReadMethod();
                    break;
                }
            }
        }
        catch (IntrospectionException e)
        {
            throw new IllegalArgumentException("Cannot introspect " + item.getClass().getName(), e);
        }
        // Both a missing property and a write-only one, whose read method is null, end here.
        if (getter == null)
        {
            throw new IllegalArgumentException("No readable property " + name + " in " + item.getClass().getName());
        }
        try
        {
            return getter.invoke(item);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Cannot read property " + name + " of " + item.getClass().getName(), e);
        }
        catch (InvocationTargetException e)
        {
            // The getter's own exception becomes the cause, not the reflective wrapper.
            throw new IllegalStateException("Cannot read property " + name + " of " + item.getClass().getName(), e.getCause());
        }
    }
}
