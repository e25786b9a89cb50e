/*
 * Holds the criteria and order text as written. resolve parses the criteria into a term and the
 * order into order terms. It checks every property name either one mentions against the owning
 * entity and builds the signature from the parameter names found in the criteria. Each parse is
 * attempted and reported on its own, so a malformed criteria still lets the order be checked, and
 * the reverse. Results are reset on each resolve.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.CriteriaFilter;
import fiber.core.api.term.OrderTerm;
import fiber.core.api.term.Term;
import fiber.core.impl.term.TermParser;
import fiber.core.impl.type.MethodTypeImpl;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A filter given by criteria and an optional order, parsed when the model is resolved; without
 * criteria it takes every item.
 */
public class CriteriaFilterImpl extends FilterImpl implements CriteriaFilter
{
    private final String criteria;

    private final String order;

    private Term criteriaTerm;

    /**
     * An empty list, never null, when there is no order or it fails to parse.
     */
    private List<OrderTerm> orderTerms = new ArrayList<OrderTerm>();

    /**
     * @param criteria the criteria as written in FML, or null
     * @param order the order as written in FML, or null
     */
    public CriteriaFilterImpl(String name, String criteria, String order)
    {
        super(name);
        this.criteria = criteria;
        this.order = order;
    }

    public boolean isCriteriaBased()
    {
        return true;
    }

    public Term getCriteriaTerm()
    {
        return criteriaTerm;
    }

    public List<OrderTerm> getOrderTerms()
    {
        return orderTerms;
    }

    /**
     * EntityImpl uses this to require that a declared getAll has neither criteria nor order.
     */
    boolean takesEverything()
    {
        return criteria == null && order == null;
    }

    @Override
    void resolve(Location location, BuildContext context)
    {
        // Reset so that a repeated resolve does not keep the terms of an earlier run.
        criteriaTerm = null;
        orderTerms = new ArrayList<OrderTerm>();
        Set<String> propertyNames = new LinkedHashSet<String>();
        Set<String> parameterNames = new LinkedHashSet<String>();
        if (criteria != null)
        {
            try
            {
                criteriaTerm = TermParser.parseExpression(criteria);
                // Names are collected only after a successful parse, so a malformed criteria adds
                // no property or parameter names.
                TermParser.collectNames(criteriaTerm, propertyNames, parameterNames);
            }
            catch (TermParser.SyntaxException e)
            {
                context.reportError(location, this + ": malformed criteria '" + criteria + "': " + e.getMessage());
            }
        }
        if (order != null)
        {
            try
            {
                orderTerms = TermParser.parseOrder(order);
                for (OrderTerm orderTerm : orderTerms)
                {
                    // Order properties join the criteria properties so that both are checked in
                    // the single call below.
                    propertyNames.add(orderTerm.getPropertyName());
                }
            }
            catch (TermParser.SyntaxException e)
            {
                context.reportError(location, this + ": malformed order '" + order + "': " + e.getMessage());
            }
        }
        // Runs even after parse errors, checking whatever names were collected.
        getEntity().reportUnknownProperties(this, propertyNames, location, context);
        // The LinkedHashSet drops repeats, so a parameter used twice in the criteria appears once
        // in the signature. A filter without parseable criteria gets an empty signature.
        setSignature(new MethodTypeImpl(new ArrayList<String>(parameterNames)));
    }
}
