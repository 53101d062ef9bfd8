package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * The read side of the console's apps: apps by id, package, external id and category, their
 * thumbnails and the categories; its observers hear every change.
 */
public interface IReadableAppRepository extends IObservable<ListChangedEventArgs> {
	public Application get(long id) throws IOException;

	public List<Application> getAll() throws IOException;

	/**
	 * Unlike the other reads, this and getCategories declare no IOException.
	 */
	public ArrayList<Application> getByCategory(String category);

	public Application getByExternalId(String externalId) throws IOException;

	/**
	 * Looks an app up by its Android package name.
	 */
	public Application getByPackage(String packageId) throws IOException;

	public ArrayList<String> getCategories();

	public int getCategoriesCount() throws IOException;

	/**
	 * The thumbnail of the app with this id, as bytes.
	 */
	public byte[] getThumbnail(long id) throws IOException;
}
