package fiber.core.api.entity;

import fiber.core.api.term.Term;

/**
 * A property stored with its entity.
 */
public interface DataProperty extends Property
{
    /**
     * The kind of an association; toString gives the form used in destination metadata.
     */
    enum AssociationCardinality
    {
        ONE_TO_ONE("one-to-one"),
        ONE_TO_MANY("one-to-many"),
        MANY_TO_ONE("many-to-one"),
        MANY_TO_MANY("many-to-many");

        private final String text;

        AssociationCardinality(String text)
        {
            this.text = text;
        }

        @Override
        public String toString()
        {
            return text;
        }
    }

    boolean isId();

    boolean isGenerated();

    boolean isVersion();

    boolean isUnique();

    boolean isOptional();

    /**
     * @return the length, or 0 when unset
     */
    int getLength();

    boolean hasDefaultValue();

    /**
     * @return the default value literal, or null
     */
    Term getDefaultValueTerm();

    /**
     * @return the cardinality, or null when the property is not an association
     */
    AssociationCardinality getAssociationCardinality();

    /**
     * @return the owning property on the target entity, or null
     */
    Property getMappedByProperty();
}
