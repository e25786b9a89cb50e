package fiber.gen.api;

import fiber.core.api.BuildContext;
import fiber.core.api.Model;
import fiber.core.api.entity.Entity;

import java.util.Set;

/**
 * A generator that produces an artifact, such as a class, for one entity of a model.
 */
public interface EntityGeneratorTask
{
    BuildContext getBuildContext();

    void setBuildContext(BuildContext context);

    void setModel(Model model);

    /**
     * Sets the entity to generate for; the model must be set first.
     */
    void setEntity(Entity entity);

    /**
     * @param path the location of generated artifacts
     * @return true when the artifact was generated
     */
    boolean generate(String path);

    /**
     * Generates and adds the names of the created source files to the given set.
     */
    boolean generate(String path, Set<String> createdSourceFilesOutput);
}
