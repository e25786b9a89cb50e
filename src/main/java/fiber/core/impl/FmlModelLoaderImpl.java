/*
 * Builds a ModelImpl from FML, an XML form. loadModel parses the text into a DOM document and
 * hands the root to a Reading, which walks the elements and creates entities, properties, filters,
 * constraints and annotation groups. Names, types, criteria and expressions are stored as text for
 * later resolution. Each problem is reported to the context and reading carries on, so one pass
 * reports every structural error. loadModel then returns null if any error was reported while
 * reading.
 */
package fiber.core.impl;

import fiber.core.api.BuildContext;
import fiber.core.api.Location;
import fiber.core.api.Model;
import fiber.core.api.ModelLoader;
import fiber.core.impl.entity.ConstraintImpl;
import fiber.core.impl.entity.CriteriaFilterImpl;
import fiber.core.impl.entity.DataPropertyImpl;
import fiber.core.impl.entity.EntityImpl;
import fiber.core.impl.entity.FilterImpl;
import fiber.core.impl.entity.IdPropertyImpl;
import fiber.core.impl.entity.QueryFilterImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads a model from FML with the JDK's DOM parser. It checks the structure only; names, types
 * and expressions are left to Model.resolve.
 */
public class FmlModelLoaderImpl implements ModelLoader
{
    /**
     * Lists the attributes allowed for each tag. checkAttributes is reached only for these tags,
     * and a tag outside the keys would make get return null.
     */
    private static final Map<String, Set<String>> ATTRIBUTES = Map.of(
        "model", Set.of("name"),
        "entity", Set.of("name", "persistent"),
        "id", Set.of("name", "type", "length", "generated"),
        "property", Set.of("name", "type", "length", "required", "unique", "version", "default", "mappedBy",
                           "cardinality"),
        "filter", Set.of("name", "criteria", "order", "query"),
        "constraint", Set.of("name", "expression"),
        "annotation", Set.of("name"),
        "item", Set.of("name"));

    public Model loadModel(BufferedReader reader, Location location, BuildContext context)
    {
        Document document;
        try
        {
            // DocumentBuilderFactory.newDefaultInstance uses the JDK's built-in parser. The
            // DefaultHandler rethrows fatal errors as SAXParseException, which carries the line
            // number, and passes over recoverable errors and warnings.
            DocumentBuilder builder = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            document = builder.parse(new InputSource(reader));
        }
        catch (SAXParseException e)
        {
            context.reportError(location, "line " + e.getLineNumber() + ": " + e.getMessage());
            return null;
        }
        catch (SAXException | IOException e)
        {
            context.reportError(location, e.getMessage());
            return null;
        }
        catch (ParserConfigurationException e)
        {
            // A parser that cannot be configured is not a model error, so it is thrown instead of
            // reported.
            throw new IllegalStateException(e);
        }
        // Compares error counts before and after reading, so only errors from this reading count
        // and a context that already holds errors can still be used. Any new error discards the
        // partly built model.
        int errors = context.getErrorCount();
        Model model = new Reading(location, context).readModel(document.getDocumentElement());
        return context.getErrorCount() == errors ? model : null;
    }

    /**
     * The state of one reading: where the errors go.
     */
    private static class Reading
    {
        /**
         * Every error of one reading is reported against this one location.
         */
        private final Location location;

        private final BuildContext context;

        Reading(Location location, BuildContext context)
        {
            this.location = location;
            this.context = context;
        }

        /**
         * Returns null after reporting when the root is not <model>. The model name is optional
         * here, while the root may hold only annotation and entity children.
         */
        ModelImpl readModel(Element root)
        {
            if (!root.getTagName().equals("model"))
            {
                error("the root element is <" + root.getTagName() + ">, not <model>");
                return null;
            }
            checkAttributes(root);
            ModelImpl model = new ModelImpl(location);
            model.setName(attribute(root, "name"));
            for (Element child : children(root))
            {
                if (child.getTagName().equals("annotation"))
                {
                    readAnnotation(child, model);
                }
                else if (child.getTagName().equals("entity"))
                {
                    model.addEntity(readEntity(child));
                }
                else
                {
                    unexpected(child, root);
                }
            }
            return model;
        }

        private EntityImpl readEntity(Element element)
        {
            checkAttributes(element);
            // A missing persistent attribute makes the entity non-persistent.
            EntityImpl entity = new EntityImpl(required(element, "name"), bool(element, "persistent"));
            for (Element child : children(element))
            {
                switch (child.getTagName())
                {
                    case "annotation":
                        readAnnotation(child, entity);
                        break;
                    case "id":
                    case "property":
                        entity.addDataProperty(readProperty(child));
                        break;
                    case "filter":
                        entity.addFilter(readFilter(child));
                        break;
                    case "constraint":
                        checkAttributes(child);
                        // A constraint may have no child elements; both name and expression are
                        // required, and the expression stays text.
                        for (Element grandChild : children(child))
                        {
                            unexpected(grandChild, child);
                        }
                        entity.addConstraint(new ConstraintImpl(required(child, "name"), required(child, "expression")));
                        break;
                    default:
                        unexpected(child, element);
                }
            }
            return entity;
        }

        private DataPropertyImpl readProperty(Element element)
        {
            checkAttributes(element);
            String name = required(element, "name");
            String type = required(element, "type");
            DataPropertyImpl property;
            // The tag chooses the kind: an id takes only generated, and a property takes the
            // remaining flags and texts.
            if (element.getTagName().equals("id"))
            {
                property = new IdPropertyImpl(name, type);
                property.setGenerated(bool(element, "generated"));
            }
            else
            {
                property = new DataPropertyImpl(name, type);
                // Properties are optional unless required="true".
                property.setOptional(!bool(element, "required"));
                property.setUnique(bool(element, "unique"));
                property.setVersion(bool(element, "version"));
                property.setDefaultText(attribute(element, "default"));
                property.setMappedByName(attribute(element, "mappedBy"));
                property.setCardinalityText(attribute(element, "cardinality"));
            }
            String length = attribute(element, "length");
            if (length != null)
            {
                // For example "12" sets 12, a negative number also parses, and "abc" is reported
                // and leaves the length unset.
                try
                {
                    property.setLength(Integer.parseInt(length));
                }
                catch (NumberFormatException e)
                {
                    error(describe(element) + ": length '" + length + "' is not a whole number");
                }
            }
            readAnnotations(element, property);
            return property;
        }

        private FilterImpl readFilter(Element element)
        {
            checkAttributes(element);
            String name = required(element, "name");
            String criteria = attribute(element, "criteria");
            String order = attribute(element, "order");
            String query = attribute(element, "query");
            // A filter with both query and criteria or order is reported and still built as a
            // query filter; the model is then discarded because the error count rose.
            if (query != null && (criteria != null || order != null))
            {
                error(describe(element) + ": a query filter has no criteria or order");
            }
            // Without a query, criteria and order may both be null.
            FilterImpl filter = query != null ? new QueryFilterImpl(name, query)
                : new CriteriaFilterImpl(name, criteria, order);
            readAnnotations(element, filter);
            return filter;
        }

        /**
         * Reads the annotation children of an element that may have no other children.
         */
        private void readAnnotations(Element element, AnnotatedImpl target)
        {
            for (Element child : children(element))
            {
                if (child.getTagName().equals("annotation"))
                {
                    readAnnotation(child, target);
                }
                else
                {
                    unexpected(child, element);
                }
            }
        }

        private void readAnnotation(Element element, AnnotatedImpl target)
        {
            checkAttributes(element);
            String group = required(element, "name");
            // Adds the group even when it has no items, so getAnnotationGroup gives an empty map
            // instead of null. A repeated group merges into the existing one.
            target.addAnnotationGroup(group);
            for (Element item : children(element))
            {
                if (!item.getTagName().equals("item"))
                {
                    unexpected(item, element);
                    continue;
                }
                checkAttributes(item);
                for (Element child : children(item))
                {
                    unexpected(child, item);
                }
                // An item's value is its text content, and a repeated item name overwrites the
                // earlier value.
                target.setAnnotationItem(group, required(item, "name"), item.getTextContent());
            }
        }

        private void checkAttributes(Element element)
        {
            NamedNodeMap attributes = element.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++)
            {
                String name = ((Attr) attributes.item(i)).getName();
                if (!ATTRIBUTES.get(element.getTagName()).contains(name))
                {
                    error(describe(element) + ": unknown attribute '" + name + "'");
                }
            }
        }

        /**
         * Reports and returns null when the attribute is absent. Callers keep going with the null,
         * because loadModel drops the model on any error.
         */
        private String required(Element element, String name)
        {
            String value = attribute(element, name);
            if (value == null)
            {
                error(describe(element) + ": missing attribute '" + name + "'");
            }
            return value;
        }

        /**
         * Only exact "true" or "false" is accepted; "TRUE" is reported and, like an absent
         * attribute, counts as false.
         */
        private boolean bool(Element element, String name)
        {
            String value = attribute(element, name);
            if (value != null && !value.equals("true") && !value.equals("false"))
            {
                error(describe(element) + ": attribute '" + name + "' is not true or false");
            }
            return "true".equals(value);
        }

        private void unexpected(Element element, Element parent)
        {
            error(describe(parent) + ": unexpected element <" + element.getTagName() + ">");
        }

        private void error(String message)
        {
            context.reportError(location, message);
        }

        private static String attribute(Element element, String name)
        {
            // getAttribute gives "" for an absent attribute, so hasAttribute is what tells absent
            // from empty.
            return element.hasAttribute(name) ? element.getAttribute(name) : null;
        }

        private static String describe(Element element)
        {
            String name = attribute(element, "name");
            // For example <property name="age">, or just <model> when there is no name.
            return "<" + element.getTagName() + (name != null ? " name=\"" + name + "\"" : "") + ">";
        }

        /**
         * Keeps element nodes only, so whitespace text, comments and processing instructions
         * between elements are skipped.
         */
        private static List<Element> children(Element element)
        {
            List<Element> children = new ArrayList<Element>();
            NodeList nodes = element.getChildNodes();
            for (int i = 0; i < nodes.getLength(); i++)
            {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
                {
                    children.add((Element) nodes.item(i));
                }
            }
            return children;
        }
    }
}
