package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.common.mvc.ObservableList;
import norrolio.gameconsole.core.models.Application;

/**
 * In-memory repository that gives each created app the next unused id; thumbnails, categories
 * and batch calls are stubbed.
 */
public class AppRepositoryMock implements IAppRepository {

	/**
	 * getAll returns this list itself, so callers see, and can change, the stored apps. Observers
	 * registered through this repository attach directly to this list.
	 */
	private ObservableList<Application> mApps = new ObservableList<Application>(
			this);

	private int mNextId = 0;

	@Override
	public List<Application> getAll() {
		return mApps;
	}

	@Override
	public Application get(long id) {
		Application app = null;

		// The first match is returned, or null when no app has that id.
		for (int i = 0; i < mApps.size(); ++i) {
			if (mApps.get(i).getID() == id) {
				app = mApps.get(i);
				break;
			}
		}

		return app;
	}

	@Override
	public Application getByPackage(String packageName) {
		Application app = null;

		for (int i = 0; i < mApps.size(); ++i) {
			// A null packageName never matches, so the lookup returns null.
			if (mApps.get(i).getPackage().equals(packageName)) {
				app = mApps.get(i);
				break;
			}
		}

		return app;
	}

	@Override
	public Application getByExternalId(String externalId) {
		Application app = null;
		// This uses the same first-match linear scan as get, comparing with equals on the external
		// id.
		for (int i = 0; i < mApps.size(); ++i) {
			if (mApps.get(i).getExternalId().equals(externalId)) {
				app = mApps.get(i);
				break;
			}
		}

		return app;
	}

	@Override
	public int size() {
		return mApps.size();
	}

	/**
	 * Stores a copy with the next unused id; ids are never reused after a delete.
	 */
	@Override
	public Application create(Application app) {
		Application appCopy = new Application();
		appCopy.CopyFrom(app);
		appCopy.setID(mNextId++);
		mApps.add(appCopy);
		return appCopy;
	}

	@Override
	public void delete(long id) {
		int foundIdx = -1;

		// The loop has no break, so the last index with this id is removed. An id that is not
		// found leaves the list unchanged.
		for (int i = 0; i < mApps.size(); ++i) {
			if (mApps.get(i).getID() == id) {
				foundIdx = i;
			}
		}

		if (foundIdx != -1) {
			mApps.remove(foundIdx);
		}
	}

	@Override
	public List<Application> getAll(boolean isNew) {
		// The isNew flag is ignored and every stored app is returned.
		return mApps;
	}

	@Override
	public void update(Application app) {
		// Finds the stored app by id and overwrites its fields in place. An unknown id is ignored,
		// so update never adds an app.
		Application orig = this.get(app.getID());
		if (orig != null) {
			orig.CopyFrom(app);
		}
	}

	@Override
	public byte[] getThumbnail(long id) throws IOException {

		// No thumbnails are stored, so this always returns null.
		return null;
	}

	@Override
	public ArrayList<String> getCategories() {
		return new ArrayList<String>();
	}

	@Override
	public ArrayList<Application> getByCategory(String cat) {
		return new ArrayList<Application>();
	}

	@Override
	public int getCategoriesCount() throws IOException {
		return 0;
	}

	@Override
	public Collection<Application> batchCreate(Collection<Application> apps)
			throws IOException {
		// Nothing is stored and the result is null for any input.
		return null;
	}

	@Override
	public void batchUpdate(Collection<Application> apps) throws IOException {
	}

	@Override
	public void registerObserver(IObserver<ListChangedEventArgs> observer) {
		// Observers go straight onto the backing list, so they follow its changes rather than
		// calls on this class.
		mApps.registerObserver(observer);
	}

	@Override
	public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
		mApps.unregisterObserver(observer);
	}
}
