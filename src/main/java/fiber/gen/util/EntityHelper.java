package fiber.gen.util;

import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
import fiber.core.api.type.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out the identity of entities as the generated bean classes hold it.
 */
public class EntityHelper
{
    /**
     * Maps each identity property of the generated class to the id property of base type behind
     * it. A plain id stands under its own name; an id whose type is an entity stands for that
     * entity's ids, under the names of the id fields that the generator synthesizes for them.
     *
     * @param entity the entity
     * @param model the model holding the entity
     * @param expandEntityIds false keeps an entity-typed id under its own name
     * @return identity property names in id order, each with its id property
     */
    public static Map<String, PrimitiveIdInfoBean> getPrimitiveIdentityPropertiesClosure(Entity entity, Model model, boolean expandEntityIds)
    {
        Map<String, PrimitiveIdInfoBean> result = new LinkedHashMap<String, PrimitiveIdInfoBean>();
        for (IdProperty idProperty : entity.getIdProperties())
        {
            Type idType = idProperty.getType().getLeafType();
            if (!expandEntityIds || !idType.isPersistentEntity())
            {
                result.put(idProperty.getName(), new PrimitiveIdInfoBean(idProperty));
                continue;
            }
            String joinColumns = idProperty.getAnnotationItem("DMS", "JoinColumns");
            List<String> columns = (joinColumns != null)
                    ? Arrays.asList(joinColumns.split(",")) : new ArrayList<String>();
            int i = 0;
            for (IdProperty refId : ((Entity) idType).getIdProperties())
            {
                String column = (i < columns.size()) ? columns.get(i) : null;
                String idName = formatIdName(idProperty, refId, column, null);
                Type refType = refId.getType().getLeafType();
                if (refType.isPersistentEntity() && !((Entity) refType).getIdProperties().isEmpty())
                {
                    for (IdProperty nestedId : ((Entity) refType).getIdProperties())
                    {
                        column = (i < columns.size()) ? columns.get(i) : null;
                        result.put(formatIdName(refId, nestedId, column, idName), new PrimitiveIdInfoBean(nestedId));
                        i++;
                    }
                }
                else
                {
                    result.put(idName, new PrimitiveIdInfoBean(refId));
                    i++;
                }
            }
        }
        return result;
    }

    /**
     * The name rule of the generated id fields: a join column, else the property's ColumnName,
     * else the base or property name joined to the referenced id's ColumnName or name.
     */
    private static String formatIdName(DataProperty property, IdProperty refId, String joinColumn, String baseName)
    {
        if (joinColumn == null)
            joinColumn = property.getAnnotationItem("DMS", "ColumnName");
        if (joinColumn != null)
            return joinColumn;
        String refName = refId.getAnnotationItem("DMS", "ColumnName");
        if (refName == null)
            refName = refId.getName();
        return ((baseName != null) ? baseName : property.getName()) + "_" + refName;
    }
}
