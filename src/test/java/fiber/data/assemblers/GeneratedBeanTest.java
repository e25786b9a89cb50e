/*
 * Deploys models and inspects the bean classes the deploy generates: JPA annotations on the class
 * and getters, default values, equality by id, BeanInfo, IdClass types for composite ids,
 * entity-typed ids, and class files written to a configured directory. It also reads the identity
 * metadata that each destination's factory properties hold. Beans come from newItem, so their
 * classes are the ones the entity generator names.
 */
package fiber.data.assemblers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fiber.data.DeployTestBase;
import fiber.data.services.ModelDeploymentService.DBUpdateMode;

import flex.data.DataDestination;
import flex.messaging.config.ConfigMap;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

import org.junit.Test;

/**
 * The bean classes that a deploy generates for the entities.
 */
public class GeneratedBeanTest extends DeployTestBase
{
    private Class<?> beanClass(String destination) throws Exception
    {
        return newItem(destination).getClass();
    }

    private List<String> identity(String destination)
    {
        // Reads the identity list from the destination's metadata and renders each entry as
        // property:type, for example "orderNo:int"; a destination without metadata ends in a
        // NullPointerException.
        ConfigMap metadata = ((DataDestination) dataService.getDestination(destination)).getFactoryInstance()
                .getProperties().getPropertyAsMap("metadata", null);
        List<String> identity = new ArrayList<String>();
        for (Object entry : metadata.getPropertyAsList("identity", null))
            identity.add(((ConfigMap) entry).getProperty("property") + ":" + ((ConfigMap) entry).getProperty("type"));
        return identity;
    }

    @Test
    public void generatedClassesCarryTheMapping() throws Exception
    {
        service.deploy("crm", CRM, false, DBUpdateMode.RECREATE);
        Class<?> customer = beanClass("crm.Customer");
        assertTrue(customer.getName().startsWith("crm.package"));
        assertNotNull(customer.getAnnotation(Entity.class));

        Method id = customer.getMethod("getId");
        assertNotNull(id.getAnnotation(Id.class));
        assertNotNull(id.getAnnotation(GeneratedValue.class));
        Method name = customer.getMethod("getName");
        // The model's length 40, unique and required attributes land on the name getter's Column
        // and Basic annotations, while credit, not required, stays nullable and the date property
        // maps to TIMESTAMP.
        assertEquals(40, name.getAnnotation(Column.class).length());
        assertTrue(name.getAnnotation(Column.class).unique());
        assertFalse(name.getAnnotation(Basic.class).optional());
        assertTrue(customer.getMethod("getCredit").getAnnotation(Column.class).nullable());
        assertEquals(TemporalType.TIMESTAMP, customer.getMethod("getSince").getAnnotation(Temporal.class).value());
        assertNotNull(customer.getMethod("getVersion").getAnnotation(Version.class));
        assertEquals("customer", customer.getMethod("getOrders").getAnnotation(OneToMany.class).mappedBy());

        Class<?> order = beanClass("crm.Order");
        assertEquals("CRM_ORDER", order.getAnnotation(Table.class).name());
        assertFalse(order.getMethod("getCustomer").getAnnotation(ManyToOne.class).optional());

        // Credit takes the model's default of 100.0 without being set.
        Object a = newItem("crm.Customer", "id", 1, "name", "Ann");
        assertEquals(100.0, get(a, "credit"));
        // Beans with the same id are equal with equal hash codes and different ids are unequal,
        // while two beans without ids stay distinct.
        assertEquals(a, newItem("crm.Customer", "id", 1));
        assertEquals(a.hashCode(), newItem("crm.Customer", "id", 1).hashCode());
        assertNotEquals(a, newItem("crm.Customer", "id", 2));
        assertNotEquals("new items are distinct", newItem("crm.Customer"), newItem("crm.Customer"));
        // The model's integer id is reported as int in the metadata.
        assertEquals(List.of("id:int"), identity("crm.Customer"));
    }

    @Test
    public void compositeAndEntityIdsBeanInfoAndClassFiles() throws Exception
    {
        File classes = folder.newFolder("classes");
        // The JavaClassDirectory item makes the deploy write its class files into this folder,
        // checked below by file name.
        String fml = model("<item name=\"JavaClassDirectory\">" + classes.getPath() + "</item>",
                entity("Line", "<id name=\"orderNo\" type=\"integer\"/><id name=\"lineNo\" type=\"integer\"/>"
                        + "<property name=\"xName\" type=\"string\"/>"),
                entity("Person", "<id name=\"id\" type=\"integer\"/>"),
                entity("Profile", "<id name=\"person\" type=\"Person\"/><property name=\"bio\" type=\"blob\"/>"));
        service.deploy("shop", fml, false, DBUpdateMode.RECREATE);

        Class<?> line = beanClass("shop.Line");
        // A two-part id gives an IdClass named after the bean class with "PK" appended.
        assertEquals(line.getName() + "PK", line.getAnnotation(IdClass.class).value().getName());
        List<String> properties = new ArrayList<String>();
        for (PropertyDescriptor descriptor : Introspector.getBeanInfo(line).getPropertyDescriptors())
            properties.add(descriptor.getName());
        // A getter named getXName would introspect as XName, since decapitalize leaves names
        // starting with two capitals alone; the test expects xName and checks below that
        // LineBeanInfo.class was written.
        assertTrue(properties.toString(), properties.contains("xName"));
        for (String file : new String[] {"Line.class", "LinePK.class", "LineBeanInfo.class", "Profile.class"})
            assertTrue(file, new File(classes, file).exists());

        assertEquals(List.of("orderNo:int", "lineNo:int"), identity("shop.Line"));
        // Profile's id is a Person entity, so its identity is reported as person_id with Person's
        // integer type.
        assertEquals(List.of("person_id:int"), identity("shop.Profile"));
        assertNotNull(beanClass("shop.Profile").getMethod("getBio").getAnnotation(Lob.class));

        FiberAssembler lines = assembler("shop.Line");
        lines.createItem(newItem("shop.Line", "orderNo", 7, "lineNo", 2, "xName", "bolt"));
        // A composite key is looked up with a map holding both parts.
        Map<String, Object> key = new HashMap<String, Object>();
        key.put("orderNo", 7);
        key.put("lineNo", 2);
        assertEquals("bolt", get(lines.getItem(key, null), "xName"));
    }
}
