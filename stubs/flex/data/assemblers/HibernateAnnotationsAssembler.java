/*
 * Stand-in for the messaging server's data service: only the members the plug-in calls.
 */
package flex.data.assemblers;

/**
 * The Hibernate assembler for annotated entity classes: the default delegate of the plug-in's
 * assembler. {@link HibernateAssembler} already maps annotated classes.
 */
public class HibernateAnnotationsAssembler extends HibernateAssembler
{
}
