package fiber.runtime.entity;

import fiber.core.api.entity.Constraint;
import fiber.core.api.entity.Entity;
import fiber.core.api.term.BinaryTerm;
import fiber.core.api.term.NotTerm;
import fiber.core.api.term.PropertyTerm;
import fiber.core.api.term.Term;

import java.util.Collection;
import java.util.List;

/**
 * Checks the items of an entity against the entity's constraints.
 */
public class EntityUtility
{
    private final Entity entity;

    private final TermEvaluator evaluator = new TermEvaluator();

    public EntityUtility(Entity entity)
    {
        this.entity = entity;
    }

    /**
     * Evaluates every constraint of the entity on the item.
     *
     * @param failedConstraints receives the name of each constraint that is not true
     * @param stopOnFirstFailure stop at the first constraint that fails
     * @return true when no constraint failed
     */
    public boolean validate(Object item, Collection<String> failedConstraints, boolean stopOnFirstFailure)
    {
        return validateRelevantToProperties(item, null, failedConstraints, stopOnFirstFailure);
    }

    /**
     * Evaluates the constraints of the entity that name at least one of the given properties.
     *
     * @param propertyNames the property names, or null for every constraint
     * @param failedConstraints receives the name of each constraint that is not true
     * @param stopOnFirstFailure stop at the first constraint that fails
     * @return true when no constraint failed
     */
    public boolean validateRelevantToProperties(Object item, List<?> propertyNames,
            Collection<String> failedConstraints, boolean stopOnFirstFailure)
    {
        Collection<Constraint> constraints = entity.getConstraints();
        if (constraints == null)
        {
            return true;
        }
        boolean ok = true;
        for (Constraint constraint : constraints)
        {
            if (propertyNames != null && !namesAny(constraint.getTerm(), propertyNames))
            {
                continue;
            }
            Object result = evaluator.evaluate(item, constraint.getTerm(), null);
            if (!Boolean.TRUE.equals(result))
            {
                ok = false;
                if (failedConstraints != null)
                {
                    failedConstraints.add(constraint.getName());
                }
                if (stopOnFirstFailure)
                {
                    break;
                }
            }
        }
        return ok;
    }

    private static boolean namesAny(Term term, List<?> propertyNames)
    {
        if (term instanceof PropertyTerm)
        {
            return propertyNames.contains(((PropertyTerm)term).getPropertyName());
        }
        if (term instanceof BinaryTerm)
        {
            return namesAny(((BinaryTerm)term).getLeft(), propertyNames)
                    || namesAny(((BinaryTerm)term).getRight(), propertyNames);
        }
        if (term instanceof NotTerm)
        {
            return namesAny(((NotTerm)term).getOperand(), propertyNames);
        }
        return false;
    }
}
