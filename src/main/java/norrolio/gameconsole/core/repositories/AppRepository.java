/*
 * Stores Application records in SQLite across the Apps, Categories and AppsToCategories tables,
 * keeps a cached copy of the full list, and tells observers about changes. Each data method opens
 * a session from the storage provider and closes it in a finally block; write methods run inside a
 * transaction that commits only when setTransactionSuccessful was reached before endTransaction.
 * Writes turn an Application into ContentValues, insert or update its Apps row, then rebuild its
 * category links, creating categories by name as needed. Reads turn each cursor row back into an
 * Application and run one more query per app for its categories. Every successful write clears the
 * cache flag, so the next getAll reloads from the database.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Application;

/**
 * Reads and writes go through mStorageProvider sessions, while getAll serves from mCache until a
 * write invalidates it.
 */
public class AppRepository implements IAppRepository {
	
	/**
	 * Sends ListChangedEventArgs to registered observers, with this repository as the event
	 * source.
	 */
	private BaseObservable<ListChangedEventArgs> mObservable;

    /**
     * Every Apps column except the thumbnail blob, so list and lookup reads never load image
     * bytes; getThumbnail reads that blob on its own. getAppFromCursor looks each of these up by
     * name, so any column it reads must be listed here, and getByCategory prefixes each entry with
     * the Apps table name.
     */
    private static final String[] ALL_BUT_THUMB = new String[] {
        "_id", "appname", "apkpath", "package", 
        "thumnail", "state", "free", 
        "lastused", "description", "sort_order", 
        "external_id", "new",
    };
    
    /**
     * Last list built by getAll, wrapped as unmodifiable; it is only returned while
     * mValidCollection is true.
     */
    private List<Application> mCache = new ArrayList<Application>();
    
    /**
     * False means mCache is stale. It starts false so the first getAll reads the database,
     * invalidateCache resets it after each write, and getAll sets it after a reload.
     */
    private final AtomicBoolean mValidCollection = new AtomicBoolean(false);

    private final IConsoleStorageProvider mStorageProvider;
    
    /**
     * Only stores the provider and creates the observable; no database access happens until a
     * method is called.
     */
    @Inject
	public AppRepository(IConsoleStorageProvider storageProvider) {

        Ln.v("Creating AppRepository");
        mStorageProvider = storageProvider;

        mObservable = new BaseObservable<ListChangedEventArgs>(this);
	}

    /**
     * Inserts a new category with the given name.
     * @return the id of the new category
     */
    private long createCategory(String catname, SQLiteDatabase db) throws IOException {
        // The insert runs on the caller's database, so inside a caller's transaction it rolls back
        // with that transaction. A -1 result from insert and any SQLiteException are both reported
        // as IOException.
        ContentValues cv = new ContentValues();
        try {
            cv.put("catname", catname);
            long newcatid = db.insert("Categories", null, cv);

            if (newcatid == -1) {
                throw new IOException("entry creation failed (insert returned -1)");
            }

            Ln.v("createCategory(\"%s\"): %d", catname, newcatid);

            return newcatid;
        }
        catch (SQLiteException e) {
            throw new IOException("Cannot create a category entry " + AndroidUtils.exceptionToString(e));
        }
    }

    /**
     * Reads all the apps, ordered by their sort order.
     */
    private List<Application> getAllInternal(SQLiteDatabase db) throws IOException {
        // Returns rows in ascending sort_order. Each row costs one more query in getAppFromCursor
        // for its categories, so N apps take N+1 queries. On an empty table moveToFirst fails,
        // isAfterLast is already true and the result is an empty list. The cursor is closed in
        // finally even when reading fails.
        ArrayList<Application> allApps = new ArrayList<Application>();
        Cursor c = null;
        try {
            String sortOrder = AndroidUtils.usFormat("%s ASC", "sort_order");
            
            c = db.query("Apps", ALL_BUT_THUMB, null, null, null, null, sortOrder);

            c.moveToFirst();
            while (!c.isAfterLast()) {
                allApps.add(getAppFromCursor(db, c));
                c.moveToNext();
            }
        } 
        catch (SQLiteException e) {
           throw new IOException("getAllInternal() cannot read the entries " + AndroidUtils.exceptionToString(e));
        } 
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return allApps;
    }

    /**
     * get all the categories that are assigned to this app
     * @param id - the application's id
     * @return HashMap<String, Integer>: category name to sorting order
     */
    private Map<String, Integer> getAppCategories(SQLiteDatabase db, long id) {

        Cursor c = null;

        Map<String, Integer> categories = new HashMap<String, Integer>();

        try {
            String catname_col = AndroidUtils.usFormat("%s.%s", "Categories", "catname");
            String sort_col = AndroidUtils.usFormat("%s.%s", "AppsToCategories", "sort");
            String jointable = AndroidUtils.usFormat("%s, %s, %s",
                            "AppsToCategories",
                            "Apps",
                            "Categories");
            
            // With the arguments below this expands to "AppsToCategories.appid = ? AND
            // AppsToCategories.appid = Apps._id AND AppsToCategories.catid = Categories._id": the
            // app id filter plus the two join conditions.
            String selection = AndroidUtils.usFormat("%1$s.%2$s = ? AND %1$s.%2$s = %5$s.%4$s AND %1$s.%3$s = %6$s.%4$s",
                            "AppsToCategories",
                            "appid",
                            "catid",
                            "_id",
                            "Apps",
                            "Categories");

            c = db.query(jointable, new String[] { catname_col, sort_col }, 
                         selection, new String[] { Long.toString(id) }, 
                         null, // no group by 
                         null, // no having
                         null, // no order
                         null); // no limit

            // Both columns are found by their bare names. If either is missing,
            // getColumnIndexOrThrow throws, and the catch below leaves the map empty.
            int catname_col_idx = c.getColumnIndexOrThrow("catname");
            int sort_col_idx = c.getColumnIndexOrThrow("sort");

            c.moveToFirst();
            while (!c.isAfterLast()) {
                String catname = c.getString(catname_col_idx);
                int sort = c.getInt(sort_col_idx);
                categories.put(catname, sort);
                c.moveToNext();
            }
        } catch (Exception e) {
        	Ln.e(e, "Cannot read the category entry", new Object[] {});            
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return categories;
    }

    /**
     * Builds an Application from the current row of the cursor, including its categories.
     * @param db (SQLiteDatabase) the open database, used to read the app's categories
     * @param c (Cursor) the cursor object from which a new Application's fields will be populated
     * @return a populated Application object
     */
    private Application getAppFromCursor(SQLiteDatabase db, Cursor c) {
    	  	
        // Reads only the cursor's current row and never moves the cursor, so callers must position
        // and advance it. The same db is reused for the category query while this cursor stays
        // open.
        Application toReturn = new Application();
        
        toReturn.setID(c.getLong(c.getColumnIndex("_id")));
        toReturn.setName(c.getString(c.getColumnIndex("appname")));
        toReturn.setPackage(c.getString(c.getColumnIndex("package")));
        toReturn.setDescription(c.getString(c.getColumnIndex("description")));
        toReturn.setExternalId(c.getString(c.getColumnIndex("external_id")));
        // The stored text must match a constant name of Application.State; otherwise Enum.valueOf
        // throws IllegalArgumentException.
        toReturn.setState(Enum
                .valueOf(Application.State.class,
                         c.getString(c.getColumnIndex("state"))));
        // getContentValues stores these flags as 1 or 0; any nonzero value reads back as true.
        toReturn.setFree(c.getInt(c.getColumnIndex("free")) != 0);
        toReturn.setNew(c.getInt(c.getColumnIndex("new")) != 0);
        // The value is milliseconds since the epoch, written from Date.getTime() in
        // getContentValues.
        toReturn.setLastUsed(new Date(c.getLong(c.getColumnIndex("lastused"))));
        toReturn.setSortOrder(c.getInt(c.getColumnIndex("sort_order")));

        Map<String, Integer> categories = getAppCategories(db, toReturn.getID());
        toReturn.setCategories(categories);

        // This reverses getContentValues, which writes the marker for both a null and an empty
        // path, so both come back as null.
        int apkpathIdx = c.getColumnIndex("apkpath");
        String pathname = c.getString(apkpathIdx);
        
        // apps that are not installed are stored with a marker instead of a path
        if ("$MARKET_APP$".equals(pathname))
        	pathname = null;
        
        toReturn.setAPKPath(pathname);
        
        return toReturn;
    }

    /**
     * Looks up the name of a category by its id.
     * @return the category name, or null if there is no such category
     */
    private String getCategoryById(SQLiteDatabase db, long catid) throws IOException {
        // Selects every column of Categories for that id and returns the catname of the first row.
        // With no matching row it falls through to null, and SQLite errors become IOException.
        Cursor c = null;

        try {
            c = db.query("Categories", null, "_id = ?",
                            new String[] { String.valueOf(catid) }, null, null,
                            null, null);

            if (c.getCount() != 0) {
                if (c.moveToFirst()) {
                    int colidx = c.getColumnIndex("catname");
                    return c.getString(colidx);
                }
            }
        } catch (SQLiteException e) {
            throw new IOException("Cannot read the category entry " + AndroidUtils.exceptionToString(e));
        }
        finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return null;
    }

    /**
     * extracts a ContentValues object from the supplied Application object
     * 
     * @param toConvert
     *            - An Application object to be converted
     * @param withThumbnail
     *            - If the application has no thumbnail and this is true, the
     *            thumbnail column is set to null.
     * @return A ContentValues object, NOTE: ID field will not be returned in
     *         anywhere in the newly created ContentValues
     */
    private static ContentValues getContentValues(Application toConvert, boolean withThumbnail) {
        // Because _id is left out, insert lets SQLite assign a new id and update leaves the row's
        // id unchanged.
        ContentValues res = new ContentValues();
                
        // Uri.EMPTY.equals(null) is false, so a null path reaches the second check and is also
        // stored as the marker.
        if (!Uri.EMPTY.equals(toConvert.getAPKPath()) && toConvert.getAPKPath() != null)
        	res.put("apkpath", toConvert.getAPKPath().toString());
        else
        	res.put("apkpath", "$MARKET_APP$");
        
        res.put("package", toConvert.getPackage());
        res.put("appname", toConvert.getName());
        // getLastUsed and getState must be non-null here, or building the values throws
        // NullPointerException before any database work begins.
        res.put("lastused", toConvert.getLastUsed().getTime());
        res.put("description", toConvert.getDescription());
        res.put("external_id", toConvert.getExternalId());
        res.put("state", toConvert.getState().toString());
        res.put("sort_order", toConvert.getSortOrder());

        byte[] thumb = toConvert.getTransientThumbnail();
         
        
        // A thumbnail that is present is always written. When there is none, create paths
        // (withThumbnail true) store an explicit null. Update paths (false) leave the column out,
        // so the stored blob is kept.
        if (thumb != null) {
            res.put("thumnail", thumb);
        } 
        else if (withThumbnail) {
            res.put("thumnail", (byte[]) null);
        }

        // Stored as the strings "1" and "0"; getAppFromCursor reads them back with getInt.
        res.put("free", String.valueOf(toConvert.isFree() ? 1 : 0));
        res.put("new", String.valueOf(toConvert.isNew() ? 1 : 0));
         
        return res;
    }    

    /**
     * Reads the app with the given id, or returns null if there is none.
     */
    private Application getInternal(SQLiteDatabase db, long mId) throws IOException {
    	
    	// Returns the first row whose _id matches, or null when there is none. SQLite errors are
    	// rethrown as IOException.
    	Cursor c = null;
        
        try {
            c = db.query("Apps", 
            			 ALL_BUT_THUMB, 
            			 "_id=?",
                         new String[] { String.valueOf(mId)}, 
                         null, // no group by
                         null, // no having
                         null, // no order
                         null);

            if (c.moveToFirst()) {
                return getAppFromCursor(db, c);
            }
        } catch (SQLiteException e) {
            throw new IOException("cannot read the entry " + AndroidUtils.exceptionToString(e));
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return null;
    }

    /**
     * returns the id of this category by it's name, creating the category
     * if it does not exist yet
     */
    private long getOrCreateCategoryId(String catName, SQLiteDatabase db) throws IOException {
        // Lookup is by exact name. If several rows share the name, the first row's id is used. A
        // missing category is inserted through the same db, so it is rolled back along with the
        // caller's transaction.
        Cursor c = null;
        try {
            c = db.query("Categories", null,
							"catname=?",
							new String[] { catName }, null, null, null, null);

            if (c.getCount() == 0) {
                // return the created category id
                return createCategory(catName, db);
            } else {
                c.moveToFirst();
                return c.getLong(c.getColumnIndex("_id"));
            }
        } catch (SQLiteException e) {
            throw new IOException("Cannot read the category entry " + AndroidUtils.exceptionToString(e));
        } finally {
            if (c != null && !c.isClosed()){
            	c.close();
            }            	
        }
    }

    /**
     * invalidates the cache
     */
    private void invalidateCache(){ 
    	// Only clears the flag; mCache keeps the old list until the next getAll replaces it.
    	mValidCollection.set(false); 
    }

    /**
     * Counts the rows of the given table.
     */
    private int sizeInternal(String table, SQLiteDatabase db) throws IOException {
        // The table name becomes part of the query rather than a bound argument, so callers pass
        // only the fixed names "Apps" or "Categories". Returns 0 if the count query yields no row.
        Cursor c = null;
        try {
            c = db.query(table,
            		new String[] { "COUNT(*)" }, 
            		null, 
            		null, 
            		null,
            		null, 
            		null);

            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } catch (SQLiteException e) {
            throw new IOException("sizeInternal(" + table + ") failed " + AndroidUtils.exceptionToString(e));
        } finally {        	
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return 0;
    }
    /**
     * Given an Application updates the AppsToCategories table according to 
     * its categories. This function assumes the transaction 
     * is started and a valid ID is in the Application
     */
    private void updateAppCategories(Application toUpdate, SQLiteDatabase db)
    		throws IOException {
        // The app's current links are replaced rather than merged. For example, categories
        // {"Action"=2, "Puzzle"=5} delete every old row for the app, look up or create both
        // categories, then insert two rows with sort values 2 and 5. An empty map leaves the app
        // with no links. The app's ID must already be set.
        String table = "AppsToCategories";
        
        Map<String, Integer> categories = toUpdate.getCategories();

        try {
            // delete all the mapping for this app
        	int deleted = db.delete(table, "appid=?",
                    new String[] { String.valueOf(toUpdate.getID()) });
            
        	Ln.d( "updateAppCategories: Deleting: %d", deleted);

            /* insert new mapping */
            for (Map.Entry<String, Integer> e : categories.entrySet()) {
                ContentValues cv = new ContentValues();
                
                cv.put("appid", toUpdate.getID());
                
                long catid = getOrCreateCategoryId(e.getKey(), db);                
                cv.put("catid", catid);
                cv.put("sort", e.getValue());
                
                long c = db.insert(table, null, cv);
                
                Ln.d("Adding category: %d <==> %d [sort: %d] (ret val: %d)", 
                		cv.get("appid"),
                		cv.get("catid"),
                		cv.get("sort"),
                		c);

                

                // A failed insert becomes IOException. The caller lets it escape before
                // setTransactionSuccessful, so the whole transaction, including the delete above,
                // rolls back.
                if (c == -1) {
                    throw new IOException("AppsToCategories entry creation failed (insert returned -1)");
                }
            }

        } catch (SQLiteException e) {
        	Ln.e(e, "sql related error", new Object[] {});
            throw new IOException("cannot create an entry " + AndroidUtils.exceptionToString(e));
        } catch (IOException e) {
        	Ln.e(e, "category mapping error", new Object[] {});
            throw e;
        } catch(Exception e){
        	Ln.e(e, "generic error", new Object[] {});
        }
    }

    @Override
    public Collection<Application> batchCreate(Collection<Application> toCreate)
            throws IOException {
        // Each app is copied before insert, so the caller's objects are not given ids. The
        // returned collection holds only the apps whose insert returned a row id.
        Collection<Application> created = new ArrayList<Application>();
        // Observers hear of the new apps only after the commit, so a rolled back batch is not
        // announced.
        List<ListChangedEventArgs> events = new ArrayList<ListChangedEventArgs>();
        
        // A null or empty input returns at once without opening a session.
        if (toCreate == null || toCreate.size() == 0) {
            return created;
        }

        IDatabaseSession session = null;

        try {

            session = mStorageProvider.getWritableSession();
            SQLiteDatabase database = session.getDatabase();
            database.beginTransaction();

            for (Application a : toCreate) {

                // A SQLiteException for one app is logged and that app is skipped, so the rest of
                // the batch still commits. An insert returning -1 is also skipped silently. An
                // IOException from updateAppCategories is not caught here; it leaves the method
                // and rolls back the whole batch.
                try {

                    Application appCopy = new Application();
                    appCopy.CopyFrom(a);

                    long id = database.insert("Apps", null,
                                              getContentValues(appCopy, true));

                    if (id != -1) {

                        appCopy.setID(id);
                        
                        Ln.d("Updating app categories - %s", appCopy.getCategories().toString());
                        
                        updateAppCategories(appCopy, database);

                        Ln.d("notifying observers of the change");

                        created.add(a);

                        // The index is the Apps row count after this insert, counted inside the
                        // open transaction. For example, 4 existing rows give index 5 for the
                        // first new app and 6 for the second.
                        ListChangedEventArgs args = new ListChangedEventArgs(
                                ListChangedEventArgs.Action.Add,
                                sizeInternal("Apps", database),
                                appCopy);
                        events.add(args);                        
                    }
                } catch (SQLiteException ex) {
                    Ln.e(ex, "Can't create application: %s", a.toString());
                }
            }
            
            invalidateCache();
            Ln.d( "create ended succesfully");

            // Only marks the transaction; the commit happens when endTransaction runs in finally.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            throw new IOException("cannot create an entry " + AndroidUtils.exceptionToString(e));
        } finally {
            if ((session != null)) {
                try {
                    // endTransaction is called only if a transaction is open, which is not the
                    // case when beginTransaction itself failed.
                    if (session.getDatabase().inTransaction()) {
                        session.getDatabase().endTransaction();
                    }
                } finally {
                    // The session is closed even if endTransaction throws.
                    session.close();
                }
            }
        }
        // Reached only when no exception escaped, so no events go out for a batch that rolled
        // back.
        for (ListChangedEventArgs args : events) {
            mObservable.notifyObservers(args);
        }

        return created;        
    }

    @Override
    public void batchUpdate(Collection<Application> apps) throws IOException {

        // The apps collection must be non-null. Each app needs a valid ID and non-null lastUsed
        // and state.
        IDatabaseSession session = null;
        try {

            session = mStorageProvider.getWritableSession();
            SQLiteDatabase database = session.getDatabase();
            database.beginTransaction();

            for (Application app : apps) {
                try {
                    ContentValues cvApp = getContentValues(app, false);
                    
                    Ln.d("update: %s (%d) with %s", app.getName(), app.getID(), app.getCategories().toString());                
                    
                    // Categories are rebuilt and an event is sent only when exactly one row was
                    // updated. An id with no row matches 0 rows and is skipped without an error.
                    if (database.update("Apps", cvApp,
                                        "_id=?",
                                        new String[] { String.valueOf(app.getID()) }) == 1) {
                        
                        updateAppCategories(app, database);

                        // notify the observers of the updated app
                        mObservable.notifyObservers(new ListChangedEventArgs(
                                ListChangedEventArgs.Action.Update,
                                app.getSortOrder(), app));                        
                    }
                } catch (SQLiteException ex) {
                    Ln.e(ex, "batchUpdate() Can't update application: %s", app.toString());
                }
            }

            database.setTransactionSuccessful();
            // The cache is invalidated before endTransaction commits in finally.
            invalidateCache();
            
        } catch (SQLiteException e) {
            throw new IOException("batchUpdate() failed " + AndroidUtils.exceptionToString(e));
        } finally {
            if ((session != null)) {
                try {
                    if (session.getDatabase().inTransaction()) {
                        session.getDatabase().endTransaction();
                    }
                } finally {
                    session.close();
                }
            }
        }        
    }

    @Override
    public Application create(Application toCreate) throws IOException {

        IDatabaseSession session = null;

        // InvalidParameterException is unchecked, so a null argument fails before any session is
        // opened.
        if (toCreate == null) {
            throw new InvalidParameterException("toCreate cannot be null");
        }
        
        // The caller's object is left untouched. The returned copy carries the new database id.
        Application appCopy = new Application();        
        Ln.d( "creating a new application: %s", toCreate.getExternalId());
        appCopy.CopyFrom(toCreate);
        
        try {
            session = mStorageProvider.getWritableSession();
            SQLiteDatabase database = session.getDatabase();
            database.beginTransaction();

            long id = database.insert("Apps", null, getContentValues(appCopy, true));

            // This IOException is not a SQLiteException, so it passes the catch below; finally
            // then ends the transaction without success and nothing is stored.
            if (id == -1) {
                throw new IOException("entry creation failed (insert returned -1)");
            }

            appCopy.setID(id);
            
            Ln.d("Updating app categories - %s", appCopy.getCategories().toString());
            
            updateAppCategories(appCopy, database);

            Ln.d("notifying observers of the change");

            // As in batchCreate, the index is the row count including the new app. Observers hear
            // of it before setTransactionSuccessful.
            ListChangedEventArgs args = new ListChangedEventArgs(
                    ListChangedEventArgs.Action.Add,
                    sizeInternal("Apps", database),
                    appCopy);
            
            mObservable.notifyObservers(args);
            
            invalidateCache();
                        
            Ln.d( "create ended succesfully - reutrning the created app");
            
            database.setTransactionSuccessful();
            
        } catch (SQLiteException e) {
            throw new IOException("cannot create an entry " + AndroidUtils.exceptionToString(e));
        } finally {
            if ((session != null)) {
                try {
                    if (session.getDatabase().inTransaction()) {
                        session.getDatabase().endTransaction();
                    }
                } finally {
                    session.close();
                }
            }
        }

        return appCopy;        
    }

    @Override
    public void delete(long id) throws IOException {

        IDatabaseSession session = null;
        // The app is read first, on its own readable session, so it can travel with the Remove
        // event after its row is gone.
        Application app = get(id);

        try {
            session = mStorageProvider.getWritableSession();
            SQLiteDatabase database = session.getDatabase();
            
            database.beginTransaction();

            //Remove AppToCategory relationship
            int numberOfRowsEffected = database.delete(
                    "AppsToCategories",
                    "appid=?",
                    new String[] { String.valueOf(id) });

            // An app may have any number of category mappings, including none.
            Ln.d("delete: removed %d category mappings for app %d", numberOfRowsEffected, id);

            //Remove the actual app itself.
            numberOfRowsEffected = database.delete("Apps",
                    "_id=?",
                    new String[] { String.valueOf(id) });
            

            // _id identifies one row, so 0 here means no app had this id. The IOException rolls
            // back the link deletion.
            if (numberOfRowsEffected != 1) {
                throw new IOException("app deletion with id " + id + " failed (rows effected is not 1)");
            }

            if (app != null) {
                invalidateCache();
                // Remove events carry -1 as their index. Both the cache invalidation and the event
                // are skipped when the earlier read found no app.
                ListChangedEventArgs args = new  ListChangedEventArgs(ListChangedEventArgs.Action.Remove,
                            -1, app);
                mObservable.notifyObservers(args);
            }
            
            database.setTransactionSuccessful();           

        } catch(SQLiteException e){
            throw new IOException("delete() failed " + AndroidUtils.exceptionToString(e));
        } finally {
            if ((session != null)) {
                try {
                    if (session.getDatabase().inTransaction()) {
                        session.getDatabase().endTransaction();
                    }
                } finally {
                    session.close();
                }
            }
        }
    }

    @Override
    public Application get(long id) throws IOException {
        // Goes to the database directly rather than through mCache. Returns null for an unknown
        // id.
        IDatabaseSession session = null;

        try {
            session = mStorageProvider.getReadableSession();
            return getInternal(session.getDatabase(), id);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public List<Application> getAll() throws IOException {
        
        // While the flag is true, the same unmodifiable list object is returned with no database
        // access, and callers cannot modify it.
        IDatabaseSession session = null;
        
        Ln.d("getAll: validCollection: %b", mValidCollection.get());
        
        // If getAllInternal throws, the flag stays false and the old mCache is kept, so the next
        // call tries the reload again.
        if (!mValidCollection.get()) {
            try {
            	if (!mValidCollection.get()) {                	
                	session = mStorageProvider.getReadableSession();
                    mCache = Collections.unmodifiableList(getAllInternal(session.getDatabase()));
                    mValidCollection.set(true);
                }
            }
            finally {
                if (session != null) {
                    session.close();   
                }
            }
        }
        
    	return mCache;
    }

    @Override
    public List<Application> getAll(boolean refresh) throws IOException {
        
        // true forces the next getAll to reload from the database; false serves the cache if it is
        // valid.
        if (refresh)
            invalidateCache();
        
        Ln.d("getAll(b): refresh: %b; validCollection: %b", refresh, mValidCollection.get());
        
        return getAll();
    }    
    
    @Override
    public ArrayList<Application> getByCategory(String category) {
    	// Never throws; any failure is logged and the list built so far, possibly empty, is
    	// returned. The category name must match exactly.
    	ArrayList<Application> resultList = new ArrayList<Application>();
    	Cursor c = null;
    	
    	//Prefixing each field with the name of the table - to avoid collisions in the query with the joins
        String[] cols = new String[ALL_BUT_THUMB.length];

        // For example, "appname" becomes "Apps.appname".
        for (int i = 0; i < ALL_BUT_THUMB.length; ++i){
        	cols[i] = AndroidUtils.usFormat("%s.%s", "Apps", ALL_BUT_THUMB[i]);
        }
     
        IDatabaseSession session = null;
        
        try {
        	session = mStorageProvider.getReadableSession();
        	SQLiteDatabase database = session.getDatabase();

        	//We are joining the AppsToCategories(AC) and Apps(A) and Categories(C) tables. 
        	String joinedTable = AndroidUtils.usFormat("%s, %s, %s", "AppsToCategories", "Apps", "Categories");
            //Selection: this is the standard way of merging multiple tables in which there are common columns; using prefixes and alias
            //In plain terms we are: creating the cartesian product and cutting the unnecessary rows based on the join constraints (AC.appid = A._Id and AC.catid = C._Id)
            //Then we are filtering for the requested category
            String selection = AndroidUtils.usFormat("%1$s.%3$s = %2$s.%4$s AND %1$s.%5$s = %6$s.%7$s AND %6$s.%8$s = ?",
                            "AppsToCategories"/*1*/,
                            "Apps"/*2*/,
                            "appid"/*3*/,
                            "_id"/*4*/,
                            "catid"/*5*/,
                            "Categories"/*6*/,
                            "_id"/*7*/,
                            "catname"/*8*/);
            
            
        	
            // Columns and values:
            c = database.query(joinedTable, 
            		cols,  
            		selection,
            		new String[] {category}, 
            		null, //No group by 
            		null, //NO having 
            		AndroidUtils.usFormat("%s ASC", "sort_order"), 
            		null //no limit
            		);
            
            c.moveToFirst();
            
            while (!c.isAfterLast()) {
            	// getAppFromCursor runs its own category query on the same database while this
            	// cursor is still open.
            	resultList.add(getAppFromCursor(database, c));
                c.moveToNext();
            }

        } catch (Exception e) {
        	Ln.e(e, "Cannot read app entry: %s", e);
        	e.printStackTrace();
        }
        finally {
            // The nested finally makes sure the session is closed even if closing the cursor
            // throws.
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } finally {
                if (session != null)
                    session.close();
            }
        }
        
    	Ln.d("getByCategory(\"%s\") returned %d apps", category, resultList.size());
        return resultList;
    }

    @Override
    public Application getByExternalId(String externalId) throws IOException {
        // Returns the first matching row, or null. Any exception, including a bad state value in
        // getAppFromCursor, is rethrown as IOException.
        Cursor c = null;
        IDatabaseSession session = null;

        try {
            session = mStorageProvider.getReadableSession();
            SQLiteDatabase database = session.getDatabase();
            c = database.query("Apps", ALL_BUT_THUMB,
							"external_id=?", new String[] { externalId },
							null, // no group by
							null, // no having
							null, // no order by
							null); // no limit

            if (c.moveToFirst()) {
                return getAppFromCursor(database, c);
            }
        } catch (Exception e) {
            throw new IOException(AndroidUtils.usFormat("Cannot read the entry of external id %s", externalId)
                            + AndroidUtils.exceptionToString(e));
        } finally {
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } finally {
                if (session != null)
                    session.close();
            }
        }

        return null;
    }

    @Override
    public Application getByPackage(String packageId) throws IOException {
        // No ORDER BY is given, so if several rows share the package, which one comes back first
        // is up to SQLite. Returns null when nothing matches.
        Cursor c = null;
        IDatabaseSession session = null;

        try {
            session = mStorageProvider.getReadableSession();
            SQLiteDatabase database = session.getDatabase();
            c = database.query("Apps", ALL_BUT_THUMB,
						"package=?", new String[] { packageId }, 
						null, // no group by
						null, // no having 
						null, // no order by 
						null); // no limit

            if (c.moveToFirst()) {
                return getAppFromCursor(database, c);
            }
        } catch (Exception e) {
            throw new IOException(AndroidUtils.usFormat("Cannot read the entry of package name %s", packageId)
                            + AndroidUtils.exceptionToString(e));
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                if (session != null) {
                    session.close();
                }
            }
        }

        return null;
    }

    @Override
    public ArrayList<String> getCategories() {
        // Returns every category name in the order SQLite gives them, since no ORDER BY is set.
        // Errors are logged and whatever was read so far is returned.
        Cursor c = null;
        IDatabaseSession session = null;
        
        ArrayList<String> cats = new ArrayList<String>();
        try {
            session = mStorageProvider.getReadableSession();
            SQLiteDatabase database = session.getDatabase();
            c = database.query("Categories", new String[] { "catname" }, 
            			null, null, // no selections 
            			null, null, // no group by, no having
            			null, null); // no order by, no limit

            int catnameidx = c.getColumnIndex("catname");

            c.moveToFirst();

            while (!c.isAfterLast()) {            	
                String category = c.getString(catnameidx);
                cats.add(category);
                c.moveToNext();
            }
        } catch (Exception e) {
        	Ln.e(e, "Cannot read the category entry: %s", e);
        	e.printStackTrace();
        } finally {
            try {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            } finally {
                if (session != null){
                    session.close();
                }
            }
        }

        return cats;
    }

    @Override
    public int getCategoriesCount() throws IOException {
        // sizeInternal already turns its own SQLiteExceptions into IOException, so this catch
        // covers failures while opening the session.
        IDatabaseSession session = null;

        try {
            session = mStorageProvider.getReadableSession();
            return sizeInternal("Categories", session.getDatabase());
        } catch(SQLiteException e) {
            throw new IOException("getCategoriesCount() failed " + AndroidUtils.exceptionToString(e));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public byte[] getThumbnail(long id) throws IOException {
        // Returns null both when no row has this id and when the stored thumbnail is null.
        Cursor c = null;
        IDatabaseSession session = null;
        try {
        	session = mStorageProvider.getReadableSession();
            c = session.getDatabase().query("Apps", 
            					new String[] { "thumnail" },
            					AndroidUtils.usFormat("%s = ?", "_id"), 
            					new String[] { Long.toString(id) }, 
            					null, // no group by
            					null, // no having
            					null, // no order
            					null  // no limit
            					);

            if (c.moveToFirst()) {
                return c.getBlob(c.getColumnIndex("thumnail"));
            }
        }
        catch (Exception e) {
            throw new IOException(AndroidUtils.usFormat("Cannot read the entry of  id %s", id)
                            + AndroidUtils.exceptionToString(e));
        }
        finally {
            try {
                if (c != null && !c.isClosed())
                    c.close();
            } finally {
                if (session != null){
                    session.close();
                }
            }
        }

        return null;
    }

    @Override
    public void registerObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.registerObserver(observer);
    }

    @Override
    public int size() throws IOException {
        // Counts Apps rows in the database directly, even while mCache is valid.
        IDatabaseSession session = null;

        try {
            session = mStorageProvider.getReadableSession();
            return sizeInternal("Apps", session.getDatabase());
        } catch(SQLiteException e) {
            throw new IOException("size() failed " + AndroidUtils.exceptionToString(e));
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    @Override
    public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
        mObservable.unregisterObserver(observer);
    }

    @Override
    public void update(Application toUpdate) throws IOException {
    
        // The values are built before a session opens, so a null lastUsed or state fails without
        // touching the database. Because withThumbnail is false, an app without a thumbnail keeps
        // its stored blob.
        IDatabaseSession session = null;
        
        ContentValues cvApp = getContentValues(toUpdate, false);

        try {
        	session = mStorageProvider.getWritableSession();
            SQLiteDatabase database = session.getDatabase();
            database.beginTransaction();

            Ln.d("update: %s (%d) with %s", toUpdate.getName(), toUpdate.getID(), toUpdate.getCategories().toString());                
            
            // Exactly one row must change. An unknown id updates 0 rows, and the IOException rolls
            // back before any category link is touched.
            if (database.update("Apps", cvApp,
                    "_id=?", 
                    new String[] { String.valueOf(toUpdate.getID()) }) != 1) {
            	throw new IOException("entry update failed (rows effected is not 1)");
            }
            
            updateAppCategories(toUpdate, database);
            
            // Observers are notified before the transaction commits.
            mObservable.notifyObservers(new ListChangedEventArgs(
                    ListChangedEventArgs.Action.Update, toUpdate.getSortOrder(),
                    toUpdate));
            
            database.setTransactionSuccessful();
            invalidateCache();

        } catch (SQLiteException e) {
            throw new IOException("AppRepository.update() failed for app " + toUpdate.getName() + AndroidUtils.exceptionToString(e));
        } finally {
            if ((session != null)) {
                try {
                    if (session.getDatabase().inTransaction()) {
                        session.getDatabase().endTransaction();
                    }
                } finally {
                    session.close();
                }
            }
        }
    }
}
