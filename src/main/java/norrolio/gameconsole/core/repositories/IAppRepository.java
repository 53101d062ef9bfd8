/*
 * Adds writing to the read side of the apps: single and batch create and update, delete by id, a
 * count, and a getAll that takes a refresh flag. Each of its seven methods can fail with
 * IOException.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import norrolio.gameconsole.core.models.Application;

/**
 * The console's apps, read and written.
 */
public interface IAppRepository extends IReadableAppRepository {
	public Collection<Application> batchCreate(Collection<Application> toCreate) throws IOException;

	public void batchUpdate(Collection<Application> apps) throws IOException;

	public Application create(Application toCreate) throws IOException;

	public void delete(long id) throws IOException;

	/**
	 * An overload beside the inherited getAll with no arguments.
	 */
	public List<Application> getAll(boolean refresh) throws IOException;

	public int size() throws IOException;

	public void update(Application toUpdate) throws IOException;
}
