package fiber.data.assemblers;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.DataProperty;
import fiber.core.api.entity.DataProperty.AssociationCardinality;
import fiber.core.api.entity.Entity;
import fiber.core.api.entity.IdProperty;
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
import fiber.core.api.type.base.BlobType;
import fiber.core.api.type.base.DateType;
import fiber.core.api.type.base.DoubleType;
import fiber.core.api.type.base.FloatType;
import fiber.core.api.type.base.IntegerType;
import fiber.core.api.type.base.LongType;
import fiber.core.api.type.base.StringType;
import fiber.core.util.StringUtils;
import fiber.data.services.AnnotationsUtil;
import fiber.data.services.ModelGenerationException;
import fiber.gen.api.EntityGeneratorTask;
import fiber.gen.java.JavaTypeHelper;
import fiber.tools.annotations.ServerAnnotationConstants;

import flex.messaging.log.Log;
import flex.messaging.log.Logger;
import flex.messaging.util.ClassUtil;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.AnnotationMemberValue;
import javassist.bytecode.annotation.ArrayMemberValue;
import javassist.bytecode.annotation.BooleanMemberValue;
import javassist.bytecode.annotation.ClassMemberValue;
import javassist.bytecode.annotation.EnumMemberValue;
import javassist.bytecode.annotation.IntegerMemberValue;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

import javax.persistence.GenerationType;

/**
 * Generates an annotated persistent class for a model entity with javassist.
 *
 * @see fiber.gen.api.EntityGeneratorTask
 * @see javax.persistence.Entity
 */
public class AnnotatedHibernateTypeGenerator implements EntityGeneratorTask, ServerAnnotationConstants
{
  public static final String AdobePatentID_B1055 = "AdobePatentID=\"B1055\"";

  protected Entity entity;
  protected Model model;

  protected String className;
  protected String packageName;
  protected String idClassName;

  protected CtClass ctClass;
  protected ClassPool classPool;
  protected ConstPool constPool;

  protected JavaTypeHelper typeHelper;

  protected Logger log = Log.getLogger("Model.Generation");

  protected static final CtClass[] NO_ARGS = new CtClass[0];


  /**
   * Message codes passed to ModelGenerationException.setMessage, one for each failure point.
   */
  public static final int UNKNOWN_GENERATION_ERROR = 50101;
  
  public static final int UNKNOWN_CANNOT_COMPILE_ERROR = 50108;

  public static final int GENERATE_EQUALS_CANNOT_COMPILE = 50102;

  public static final int GENERATE_HASHCODE_CANNOT_COMPILE = 50103;

  public static final int GENERATE_GETTER_CANNOT_COMPILE = 50104;

  public static final int GENERATE_SETTER_CANNOT_COMPILE = 50105;

  public static final int GENERATE_FIELD_CANNOT_COMPILE = 50106;

  public static final int GENERATE_FIELD_TYPE_NOT_FOUND = 50107;


  /**
   * Returns a build context.
   */
  public BuildContext getBuildContext()
  {
    // Always null; setBuildContext ignores its argument.
    return null;
  }

  /**
   * Set a build context.
   */
  public void setBuildContext(BuildContext buildContext)
  {
    // No-op.
  }

  /**
   * @see fiber.gen.api.EntityGeneratorTask#setModel(fiber.core.api.Model)
   */
  public void setModel(Model model)
  {
    this.model = model;
    // The helper is bound to this model; its home package is set later in generate.
    this.typeHelper = new HibernateTypeHelper(model);
  }

  /**
   * Set the name of the generated class.
   *
   * @param className the name of the generated class
   */
  public void setQualifiedClassName(String className)
  {
    this.className = className;
  }

   /**
   * Set the name of the package of the generated class.
   *
   * @param packageName the name of the package of the generated class
   */
  public void setPackageName(String packageName)
  {
    this.packageName = packageName;
  }

  /**
   * Sets the id class that should be included on the annotation.
   *
   * <p>See the JPA documentation for details on what an id class is used for
   * and what requirements are involved.</p>
   *
   * @param idClassName the name of the id class
   */
  public void setIdClass(String idClassName)
  {
    this.idClassName = idClassName;
  }

  /**
   * Generate an annotated Hibernate type.
   *
   * @param path the location of generated artifacts
   */
  public boolean generate(String path)
  {
    // Preconditions: setModel, setEntity, setQualifiedClassName and setPackageName must have been
    // called first. The asserts only run with assertions enabled.
    assert className != null;
    assert packageName != null;
    typeHelper.setHomePackage(packageName);

    classPool = WebAppClassPool.getWebAppClassPool();
    // Adds the system class path so JDK types such as java.io.Serializable and the boxed types can
    // be found.
    classPool.appendSystemPath();

    // Lets the compiled method bodies use java.io names without qualification.
    classPool.importPackage("java.io");
    if (Log.isDebug())
    {
      log.debug("Processing entity, " + entity.getName() + ", class = " + className);
    }
    ctClass = classPool.makeClass(className);
    // Every annotation and member value must use this class file's constant pool, because they are
    // written into this class file.
    constPool = ctClass.getClassFile().getConstPool();

    addInterface("java.io.Serializable");
    addClassAnnotations();

    // Create the appropriate member variables.
    Collection<DataProperty> propertyCollection = entity.getDataProperties();
    // Fields must exist before equals and hashCode are compiled, because javassist compiles those
    // bodies against the fields they name.
    for (DataProperty dataProperty: propertyCollection)
    {
      addClassMemberVariable(dataProperty);
    }

    // Generate the equals method
    addEquals();

    // Generate the hashCode method
    addHashCode();

    if (Log.isDebug())
    {
      log.debug("End processing entity, " + entity.getName());
    }

    // Write the .class file to a directory if the model contains the appropriate annotation item.
    String dumpClassDir = model.getAnnotationItem("DMS","JavaClassDirectory");
    // The class file is written to disk only when the model carries the JavaClassDirectory item.
    if (dumpClassDir != null)
    {
      dump(dumpClassDir);
    }

    // Always returns true. Failures surface as ModelGenerationException, which is thrown without
    // being declared.
    return true;
  }

  /**
   * Add the class annotations.
   */
  protected void addClassAnnotations()
  {
    ClassFile classFile = ctClass.getClassFile();
    // Runtime-visible annotation attributes need a class file version of at least Java 5.
    classFile.setVersionToJava5();

    AnnotationsAttribute anno =
      new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);

    // javax.persistence.Entity
    anno.addAnnotation(createAnnotation("javax.persistence.Entity"));
    if (Log.isDebug())
    {
      log.debug("Adding annotation: @Entity");
    }
    // javax.persistence.IdClass
    if (idClassName != null)
    {
      Annotation annotation = createAnnotation("javax.persistence.IdClass");
      annotation.addMemberValue("value", new ClassMemberValue(idClassName, constPool));
      anno.addAnnotation(annotation);
      if (Log.isDebug())
      {
        log.debug("Adding annotation: @IdClass(" + idClassName + ")");
      }
    }
    // javax.persistence.Table
    String tableName = entity.getAnnotationItem("DMS", "Table");
    if (tableName != null)
    {
      if (Log.isDebug())
      {
        log.debug("Adding annotation: @Table(name=" + tableName + ")");
      }
      Annotation annotation = createAnnotation("javax.persistence.Table");
      annotation.addMemberValue("name", new StringMemberValue(tableName, constPool));
      anno.addAnnotation(annotation);
    }
    classFile.addAttribute(anno);
  }

  /**
   * Add the supplied property as a class member variable.
   *
   * <p>Note: this call also generate the setter and getter associated with the
   * attribute.  Attribute annotations will also be set from this call.</p>
   *
   * @param dataProperty the data property
   */
  protected void addClassMemberVariable(DataProperty dataProperty)
  {
    String propertyName = dataProperty.getName();
    // Fields use boxed types, so default initializers below must produce wrapper objects, not
    // primitives.
    String propertyType = typeHelper.formatBoxed(dataProperty.getType());
    if (Log.isDebug())
    {
      log.debug("Processing property, " + propertyName + ", type = " + propertyType);
    }

    CtClass propertyClass;
    String memberVariable;
    try
    {
      propertyClass = classPool.get(propertyType);

      memberVariable = formatMemberVariable(propertyName);
      CtField field = new CtField(propertyClass, memberVariable, ctClass);
      field.setModifiers(Modifier.PRIVATE);

      if ( dataProperty.hasDefaultValue() )
      {
        // set up the default value, if there is one
        Term term = dataProperty.getDefaultValueTerm();
        Type type = dataProperty.getType();
        if ( term instanceof StringLiteral )
        {
          String value = ((StringLiteral)term).getValue();
          // A string default is added as a compile-time constant initializer.
          CtField.Initializer stringInit = CtField.Initializer.constant(value);
          ctClass.addField(field, stringInit);
        }
        else if ( term instanceof IntegerLiteral     ||
                  term instanceof FloatLiteral       ||
                  term instanceof LongLiteral        ||
                  term instanceof DoubleLiteral )
        {
          // The literal kind and the declared type are handled separately. For example, an integer
          // literal 5 on a DoubleType gives "Double.valueOf(5d)", and on a LongType gives
          // "Long.valueOf(5L)".
          String val = formatValue(term, type);
          ctClass.addField(field, val);
        }
        else if ( term instanceof BooleanLiteral )
        {
          // DM defaults are booleans so we need to call Boolean.valueOf()
          String val = "Boolean.valueOf(" +
                       Boolean.toString(((BooleanLiteral)term).getValue()) +
                       ")";
          ctClass.addField(field, val);
        }
        else if ( term instanceof CharacterLiteral )
        {
          String val;
          if ( type instanceof StringType )
          {
            // DM defaults are strings so we need to call String.valueOf()
            val = "String.valueOf('" +
                  ((CharacterLiteral)term).getValue() +
                  "')";
          }
          else
          {
            // DM defaults are chars so we need to call Character.valueOf()
            val = "Character.valueOf('" +
                  ((CharacterLiteral)term).getValue() +
                  "')";
          }
          ctClass.addField(field, val);
        }
        else
        {
          // whoops, we didn't handle it, so don't set it so we don't end up
          // generating bad code
          ctClass.addField(field);
        }
      }
      else
      {
        ctClass.addField(field);
      }
    }
    catch (NotFoundException nfe)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_FIELD_TYPE_NOT_FOUND, new Object[] {propertyName, className, entity.getName(), propertyType});
      mge.setRootCause(nfe);
      throw mge;
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_FIELD_CANNOT_COMPILE, new Object[] {propertyName, className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }

    addPublicGetter(dataProperty, propertyName, propertyClass, memberVariable);
    addPublicSetter(propertyName, propertyClass);

    if (Log.isDebug())
    {
      log.debug("End processing property, " + propertyName);
    }
  }

  /**
   * Create a function call which constructs the given type, and passes in
   * the given value. For integers it will be <code>Integer.valueOf(val)</code>,
   * etc.
   * 
   * @param value the default value of the field
   * @param type the type of the field
   * @return the javassist string for constructing the boxed type given
   *         the provided value 
   */
  private String formatValue(Term value, Type type)
  {
    // The first half turns the literal into source text; the second half picks the wrapper factory
    // and suffix from the declared type.
    String valueString;
    if ( value instanceof IntegerLiteral )
    {
      valueString = String.valueOf( ((IntegerLiteral)value).getValue() );
    }
    else if ( value instanceof LongLiteral )
    {
      valueString = String.valueOf( ((LongLiteral)value).getValue() );
    }
    else if ( value instanceof DoubleLiteral )
    {
      valueString = String.valueOf( ((DoubleLiteral)value).getValue() );
    }
    else if ( value instanceof FloatLiteral )
    {
      valueString = String.valueOf( ((FloatLiteral)value).getValue() );
    }
    else
    {
      // we shouldn't ever get here but if we have for some reason
      return null;
    }
    String init;
    if ( type instanceof IntegerType )
    {
      init = "Integer.valueOf(" + valueString + ")";
    }
    else if ( type instanceof LongType )
    {
      init = "Long.valueOf(" + valueString + "L)";
    }
    else if ( type instanceof DoubleType )
    {
      init = "Double.valueOf(" + valueString + "d)";
    }
    else if ( type instanceof FloatType )
    {
      init = "Float.valueOf(" + valueString + "f)";
    }
    else
    {
      // we shouldn't ever get here
      return null;
    }
    return init;
  }

  /**
   * Generate and add the public getter method for the property.
   *
   * @param dataProperty the data property
   * @param propertyName the property name
   * @param propertyClass the javassist class object
   * @param memberVariable the member variable of the property
   */
  protected void addPublicGetter(DataProperty dataProperty, String propertyName,
                                 CtClass propertyClass, String memberVariable)
  {
    if (Log.isDebug())
    {
      log.debug("Processing getter for property, " + propertyName);
    }
    try
    {
      CtMethod meth = new CtMethod(propertyClass, formatGetter(propertyName), NO_ARGS, ctClass);
      meth.setBody("{ return " + memberVariable + "; }");
      ctClass.addMethod(meth);

      AnnotationsAttribute anno =
        new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);

      if (dataProperty.isVersion())
      {
        Annotation annotation = createAnnotation("javax.persistence.Version");
        anno.addAnnotation(annotation);
      }
      
      // javax.persistence.Temporal
      // If the property type is a date then it needs to have a @Temporal annotation
      if( dataProperty.getType().getLeafType() instanceof DateType )
      {
        EnumMemberValue timeTemporal = new EnumMemberValue(constPool);
        Annotation annotation = createAnnotation("javax.persistence.Temporal");
        timeTemporal.setType("javax.persistence.TemporalType");
        // Dates are always mapped as TIMESTAMP, keeping both date and time.
        timeTemporal.setValue("TIMESTAMP");
        annotation.addMemberValue("value", timeTemporal);
        anno.addAnnotation(annotation);
      }
      
      // Entity-typed properties get no @Column, @Id or @Lob here; addAnnotationForAssociations
      // maps them.
      if (!dataProperty.getType().getLeafType().isPersistentEntity())
      {
        // javax.persistence.Column
        Annotation annotation = createAnnotation("javax.persistence.Column");
        String columnName = dataProperty.getAnnotationItem("DMS", "ColumnName");
        if (columnName != null)
        {
          annotation.addMemberValue("name", new StringMemberValue(columnName, constPool));
        }
        if (dataProperty.getLength() > 0)
        {
          annotation.addMemberValue("length", new IntegerMemberValue(constPool, dataProperty.getLength()));
        }
        
        // Uniqueness and nullability are only set for non-id properties.
        if (!dataProperty.isId())
        {
          // A non-id one-to-one or unique scalar property gets a unique column.
          if ((dataProperty.getAssociationCardinality() == DataProperty.AssociationCardinality.ONE_TO_ONE) || (dataProperty.isUnique()))
          {
            annotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
          }
          // Optional properties state nullable=true explicitly. Mandatory ones get
          // @Basic(optional=false) instead of nullable=false on the column.
          if (dataProperty.isOptional())
          {
            annotation.addMemberValue("nullable", new BooleanMemberValue(true, constPool));
          }
          else
          {
            //javax.persistence.Basic
            Annotation basicAnnotation = createAnnotation("javax.persistence.Basic");
            basicAnnotation.addMemberValue("optional", new BooleanMemberValue(false, constPool));
            anno.addAnnotation(basicAnnotation);
          }
        }
        
        // An empty @Column is dropped, so it is added only when it carries a name, length, unique
        // or nullable member.
        if (annotation.getMemberNames() != null && annotation.getMemberNames().size() > 0)
        {
           anno.addAnnotation(annotation);
        }
        if (dataProperty.isId())
        {
          // javax.persistence.Id
          Annotation idAnnotation = createAnnotation("javax.persistence.Id");
          anno.addAnnotation(idAnnotation);

          if (dataProperty.isGenerated())
          {
            // javax.persistence.GeneratedValue
            Annotation genAnnotation = createAnnotation("javax.persistence.GeneratedValue");

            String strategy = dataProperty.getAnnotationItem("DMS","strategy");
            // With no strategy item, no strategy member is written. Unrecognised values, compared
            // case-insensitively, fall back to AUTO.
            if (strategy != null)
            {
              GenerationType type = GenerationType.AUTO;
              if (strategy.equalsIgnoreCase("sequence"))
              {
                type = GenerationType.SEQUENCE;
              }
              else if (strategy.equalsIgnoreCase("table"))
              {
                type = GenerationType.TABLE;
              }
              else if (strategy.equalsIgnoreCase("identity"))
              {
                type = GenerationType.IDENTITY;
              }
              EnumMemberValue value = new EnumMemberValue(constPool);
              // The enum type must be resolvable from the class pool when the member value is
              // built, just as for annotation types.
              classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass("javax.persistence.GenerationType")));
              value.setType("javax.persistence.GenerationType");
              value.setValue(type.toString());
              genAnnotation.addMemberValue("strategy", value);
            }

            String generator = dataProperty.getAnnotationItem("DMS","generator");
            if (generator != null)
            {
              genAnnotation.addMemberValue("generator", new StringMemberValue(generator, constPool));
            }

            anno.addAnnotation(genAnnotation);
          }          
        }
        if (dataProperty.getType() instanceof BlobType)
        {
           // javax.persistence.Lob
           Annotation lobAnnotation = createAnnotation("javax.persistence.Lob");
           anno.addAnnotation(lobAnnotation);
        }
      }

      //javax.persistence.ManyToOne, javax.persistence.OneToOne, javax.persistence.OneToMany, javax.persistence.ManyToMany
      addAnnotationForAssociations(dataProperty, anno);

      // Annotations go on getters, not fields, so the generated class uses property access.
      meth.getMethodInfo().addAttribute(anno);
      if (Log.isDebug())
      {
        log.debug(logAnnotation(anno));
      }
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_GETTER_CANNOT_COMPILE, new Object[] {propertyName, className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Generate and add the public setter method for the property.
   *
   * @param propertyName the property name
   * @param propertyClass the javassist class object
   */
  protected void addPublicSetter(String propertyName,
                                 CtClass propertyClass)
  {
    if (Log.isDebug())
    {
      log.debug("Processing setter for property, " + propertyName);
    }

    // Generate the appropriate setter
    try
    {
      CtMethod meth = new CtMethod(CtClass.voidType, formatSetter(propertyName), new CtClass[] {propertyClass}, ctClass);
      // The setter recomputes the field name with formatMemberVariable, so it must match the name
      // used when the field was added.
      meth.setBody("{ " + formatMemberVariable(propertyName) + " = $1; }");
      ctClass.addMethod(meth);
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_SETTER_CANNOT_COMPILE, new Object[] {propertyName, className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Add in an equals method based on the id properties.
   */
  protected void addEquals()
  {
    try
    {
      // Equality requires the exact same runtime class and equal id fields, where two null ids
      // count as equal; distinct instances whose id fields are all null are not equal, as their
      // hash codes are their identities.
      CtMethod meth = new CtMethod(CtClass.booleanType, "equals", new CtClass[] {classPool.get("java.lang.Object")}, ctClass);
      StringBuffer body = new StringBuffer(255);
      body.append('{');
      body.append("    if ($0 == $1) { return true; }");
      body.append("    if ($1 == null) { return false; }");
      body.append("if (getClass() != $1.getClass()) { return false; }");
      body.append("final ").append(className).append(" other = (").append(className).append(")$1;");
      
      Collection<IdProperty> propertyCollection = entity.getIdProperties();
      StringBuffer allNull = new StringBuffer("if (true");
      for (IdProperty idProperty: propertyCollection)
      {
        if (idProperty.isId())
        {
          String identity = formatMemberVariable(idProperty.getName());        
          allNull.append(" && ").append(identity).append(" == null");
          body.append("if (").append(identity).append("== null)");
          body.append('{');
            body.append("    if (other.").append(identity).append(" != null) { return false; }");
          body.append("} else if (!").append(identity).append(".equals(other.").append(identity).append(")) { return false; }");
        }
      }
      body.append(allNull).append(") { return false; }");
      body.append("return true;");
      body.append('}');
      
      meth.setBody(body.toString());
      ctClass.addMethod(meth);
    }
    catch (NotFoundException nfe)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[] {className, entity.getName()});
      mge.setRootCause(nfe);
      throw mge;
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_EQUALS_CANNOT_COMPILE, new Object[] {className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Add in a hashCode method based on the id properties.
   *
   * <p>Note: This method is consistent with the equals method.</p>
   */
  protected void addHashCode()
  {
    try
    {
      CtMethod meth = new CtMethod(CtClass.intType, "hashCode", NO_ARGS, ctClass);
      StringBuffer body = new StringBuffer(255);
      body.append('{');
      body.append("    final int PRIME = 31;");
      body.append("    int result = 1;");

      Collection<IdProperty> propertyCollection = entity.getIdProperties();
      // When every id field is null, the hash falls back to identity. Otherwise the ids are
      // combined, for example a single id with hash 7 gives 31 * 1 + 7 = 38.
      body.append("if (");
      boolean first = true;
      for (IdProperty idProperty: propertyCollection)
      {
        String identity = formatMemberVariable(idProperty.getName());
        if (!first)
        {
          body.append(" && ");
        }
        body.append(" (").append(identity).append(" == null)");        
        first = false;
      }
      body.append(") { result = System.identityHashCode($0); }");
      body.append("    else ");
      body.append("    {");
      for (IdProperty idProperty: propertyCollection)
      {
        String identity = formatMemberVariable(idProperty.getName());
        body.append("        result = PRIME * result + ((").append(identity).append(" == null) ? 0 : ").append(identity).append(".hashCode()); ");
      }
      body.append("    }");
      body.append("    return result;");
      body.append('}');

      meth.setBody(body.toString());
      ctClass.addMethod(meth);
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_HASHCODE_CANNOT_COMPILE, new Object[] {className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Return true if the property is an id and either the entity or the
   * property's referenced entity has more than one id property.
   *
   * @param dataProperty the data property
   */
  protected boolean partOfMultiId(DataProperty dataProperty)
  {
    boolean multiIdEntity = false;

    if (dataProperty.isId())
    {
      // True only for id properties, when either this entity or the property's leaf type has more
      // than one id property. The leaf type is cast to Entity for this check.
      if ((entity.getIdProperties().size() > 1) ||
          (((Entity)dataProperty.getType().getLeafType()).getIdProperties().size() > 1))
        multiIdEntity = true;
    }

    return multiIdEntity;
  }

  /**
   * Add in the appropriate javax.persistence annotations.
   *
   * <p>This method will deal with one to one, one to many, many to one, and many
   * to many relationships.</p>
   *
   * @param dataProperty the data property
   * @param anno the annotations attribute object
   */
  protected void addAnnotationForAssociations(DataProperty dataProperty, AnnotationsAttribute anno)
  {
    if (dataProperty.getType().getLeafType().isPersistentEntity() )
    {
      Annotation annotation = null;
      AssociationCardinality associationCardinality = dataProperty.getAssociationCardinality();
      if (associationCardinality.equals(AssociationCardinality.ONE_TO_ONE))
      {
        // A one-to-one reference that is part of a composite id is mapped as many-to-one, and a
        // one-to-many as many-to-many.
        if (partOfMultiId(dataProperty))
        {
          annotation = createAnnotation("javax.persistence.ManyToOne");
        }
        else
        {
          annotation = createAnnotation("javax.persistence.OneToOne");
        }
      }
      else if (associationCardinality.equals(AssociationCardinality.ONE_TO_MANY))
      {
        if (partOfMultiId(dataProperty))
        {
          annotation = createAnnotation("javax.persistence.ManyToMany");
        }
        else
        {
          annotation = createAnnotation("javax.persistence.OneToMany");
        }
      }
      else if (associationCardinality.equals(AssociationCardinality.MANY_TO_ONE))
      {
        annotation = createAnnotation("javax.persistence.ManyToOne");
      }
      else if (associationCardinality.equals(AssociationCardinality.MANY_TO_MANY))
      {
        annotation = createAnnotation("javax.persistence.ManyToMany");        
      }

      if (annotation != null)
      {
        // We need to determine if the association is the owning side of the
        // relationship.  If the association has no mapped by property, then
        // we will be the owning side.

        if (dataProperty.getMappedByProperty() == null)
        {
          // This side owns the relationship so we need to establish the
          // join columns, in addition to the other association information.

          addAssociationOwn(dataProperty, anno, annotation);
        }
        else if (!associationCardinality.equals(AssociationCardinality.MANY_TO_ONE))
        {
          // This side doesn't own the relationship so we need to establish
          // the mapped by property, in addition to the other association
          // information.

          addAssociationMappedBy(dataProperty, anno, annotation);
        }
      }
    }
  }

  /**
   * Add the annotations for the owning side of an association, including
   * its join columns.
   *
   * @param dataProperty the data property of the association
   * @param annotationGroup the attribute group object
   * @param associationAnnotation the association annotation
   */
  private void addAssociationOwn(DataProperty dataProperty,
                                 AnnotationsAttribute annotationGroup,
                                 Annotation associationAnnotation)
  {
    ArrayList<String> joinColumns = new ArrayList<String>();
    String joinColumn = dataProperty.getAnnotationItem("DMS", "JoinColumns");

    if (joinColumn == null)
    {
      // Single join column indicated via column name.
      joinColumn = dataProperty.getAnnotationItem("DMS", "ColumnName");
    }

    // See if we have any referenced names and/or inverse join columns

    String joinRefNamesStr = dataProperty.getAnnotationItem("DMS", "JoinColumnReferencedNames");
    String invJoinRefNamesStr = dataProperty.getAnnotationItem("DMS", "InverseJoinColumnReferencedNames");

    ArrayList<String> joinRefNames = null;
    ArrayList<String> invJoinRefNames = null;

    if (joinRefNamesStr != null)
    {
      joinRefNames = getNamesFromString(joinRefNamesStr);
    }

    if (invJoinRefNamesStr != null)
    {
      invJoinRefNames = getNamesFromString(invJoinRefNamesStr);
    }

    if ((dataProperty.getType().getLeafType().isPersistentEntity()))
    {
      Collection<IdProperty> idProperties =
        ((Entity)dataProperty.getType().getLeafType()).getIdProperties();

      // Process all the join columns from the annotations (if any are found)

      if (joinColumn != null)
      {
        joinColumns = getNamesFromString(joinColumn);
      }

      // Process all of the id properties and associate the appropriate join
      // columns.

      ArrayList<String> additionalJoinColumns = new ArrayList<String>();
      // Counts flattened id columns, not id properties. It advances once per simple id and once
      // per nested id, so it indexes the supplied join column list.
      int i = 0;
      for (IdProperty idProperty: idProperties)
      {
        String idName;
        if (!joinColumns.isEmpty())
        {
          // Supplied join columns are matched to the target's ids by position, and nested ids take
          // one position each, so the list needs at least as many names as there are flattened id
          // columns. For example, ids A (simple) and B (an entity with two ids) use positions 0, 1
          // and 2.
          idName = formatIdNameForPersistentEntity(dataProperty, idProperty, joinColumns.get(i), null);
        }
        else
        {
          idName = formatIdNameForPersistentEntity(dataProperty, idProperty, null, null);
        }

        // At this point we need to check if the id is another persistent
        // entity.  If this is the case then we have a nested situation and
        // the id name is used as the base of the column names.

        Type idType = idProperty.getType().getLeafType();
        if (idType.isPersistentEntity() &&
            !((Entity)idType.getLeafType()).getIdProperties().isEmpty())
        {
          // We have a situation where we have to deal with a nested id.
          // Hence, we will enumerate the ids along the chain.

          Entity idEntityType = (Entity)idType;
          String baseName = idName;

          for (IdProperty refIdProperty: idEntityType.getIdProperties())
          {
            if (!joinColumns.isEmpty())
            {
              idName = formatIdNameForPersistentEntity(idProperty, refIdProperty, joinColumns.get(i), null);
            }
            else
            {
              // A nested name is the outer id's generated name plus the nested id's column or
              // property name. For example, property "owner", id "dept" and nested id "code" give
              // "owner_dept_code" when no ColumnName items are set.
              idName = formatIdNameForPersistentEntity(idProperty, refIdProperty, null, baseName);
              additionalJoinColumns.add(idName);
            }

            i++;
            if (dataProperty.isId())
            {
              // For an association that is itself an id, each referenced id column also becomes
              // its own private @Id field, named exactly as the join column. Two associations
              // yielding the same column name add duplicate fields and fail with
              // GENERATE_FIELD_CANNOT_COMPILE.
              addIdForPersistentEntity(refIdProperty, idName, true);
            }
          }
        }
        else
        {
          if (joinColumns.isEmpty())
          {
            additionalJoinColumns.add(idName);
          }

          i++;
          if (dataProperty.isId())
          {
            addIdForPersistentEntity(idProperty, idName, true);
          }
        }
      }

      // When no join columns were supplied, use the generated names.

      if (joinColumns.isEmpty() && !additionalJoinColumns.isEmpty())
      {
        joinColumns.addAll(additionalJoinColumns);
        // Generated names are sorted alphabetically, so their order follows the names, not the id
        // order. Referenced names are then paired with this sorted order by index.
        Collections.sort(joinColumns);
      }
    }

    addFetchTypeAnnotation(dataProperty, associationAnnotation, annotationGroup);

    // If the association is a collection we need to include the target entity.
    if (dataProperty.getType().isCollectionType())
    {
      String targetEntityType = typeHelper.formatBoxed(dataProperty.getType().getLeafType());
      associationAnnotation.addMemberValue("targetEntity", new ClassMemberValue(targetEntityType ,constPool));
    }

    // The optional=false member is only written for mandatory non-id associations.
    if (!dataProperty.isId())
    {
      if (!dataProperty.isOptional())
      {
        associationAnnotation.addMemberValue("optional", new BooleanMemberValue(false, constPool));
      }
    }
    annotationGroup.addAnnotation(associationAnnotation);

    // Handle generation of join table first, if specified.
    String joinTable = null;
    if (dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_MANY))
    {
      joinTable = dataProperty.getAnnotationItem("DMS", "JoinTable");
    }

    boolean unique = false;
    // Only non-id one-to-one associations get unique join columns.
    if (!dataProperty.isId() && (dataProperty.getAssociationCardinality() == DataProperty.AssociationCardinality.ONE_TO_ONE))
    {
      unique = true;
    }

    if (joinTable != null)
    {
      // javax.persistence.JoinTable
      Annotation joinTableAnnotation = createAnnotation("javax.persistence.JoinTable");
      joinTableAnnotation.addMemberValue("name", new StringMemberValue(joinTable, constPool));

      // Inside a join table, only the explicitly supplied names are used; generated names from the
      // id loop are not carried into joinColumns here.
      if (joinColumn != null)
      {
        joinColumns = getNamesFromString(joinColumn);
        addJoinColumnAnnotations(joinColumns, joinRefNames, "joinColumns", joinTableAnnotation, false, unique, dataProperty.isOptional());
      }

      String inverseJC = dataProperty.getAnnotationItem("DMS", "InverseJoinColumns");

      if (inverseJC != null)
      {
        ArrayList<String> inverseJCs = getNamesFromString(inverseJC);
        addJoinColumnAnnotations(inverseJCs, invJoinRefNames, "inverseJoinColumns", joinTableAnnotation, false, unique, dataProperty.isOptional());
      }

      annotationGroup.addAnnotation(joinTableAnnotation);

    }
    else if (joinColumns.size() > 1)
    {
      // javax.persistence.JoinColumns
      Annotation joinColumnsAnnotation = createAnnotation("javax.persistence.JoinColumns");
      // As with one join column, the columns are read-only only when the association is an id,
      // whose @Id fields write them.
      addJoinColumnAnnotations(joinColumns, joinRefNames, "value", joinColumnsAnnotation, dataProperty.isId(), unique, dataProperty.isOptional());
      annotationGroup.addAnnotation(joinColumnsAnnotation);
    }
    else if (joinColumns.size() > 0 || joinColumn != null)
    {
      // Prefers the parsed list; the raw annotation string is used only when parsing gave no
      // names.
      if (joinColumns.size() > 0)
      {
        joinColumn = joinColumns.get(0);
      }

      // javax.persistence.JoinColumn
      Annotation joinColumnAnnotation = createAnnotation("javax.persistence.JoinColumn");
      joinColumnAnnotation.addMemberValue("name", new StringMemberValue(joinColumn, constPool));
      if (!dataProperty.isOptional())
      {
        joinColumnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
      }
      if (unique)
      {
        joinColumnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
      }
      if (dataProperty.isId())
      {
        // The @Id fields added by addIdForPersistentEntity write this column, so the association
        // mapping is made read-only and does not write the same column a second time.
        joinColumnAnnotation.addMemberValue("insertable", new BooleanMemberValue(false, constPool));
        joinColumnAnnotation.addMemberValue("updatable", new BooleanMemberValue(false, constPool));
      }
      annotationGroup.addAnnotation(joinColumnAnnotation);
    }
    else if (!dataProperty.isId() && (!dataProperty.isOptional() || (dataProperty.getAssociationCardinality() == DataProperty.AssociationCardinality.ONE_TO_ONE)))
    {
      // javax.persistence.JoinColumn
      Annotation joinColumnAnnotation = createAnnotation("javax.persistence.JoinColumn");
      if (!dataProperty.isOptional())
      {
        joinColumnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
      }
      if (dataProperty.getAssociationCardinality() == DataProperty.AssociationCardinality.ONE_TO_ONE)
      {
        joinColumnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
      }
      annotationGroup.addAnnotation(joinColumnAnnotation);
    }

      // We need to add in a foreign key association annotation.
    Annotation foreign = createAnnotation("org.hibernate.annotations.ForeignKey");  
    // The name is built from the property and the target's type expression. For example, property
    // "owner" with expression "Person" gives "FK_owner_TO_Person".
    String key = "FK_" + dataProperty.getName() + "_TO_" + dataProperty.getType().getLeafType().getExpression();
    foreign.addMemberValue("name", new StringMemberValue(key, constPool));
    if (dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_MANY))
    {
       // For many to many fks, we need to add an inverse name to uniquely identify this association.
       String inverse = "FK_" + dataProperty.getType().getLeafType().getExpression() + "_TO_" + dataProperty.getName();
       foreign.addMemberValue("inverseName", new StringMemberValue(inverse, constPool));
    }
    annotationGroup.addAnnotation(foreign);
  }

  /**
   * Add join column annotations to associated annotation.
   *
   * @param joinColumns a set of join column names
   * @param refColumns a set of reference column names (may be null)
   * @param annoAttName the name of the join column attribute of the parent
   *                    annotation
   * @param annotation the annotation object that the join column will be
   *                    associated with
   * @param readOnly whether the join columns are neither insertable nor updatable
   * @param unique whether the join columns are unique
   * @param optional whether the join columns are nullable
   */
  private void addJoinColumnAnnotations(ArrayList<String> joinColumns,
                                        ArrayList<String> refColumns,
                                        String annoAttName, 
                                        Annotation annotation,
                                        boolean readOnly, boolean unique,
                                        boolean optional)
  {
    // The array keeps the order of joinColumns, which is the column order the annotation declares.
    MemberValue[] memberValues = new MemberValue[joinColumns.size()];
    for (int index = 0; index < joinColumns.size(); index++)
    {
      String jcName = joinColumns.get(index);
      Annotation columnAnnotation = createAnnotation("javax.persistence.JoinColumn");

      columnAnnotation.addMemberValue("name", new StringMemberValue(jcName, constPool));
      // Reference names pair with join columns by index. When there are fewer reference names, the
      // extra columns get no referencedColumnName.
      if ((refColumns != null) && ( index < refColumns.size()))
      {
        // Is there a matching reference name?
        columnAnnotation.addMemberValue("referencedColumnName",
                                        new StringMemberValue(refColumns.get(index), constPool));
      }
      if (readOnly)
      {
          columnAnnotation.addMemberValue("insertable", new BooleanMemberValue(false, constPool));
          columnAnnotation.addMemberValue("updatable", new BooleanMemberValue(false, constPool));
      }
      if (unique)
      {
        columnAnnotation.addMemberValue("unique", new BooleanMemberValue(true, constPool));
      }
      if (!optional)
      {
        columnAnnotation.addMemberValue("nullable", new BooleanMemberValue(false, constPool));
      }
      memberValues[index] = new AnnotationMemberValue(columnAnnotation, constPool);
    }
    ArrayMemberValue amv = new ArrayMemberValue(constPool);
    amv.setValue(memberValues);
    annotation.addMemberValue(annoAttName, amv);
  }

  /**
   * Populate a list of strings from a single comma delimited string.
   *
   * @param name a comma-delimited string of names
   */
  private ArrayList<String> getNamesFromString(String name)
  {
    ArrayList<String> names =  new ArrayList<String>();
    // Splits on commas with no trimming. "a,b" gives [a, b], "a, b" gives [a, " b"], "a,,b" gives
    // [a, "", b], and "a," gives [a] because the empty remainder ends the loop.
    while (name.length() > 0)
    {
      int commaIndex = name.indexOf(',');
      if (commaIndex != -1)
      {
        names.add(name.substring(0, commaIndex));
        name = name.substring(commaIndex + 1);
      }
      else
      {
        names.add(name);
        name = "";
      }
    }
    return names;
  }

  /**
   * Add in just the mappedBy attribute, for the non-owning side of a one to
   * one, one to many, or many to many relationship.
   *
   * @param dataProperty the data property of the association
   * @param annotationGroup the annotation group object
   * @param associationAnnotation the association annotation
   */
  private void addAssociationMappedBy(DataProperty dataProperty,
                                      AnnotationsAttribute annotationGroup,
                                      Annotation associationAnnotation)
  {
    Property reflectedProperty = dataProperty.getMappedByProperty();
    String targetEntityType = null;
    // If the association is a collection we need to include the target entity.
    if (dataProperty.getType().isCollectionType())
    {
      targetEntityType = typeHelper.formatBoxed(dataProperty.getType().getLeafType());
    }
    // The mapped-by side gets the same fetch rules as the owning side, but no join columns or
    // foreign key name.
    addFetchTypeAnnotation(dataProperty, associationAnnotation, annotationGroup);
    if (!dataProperty.isId() && !dataProperty.isOptional())
    {
        associationAnnotation.addMemberValue("optional", new BooleanMemberValue(false, constPool));
    }
    associationAnnotation.addMemberValue("mappedBy", new StringMemberValue(reflectedProperty.getName(), constPool));
    if(targetEntityType != null)
    {
      associationAnnotation.addMemberValue("targetEntity", new ClassMemberValue(targetEntityType ,constPool));
    }
    annotationGroup.addAnnotation(associationAnnotation);
  }

  /**
   * Add fetch type annotation based on lazy semantic of modeler annotation.
   *
   * @param dataProperty the data property to be examined for the lazy semantic
   * @param annotation the action annotation on which the fetch type is added
   */
  private void addFetchTypeAnnotation(DataProperty dataProperty, Annotation annotation,
                                      AnnotationsAttribute annotationGroup)
  {
    boolean fetchLazy = true;

    String lazyAnnotation = AnnotationsUtil.getAnnotation(dataProperty,"DMS","lazy");
    if (lazyAnnotation != null)
    {
      // The default is lazy. Only the exact, case-sensitive value "false" selects eager fetching;
      // any other value stays lazy.
      if (lazyAnnotation.equals("false"))
        fetchLazy = false;
      else if (lazyAnnotation.equals("true"))
        fetchLazy = true;
    }

    EnumMemberValue fetchType = new EnumMemberValue(constPool);
    classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass("javax.persistence.FetchType")));
    fetchType.setType("javax.persistence.FetchType");
    if (fetchLazy)
    {
      fetchType.setValue("LAZY");
    }
    else
    {
      fetchType.setValue("EAGER");
    }
    annotation.addMemberValue("fetch", fetchType);

    // Eagerly fetched collections use Hibernate's subselect fetch mode.
    if (!fetchLazy && (dataProperty.getAssociationCardinality().equals(AssociationCardinality.ONE_TO_MANY) ||
                       dataProperty.getAssociationCardinality().equals(AssociationCardinality.MANY_TO_MANY)))
    {
      EnumMemberValue fetchSubselect = new EnumMemberValue(constPool);
      Annotation fetch = createAnnotation("org.hibernate.annotations.Fetch");
      fetchSubselect.setType("org.hibernate.annotations.FetchMode");
      fetchSubselect.setValue("SUBSELECT");
      fetch.addMemberValue("value", fetchSubselect);
      annotationGroup.addAnnotation(fetch);
    }
  }

  /**
   * Add the supplied property as a class member variable.
   *
   * <p>Note: this call also generate the getter and setter associated with
   * the attribute.  Id annotations will also be set from this call.</p>
   *
   * @param idProperty the id property
   * @param idName the id name
   * @param annotate a boolean indicating if the id is to be annotated
   */
  public void addIdForPersistentEntity(IdProperty idProperty,
                                       String idName, boolean annotate)
  {
    Type idPropertyType = idProperty.getType().getLeafType();
    String idType = typeHelper.formatBoxed(idPropertyType);
    if (Log.isDebug())
    {
      log.debug("Generating id property: " + idName + "; type = " + idType);
    }

    CtClass idPropertyClass;
    try
    {
      idPropertyClass = classPool.get(idType);

      // Synthesized id fields use the join column name as-is, without the prefix
      // formatMemberVariable adds.
      CtField field = new CtField(idPropertyClass, idName, ctClass);
      field.setModifiers(Modifier.PRIVATE);
      ctClass.addField(field);

      CtMethod meth = new CtMethod(idPropertyClass, formatGetter(idName), NO_ARGS, ctClass);
      meth.setBody("{ return " + idName + "; }");
      ctClass.addMethod(meth);

      // Only annotated ids get @Id and an optional @Column length; the field, getter and setter
      // are added either way.
      if (annotate)
      {
        AnnotationsAttribute anno = new AnnotationsAttribute(constPool,
                                                             AnnotationsAttribute.visibleTag);
        // javax.persistence.Column
        if (idProperty.getLength() > 0)
        {
          Annotation columnAnn = createAnnotation("javax.persistence.Column");
          columnAnn.addMemberValue("length", new IntegerMemberValue(constPool, idProperty.getLength()));
          anno.addAnnotation(columnAnn);
        }

        // javax.persistence.Id
        Annotation annotation = createAnnotation("javax.persistence.Id");

        anno.addAnnotation(annotation);

        meth.getMethodInfo().addAttribute(anno);

        if (Log.isDebug())
        {
          log.debug(logAnnotation(anno));
        }
      }

      meth = new CtMethod(CtClass.voidType, formatSetter(idName), new CtClass[] {idPropertyClass}, ctClass);
      meth.setBody("{ " + idName + " = $1; }");
      ctClass.addMethod(meth);
    }
    catch (NotFoundException nfe)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_FIELD_TYPE_NOT_FOUND, new Object[] {idName, className, entity.getName(), idType});
      mge.setRootCause(nfe);
      throw mge;
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(GENERATE_FIELD_CANNOT_COMPILE, new Object[] {idName, className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Get the formatted name for a persistent id within an entity.
   *
   * <p>This method uses the following logic to decide what the id name should
   * be:</p>
   *
   * <ol>
   *  <li>If a join column is supplied, or the data property has a column
   *      name, use that.</li>
   *  <li>If there is a baseName, append the column name of the id, or else
   *      its property name.</li>
   *  <li>Otherwise use the name of the data property followed by the column
   *      name of the id, or else its property name.</li>
   * </ol>
   *
   * @param dataProperty the data property to be processed
   * @param idProperty the id property that we are mapping to
   * @param joinColumn the name of the join column that will be associated
   *        with the id
   * @param baseName the name to be pre-pended to the id
   *
   * @return String the formatted name of the id
   */
  protected String formatIdNameForPersistentEntity(DataProperty dataProperty,
                                                   IdProperty idProperty,
                                                   String joinColumn,
                                                   String baseName)
  {
    // Resolution order: an explicit join column, then the property's ColumnName item, then a
    // generated name. For example, property "owner" with id "id" gives "owner_id", or "owner_ID"
    // when the id's ColumnName is "ID".
    if (joinColumn == null)
    {
      joinColumn = dataProperty.getAnnotationItem("DMS", "ColumnName");
    }

    if (joinColumn != null)
    {
      // Use the joinColumn defined attribute

      return joinColumn;
    }

    String ownedIdName = idProperty.getAnnotationItem("DMS", "ColumnName");
    if ((baseName != null) && (ownedIdName != null))
    {
      return baseName + "_" + ownedIdName;
    }
    else if (baseName != null)
    {
      return baseName + "_" + idProperty.getName();
    }
    else if (ownedIdName != null)
    {
      return dataProperty.getName() + "_" + ownedIdName;
    }
    return dataProperty.getName() + "_" + idProperty.getName();
  }

  /**
   * Formats the property name as a member variable.
   *
   * @param propertyName the property name
   *
   * @return String the property name formatted as a member variable
   */
  protected String formatMemberVariable(String propertyName)
  {
    // For example, property "name" is stored in field "_name". The getter is given this name and
    // the setter recomputes it, so both must agree.
    return "_" + propertyName;
  }

  /**
   * Formats the property name as a setter.
   *
   * @param propertyName the property name
   *
   * @return String the property name formatted as a setter
   */
  protected String formatSetter(String propertyName)
  {
    return "set" + StringUtils.capitalize(propertyName);
  }

  /**
   * Formats the property name as a getter.
   *
   * @param propertyName the property name
   *
   * @return String the property name formatted as a getter
   */
  protected String formatGetter(String propertyName)
  {
    return "get" + StringUtils.capitalize(propertyName);
  }

  /**
   * Add the specified interface to the generated code.
   *
   * @param interfaceName the fully qualified interface name
   */
  protected void addInterface(String interfaceName)
  {
    try
    {
      ctClass.addInterface(classPool.get(interfaceName));
    }
    catch (NotFoundException nfe)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[] {className, entity.getName()});
      mge.setRootCause(nfe);
      throw mge;
    }
  }

  /**
   * Set the specified superclass in the generated code.
   *
   * @param extendsClass the fully qualified class to set as the superclass
   *
   * @see CtClass#setSuperclass
   */
  protected void setSuperclass(String extendsClass)
  {
    try
    {
      ctClass.setSuperclass(classPool.get(extendsClass));
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[] {className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
    catch (NotFoundException nfe)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(UNKNOWN_GENERATION_ERROR, new Object[] {className, entity.getName()});
      mge.setRootCause(nfe);
      throw mge;
    }
  }

  /**
   * Generates the specified annotation and adds a path to javassist class
   * object.
   * @param typeName the type name of the annotation class
   *
   * @return Annotation an annotation object
   */
  protected Annotation createAnnotation(String typeName)
  {
    Annotation annotation = new Annotation(typeName, constPool);

    // Insert the annotation class into the classpool so that it is resolvable
    // at the time of annotation generation.
    classPool.insertClassPath(new ClassClassPath(ClassUtil.createClass(typeName)));

    return annotation;
  }

  /**
   * @see fiber.gen.api.EntityGeneratorTask#setEntity(fiber.core.api.entity.Entity)
   */
  public void setEntity(Entity entity)
  {
    // The model must be set first, and the entity must be registered in it under its name.
    if (model == null)
    {
      throw new IllegalStateException("model has not been set");
    }
    if (model.getEntity(entity.getName()) == null)
    {
      throw new IllegalArgumentException("model does not contain entity");
    }

    this.entity = entity;
  }

  /**
   * Return the hibernate class object for this entity.
   *
   * <p>Note: returns null until generate() has been called.</p>
   *
   * @return Class the Hibernate class
   */
  public Class<?> getHibernateType()
  {
    // Returns null until generate has created the class.
    if (ctClass == null)
    {
      return null;
    }

    try
    {
      // After toClass the class is loaded, and javassist freezes the CtClass against further
      // changes.
      return ctClass.toClass();
    }
    catch (CannotCompileException cce)
    {
      ModelGenerationException mge = new ModelGenerationException();
      mge.setMessage(UNKNOWN_CANNOT_COMPILE_ERROR, new Object[] {className, entity.getName()});
      mge.setRootCause(cce);
      throw mge;
    }
  }

  /**
   * Build a debugging message contain all the annotations and their members.
   *
   * @return String a debugging message for the given annotations
   */
  private String logAnnotation(AnnotationsAttribute anno)
  {
    Annotation[] annotations = anno.getAnnotations();

    StringBuffer debug = new StringBuffer(255);
    for (int i = 0; i < annotations.length; ++i)
    {
      Annotation annotation = annotations[i];
      if (i > 0)
      {
        debug.append(',');
      }

      debug.append("Adding annotation: @").append(annotation.getTypeName())
           .append("(");

      boolean first = true;
      Set<String> members = annotation.getMemberNames();
      if (members != null)
      {
        for (String member: members)
        {
          if (!first)
          {
            debug.append(',');
          }
          debug.append(member).append('=');
          MemberValue memberValue = annotation.getMemberValue(member);
          if (memberValue instanceof ClassMemberValue)
          {
            debug.append(((ClassMemberValue)memberValue).getValue());
          }
          else
          {
            debug.append(memberValue.toString());
          }
          first = false;
        }
      }
      debug.append(')');
    }

    return debug.toString();
  }

  /**
   * Dumps class file to output directory.
   *
   * @param dumpDir the output directory
   */
  public void dump(String dumpDir)
  {
    ClassFile classFile = ctClass.getClassFile();

    try
    {
      String filename = dumpDir + "/"
        + StringUtils.substringAfterLast( className, "." ) + ".class";

      if (Log.isDebug())
      {
        log.debug("Writing class to file, " + filename);
      }

      DataOutputStream out = new DataOutputStream(new FileOutputStream(filename));
      try
      {
        classFile.write(out);
      }
      finally
      {
        out.close();
      }
    }
    catch (IOException ioe)
    {
      if (Log.isDebug())
      {
        log.debug("Class couldn't be written to a file.");
      }
      // Write failures are only logged and printed, so generation still succeeds.
      ioe.printStackTrace();
    }
  }

  /**
   * Always throws; only the single-argument generate is supported.
   */
  public boolean generate(String path, Set<String> generationOutput)
  {
    throw new RuntimeException("Generation output tracking API not supported.  Use single argument generate API");
  }
}
