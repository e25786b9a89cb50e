/*
 * Turns the filters of one entity into HQL text. buildQuery passes a query filter's text through
 * unchanged; for a criteria filter it writes from, an alias, a where clause and an order by.
 * appendTerm and appendOperand recurse over the criteria term, using level to decide where
 * parentheses are needed so that HQL's precedence rebuilds the same tree. Count queries prefix
 * select count(*) and leave out the order. No state is kept besides the entity.
 */
package fiber.runtime.filter;

import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Filter;
import fiber.core.api.entity.QueryFilter;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.NotTerm;
import fiber.core.api.term.Operator;
import fiber.core.api.term.OrderTerm;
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

import java.math.BigDecimal;
import java.util.List;

/**
 * Gives the HQL text of each filter of an entity, and of its count query. Properties of the
 * entity are referred to through the alias "e"; named parameters stay ":name".
 */
public class FilterService
{
    /**
     * Declared with as only when a where clause or order by refers to it.
     */
    private static final String ALIAS = "e";

    private final Entity entity;

    public FilterService(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * @return the HQL query of the filter
     * @throws IllegalArgumentException when the entity has no filter of that name
     */
    public String getQueryString(String filterName)
    {
        return buildQuery(filterName, false);
    }

    /**
     * @return the HQL query that counts the items of the filter
     * @throws IllegalArgumentException when the entity has no filter of that name
     */
    public String getCountQueryString(String filterName)
    {
        return buildQuery(filterName, true);
    }

    private String buildQuery(String filterName, boolean count)
    {
        Filter filter = entity.getFilter(filterName);
        if (filter == null)
        {
            throw new IllegalArgumentException("Unknown filter '" + filterName + "' of entity " + entity.getName());
        }
        if (filter instanceof QueryFilter)
        {
            String query = ((QueryFilter)filter).getQuery();
            // The count form is the query text with select count(*) in front: from Customer c
            // where c.credit = ? becomes select count(*) from Customer c where c.credit = ?.
            return count ? "select count(*) " + query : query;
        }

        Term criteria = null;
        List<OrderTerm> order = null;
        // A filter of neither kind leaves both null and yields just from plus the entity name.
        if (filter instanceof CriteriaFilter)
        {
            criteria = ((CriteriaFilter)filter).getCriteriaTerm();
            order = ((CriteriaFilter)filter).getOrderTerms();
        }
        // A count has no order by, so order terms are ignored for it.
        boolean ordered = !count && order != null && !order.isEmpty();

        StringBuilder query = new StringBuilder();
        if (count)
        {
            query.append("select count(*) ");
        }
        query.append("from ").append(entity.getName());
        // With no criteria and no order the alias would go unused, so the query stops at, for
        // example, from Order.
        if (criteria == null && !ordered)
        {
            return query.toString();
        }
        // For Customer's byName, with criteria name like :pattern and order name, the result is
        // from Customer as e where e.name like :pattern order by e.name asc; its count form drops
        // the order by.
        query.append(" as ").append(ALIAS);
        if (criteria != null)
        {
            query.append(" where ");
            appendTerm(query, criteria);
        }
        if (ordered)
        {
            query.append(" order by ");
            String separator = "";
            for (OrderTerm term : order)
            {
                query.append(separator).append(ALIAS).append('.').append(term.getPropertyName())
                    .append(term.isAscending() ? " asc" : " desc");
                separator = ", ";
            }
        }
        return query.toString();
    }

    private void appendTerm(StringBuilder out, Term term)
    {
        if (term instanceof BinaryTerm)
        {
            BinaryTerm binary = (BinaryTerm)term;
            // Both operands are checked against the operator's own level. A same-level chain such
            // as a or b or c needs no parentheses, while an or inside an and is wrapped: (e.a or
            // e.b) and e.c.
            int level = level(binary);
            appendOperand(out, binary.getLeft(), level);
            out.append(' ').append(hqlOperator(binary.getOperator())).append(' ');
            appendOperand(out, binary.getRight(), level);
        }
        else if (term instanceof NotTerm)
        {
            Term operand = ((NotTerm)term).getOperand();
            out.append("not ");
            // Passing one above not's level, which is 4, makes appendOperand treat not like a
            // comparison: a property stays bare, as in not e.a, but any operation is wrapped, as
            // in not (e.c = 1).
            appendOperand(out, operand, level(term) + 1);
        }
        else if (term instanceof PropertyTerm)
        {
            out.append(ALIAS).append('.').append(((PropertyTerm)term).getPropertyName());
        }
        else if (term instanceof ParameterTerm)
        {
            // Parameters stay named, for the caller to bind.
            out.append(':').append(((ParameterTerm)term).getName());
        }
        else if (term instanceof StringLiteral)
        {
            appendString(out, ((StringLiteral)term).getValue());
        }
        else if (term instanceof CharacterLiteral)
        {
            appendString(out, String.valueOf(((CharacterLiteral)term).getValue()));
        }
        else if (term instanceof BooleanLiteral)
        {
            // Booleans and whole numbers go out as Java prints them; a long gets no L suffix, so
            // -12L is written -12.
            out.append(((BooleanLiteral)term).getValue());
        }
        else if (term instanceof IntegerLiteral)
        {
            out.append(((IntegerLiteral)term).getValue());
        }
        else if (term instanceof LongLiteral)
        {
            out.append(((LongLiteral)term).getValue());
        }
        else if (term instanceof FloatLiteral)
        {
            appendDecimal(out, Float.toString(((FloatLiteral)term).getValue()));
        }
        else if (term instanceof DoubleLiteral)
        {
            appendDecimal(out, Double.toString(((DoubleLiteral)term).getValue()));
        }
        else
        {
            throw new IllegalArgumentException("Unsupported term in a filter of entity " + entity.getName() + ": " + term);
        }
    }

    /**
     * Writes an operand, in parentheses when it binds less tightly than its parent. Operands of
     * a comparison or of not that are themselves operations are always parenthesized.
     */
    private void appendOperand(StringBuilder out, Term operand, int parentLevel)
    {
        int level = level(operand);
        boolean comparisonParent = parentLevel >= 4;
        // Traced for a or b and not c == 1: or at 1 leaves b and not c == 1 bare, and at 2 leaves
        // not bare, and not wraps the comparison, giving e.a or e.b and not (e.c = 1).
        boolean parens = level < parentLevel || (comparisonParent && level < 5);
        if (parens)
        {
            out.append('(');
        }
        appendTerm(out, operand);
        if (parens)
        {
            out.append(')');
        }
    }

    /**
     * Binding strength: or 1, and 2, not 3, comparison 4, anything else 5.
     */
    private static int level(Term term)
    {
        if (term instanceof BinaryTerm)
        {
            Operator op = ((BinaryTerm)term).getOperator();
            if (op == Operator.OR)
            {
                return 1;
            }
            if (op == Operator.AND)
            {
                return 2;
            }
            // Every other binary operator, LIKE included, counts as a comparison.
            return 4;
        }
        if (term instanceof NotTerm)
        {
            return 3;
        }
        return 5;
    }

    private static String hqlOperator(Operator op)
    {
        // Only EQ and NE are rewritten, to HQL's = and <>; every other operator is written with
        // its own symbol.
        switch (op)
        {
            case EQ:
                return "=";
            case NE:
                return "<>";
            default:
                return op.getSymbol();
        }
    }

    /**
     * Writes a float or double without exponent, keeping a decimal point so that HQL reads it as
     * a decimal number.
     */
    private static void appendDecimal(StringBuilder out, String value)
    {
        // Float.toString and Double.toString can give exponent form: 1.0E10 becomes 10000000000,
        // then .0 is added to give 10000000000.0, while 1.5 stays 1.5.
        String plain = new BigDecimal(value).toPlainString();
        out.append(plain);
        if (plain.indexOf('.') < 0)
        {
            out.append(".0");
        }
    }

    private static void appendString(StringBuilder out, String value)
    {
        // A quote inside the value is doubled, as HQL string literals need: O'Brien becomes
        // 'O''Brien'.
        out.append('\'').append(value.replace("'", "''")).append('\'');
    }
}
