/*
 * Adds one ConfigMap to metadata for each association property that is a DataProperty and whose
 * leaf type is a persistent entity. Each map is keyed by the association's cardinality name and
 * holds property, destination, lazy, and, where they apply, read-only, load-on-demand, page-size
 * and paged-updates. A matching XML-style tag string is built alongside the map, but it is only
 * written to the debug log.
 */
package fiber.data.services;

import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.Property;
import fiber.data.log.LogCategories;
import fiber.tools.annotations.ServerAnnotationConstants;

import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;

public class AssociationUtil implements ServerAnnotationConstants
{

    public static void addAssociations(String destinationName, Model model, Entity entity, ConfigMap metadata)
    {
        // All three are dereferenced unconditionally below; destinationName is used only in the
        // log message.
        if (model == null || entity == null || metadata == null)
            throw new IllegalArgumentException("Invalid method call: model, entity, and metadata must not be null.");
        
        for (Property property : entity.getAssociationProperties())
        {
            // Association properties that are not DataProperty, or that point at a non-entity
            // type, are skipped without any entry.
            if (!(property.getType().getLeafType().isPersistentEntity() && (property instanceof DataProperty)))
                continue;
            
            DataProperty dataProperty = (DataProperty) property;
            
            String assocPropertyName = property.getName();
            String assocDestinationName = getAssociationDestinationName(model, dataProperty);
            
            StringBuffer association = new StringBuffer();
            ConfigMap associationMap = new ConfigMap();
            String associationCardinality = dataProperty.getAssociationCardinality().toString();
            association.append('<').append(associationCardinality);
            // The map is registered under the cardinality key before its entries are added below.
            metadata.addProperty(associationCardinality, associationMap);
           
            association.append(" property=\"").append(assocPropertyName)
                .append("\" destination=\"").append(assocDestinationName)
                .append('"');
            associationMap.addProperty("property", assocPropertyName);
            associationMap.addProperty("destination", assocDestinationName);

            // An association mapped by a property on the other side is marked read-only.
            if (dataProperty.getMappedByProperty() != null)
            {
                association.append(" read-only=\"true\"");
                associationMap.addProperty("read-only", "true");
            }
                
            String lazy = AnnotationsUtil.getAnnotation(dataProperty, "DMS", "lazy");
            // Without a DMS lazy annotation, the association defaults to lazy="true"; any
            // annotated value, such as "false", is copied as given.
            if (lazy == null)
            {
                association.append(" lazy=\"true\"");
                associationMap.addProperty("lazy", "true");
            }
            else
            {
                association.append(" lazy=\"").append(lazy).append('"');
                associationMap.addProperty("lazy", lazy);
            }

            // The last three attributes appear only when annotated; there is no default for them.
            String loadOnDemand = AnnotationsUtil.getAnnotation(dataProperty, "DMS", "load-on-demand");
            if (loadOnDemand != null)
            {
                association.append(" load-on-demand=\"").append(loadOnDemand).append('"');
                associationMap.addProperty("load-on-demand", loadOnDemand);
            }

            String pageSize = AnnotationsUtil.getAnnotation(dataProperty, "DMS", "page-size");
            if (pageSize != null)
            {
                association.append(" page-size=\"").append(pageSize).append('"');
                associationMap.addProperty("page-size", pageSize);
            }

            String pagedUpdates = AnnotationsUtil.getAnnotation(dataProperty, "DMS", "paged-updates");
            if (pagedUpdates != null)
            {
                association.append(" paged-updates=\"").append(pagedUpdates).append('"');
                associationMap.addProperty("paged-updates", pagedUpdates);
            }

            association.append(" />");
            
            if (Log.isDebug())
                Log.getLogger(LogCategories.MODEL_DEPLOYMENT).debug("Adding association to destination, " + 
                    destinationName + ": " + association.toString());
        }
    }

    /**
     * The cast holds because addAssociations passes only properties whose leaf type is a
     * persistent entity. Model "Shop" and entity "Order" give "Shop.Order".
     */
    private static String getAssociationDestinationName(Model model, DataProperty property)
    {
        return model.getName() + "."  + ((Entity) property.getType().getLeafType()).getName();
    }

}
