package fiber.data.services;

import java.util.List;

/**
 * Persistence defines an interface for storing and retrieving deployed models.
 */
public interface Persistence
{
	/**
	 * Save a model's FML.
	 *
	 * This should probably overwrite an existing model if redeploy is true, and throw and exception
	 * if redeploy is false if there is already a model with the same name.
	 *
	 * @param name the name of the model
	 * @param fml the FML (XML) of the model
	 * @param redeploy true if an existing model is being replaced
	 * @throws fiber.data.services.PersistenceException
	 */
	public void save(String name, String fml, boolean redeploy) throws PersistenceException;

	/**
	 * Load a model's FML.
	 *
	 * @param name the name of the model to load
	 * @return the model FML
	 * @throws fiber.data.services.PersistenceException
	 */
	public String load(String name) throws PersistenceException;

	/**
	 * Remove a model from this store.
	 *
	 * This should be idempotent - there is no need to check that the model exists in the store before attempting this
	 * operation.
	 *
	 * @param name the name of the model to remove
	 * @return true if the model was removed or didn't exist in the store, false if the store could not remove the model
	 */
	public boolean remove(String name);

	/**
	 * Return the names of all of the models we know about
	 * @return a list of named models
	 */
	public List<String> getModels();

	/**
	 * Determines if the persistence mechanism knows about a model with the given name. The name provided should be the
	 * actual name of the model, if it is being dealt with as an independent entity.
	 *
	 * @param name the name of the model
	 * @return true if the model exists in this persistence store
	 */
	public boolean modelExists(String name);

	/**
	 * Get a string indicating the location of the model - this should be sufficient information so that the model can be loaded, and error
	 * messages will indicate its location in a persistence specific manner. For example, the file persistence mechanism might
	 * return a file system path in order to indicate the location of the file, and the classpath persistence mechanism
	 * might return the class path it is loaded from.
	 *
	 * @param name the name of the model to return the location of
	 * @return the location hint of the model
	 */
	public String getLocationHint(String name);
}
