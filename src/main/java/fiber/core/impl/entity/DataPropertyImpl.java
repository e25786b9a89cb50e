/*
 * A property of an entity. The setters record what the FML declares, and resolve is called by
 * EntityImpl.resolve with the model. resolve turns the stored type name, cardinality text,
 * mappedBy name and default text into a type, an association cardinality, a partner property and a
 * default term. Problems go to the context and do not stop the other steps. All four resolved
 * values are reset at the start of each resolve, and the getters for them return null before the
 * first resolve.
 */
package fiber.core.impl.entity;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Property;
import fiber.core.api.term.Term;
import fiber.core.api.term.literal.BooleanLiteral;
import fiber.core.api.term.literal.CharacterLiteral;
import fiber.core.api.term.literal.DoubleLiteral;
import fiber.core.api.term.literal.FloatLiteral;
import fiber.core.api.term.literal.IntegerLiteral;
import fiber.core.api.term.literal.LongLiteral;
import fiber.core.api.term.literal.StringLiteral;
import fiber.core.api.type.Type;
import fiber.core.api.type.base.BooleanType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.StringType;
import fiber.core.impl.AnnotatedImpl;
import fiber.core.impl.ModelImpl;
import fiber.core.impl.term.TermParser;

/**
 * A property of an entity read from FML; its type, cardinality, mappedBy partner and default
 * value are set when the model is resolved.
 */
public class DataPropertyImpl extends AnnotatedImpl implements DataProperty
{
    private final String name;

    private final String typeName;

    private EntityImpl entity;

    private int length;

    private boolean generated;

    /**
     * True by default; IdPropertyImpl sets it to false in its constructor.
     */
    private boolean optional = true;

    private boolean unique;

    private boolean version;

    /**
     * This field and the next two hold raw FML text and are null when the FML does not declare
     * them; resolve interprets them.
     */
    private String defaultText;

    private String mappedByName;

    private String cardinalityText;

    private Type type;

    /**
     * Set only when the default text parses and fits the type, so a rejected default reads as no
     * default.
     */
    private Term defaultValueTerm;

    /**
     * Null unless the property's leaf type is an entity.
     */
    private AssociationCardinality associationCardinality;

    private Property mappedByProperty;

    public DataPropertyImpl(String name, String typeName)
    {
        this.name = name;
        this.typeName = typeName;
    }

    void setEntity(EntityImpl entity)
    {
        this.entity = entity;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public void setGenerated(boolean generated)
    {
        this.generated = generated;
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    public void setUnique(boolean unique)
    {
        this.unique = unique;
    }

    public void setVersion(boolean version)
    {
        this.version = version;
    }

    /**
     * @param defaultText the default value as written in FML, parsed when the model is resolved
     */
    public void setDefaultText(String defaultText)
    {
        this.defaultText = defaultText;
    }

    public void setMappedByName(String mappedByName)
    {
        this.mappedByName = mappedByName;
    }

    public void setCardinalityText(String cardinalityText)
    {
        this.cardinalityText = cardinalityText;
    }

    public String getName()
    {
        return name;
    }

    /**
     * @return the resolved type, or null before the model is resolved
     */
    public Type getType()
    {
        return type;
    }

    /**
     * IdPropertyImpl overrides this to return true.
     */
    public boolean isId()
    {
        return false;
    }

    public boolean isGenerated()
    {
        return generated;
    }

    public boolean isVersion()
    {
        return version;
    }

    public boolean isUnique()
    {
        return unique;
    }

    public boolean isOptional()
    {
        return optional;
    }

    public int getLength()
    {
        return length;
    }

    public boolean hasDefaultValue()
    {
        return defaultValueTerm != null;
    }

    public Term getDefaultValueTerm()
    {
        return defaultValueTerm;
    }

    public AssociationCardinality getAssociationCardinality()
    {
        return associationCardinality;
    }

    public Property getMappedByProperty()
    {
        return mappedByProperty;
    }

    void resolve(ModelImpl model, Location location, BuildContext context)
    {
        // resolveType never returns null; an unknown name becomes an opaque type, so the type
        // calls below need no null check.
        type = model.resolveType(typeName);
        // Reset so that a second resolve does not keep results from the first.
        associationCardinality = null;
        mappedByProperty = null;
        defaultValueTerm = null;
        AssociationCardinality named = null;
        if (cardinalityText != null)
        {
            for (AssociationCardinality cardinality : AssociationCardinality.values())
            {
                // An exact, case-sensitive match against each constant's toString.
                if (cardinality.toString().equals(cardinalityText))
                {
                    named = cardinality;
                }
            }
            if (named == null)
            {
                // The unknown text is reported and then ignored, so the cardinality falls back to
                // the default chosen below.
                context.reportError(location, this + ": unknown cardinality '" + cardinalityText + "'");
            }
        }
        // target is null unless the leaf type is an EntityImpl. For an entity type,
        // EntityImpl.getLeafType returns the entity itself.
        EntityImpl target = type.getLeafType() instanceof EntityImpl ? (EntityImpl) type.getLeafType() : null;
        if (target != null)
        {
            // An explicit valid cardinality wins. Otherwise "Order[]" gives ONE_TO_MANY and
            // "Order" gives MANY_TO_ONE. A cardinality written on a non-entity property is checked
            // above but then dropped, leaving this null.
            associationCardinality = named != null ? named
                : type.isCollectionType() ? AssociationCardinality.ONE_TO_MANY : AssociationCardinality.MANY_TO_ONE;
        }
        if (mappedByName != null)
        {
            // The partner is looked up on the target entity, the other side of the association.
            // mappedBy on a property whose type is not an entity is always reported.
            mappedByProperty = target == null ? null : target.getDataProperty(mappedByName);
            if (mappedByProperty == null)
            {
                context.reportError(location, this + ": mappedBy names unknown property '" + mappedByName + "'"
                    + (target == null ? ", the type is not an entity" : " of " + target));
            }
        }
        if (defaultText != null)
        {
            try
            {
                // Parsed for every type, but fits accepts only literals of base types other than
                // date and blob. Any default on a date, blob, entity or opaque property is
                // reported as not fitting.
                Term term = TermParser.parseLiteral(defaultText);
                if (fits(term))
                {
                    defaultValueTerm = term;
                }
                else
                {
                    context.reportError(location, this + ": default value " + defaultText
                        + " does not fit type " + type.getExpression());
                }
            }
            catch (TermParser.SyntaxException e)
            {
                context.reportError(location, this + ": malformed default value '" + defaultText + "': "
                    + e.getMessage());
            }
        }
    }

    private boolean fits(Term literal)
    {
        // Widening rules: an integer literal fits integer, long, float and double; a long literal
        // fits long, float and double; float and double literals each fit both float and double.
        // String properties take a string or character literal.
        boolean integer = literal instanceof IntegerLiteral;
        if (type instanceof IntegerType)
        {
            return integer;
        }
        if (type instanceof LongType)
        {
            return integer || literal instanceof LongLiteral;
        }
        if (type instanceof FloatType || type instanceof DoubleType)
        {
            return integer || literal instanceof LongLiteral || literal instanceof FloatLiteral
                || literal instanceof DoubleLiteral;
        }
        if (type instanceof StringType)
        {
            return literal instanceof StringLiteral || literal instanceof CharacterLiteral;
        }
        // Reached for boolean and every other type; only a boolean literal on a boolean property
        // passes.
        return type instanceof BooleanType && literal instanceof BooleanLiteral;
    }

    @Override
    public String toString()
    {
        // Used as the prefix of this property's error messages, e.g. "Entity Order, property
        // total".
        return entity + ", property " + name;
    }
}
