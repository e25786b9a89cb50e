/*
 * A named condition that stores its FML expression text and, after resolve, the parsed term.
 * EntityImpl.addConstraint sets the owning entity, and EntityImpl.resolve later calls resolve.
 * resolve parses the text and checks each property name in the term against the entity.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.Constraint;
import fiber.core.api.term.Term;
import fiber.core.impl.term.TermParser;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named condition of an entity; its expression is parsed when the model is resolved.
 */
public class ConstraintImpl implements Constraint
{
    private final String name;

    private final String expression;

    private EntityImpl entity;

    /**
     * Null until resolve parses the expression; it stays null after a syntax error.
     */
    private Term term;

    public ConstraintImpl(String name, String expression)
    {
        this.name = name;
        this.expression = expression;
    }

    void setEntity(EntityImpl entity)
    {
        this.entity = entity;
    }

    public String getName()
    {
        return name;
    }

    public Term getTerm()
    {
        return term;
    }

    void resolve(Location location, BuildContext context)
    {
        // Cleared first so that a failed parse on a later resolve leaves no stale term.
        term = null;
        try
        {
            term = TermParser.parseExpression(expression);
        }
        catch (TermParser.SyntaxException e)
        {
            context.reportError(location, this + ": malformed expression '" + expression + "': " + e.getMessage());
            return;
        }
        Set<String> propertyNames = new LinkedHashSet<String>();
        // Parameter names go into a set that is thrown away, so constraints check only property
        // names.
        TermParser.collectNames(term, propertyNames, new LinkedHashSet<String>());
        // Needs the entity set by addConstraint; without it this call fails.
        entity.reportUnknownProperties(this, propertyNames, location, context);
    }

    @Override
    public String toString()
    {
        return entity + ", constraint " + name;
    }
}
