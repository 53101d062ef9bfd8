/*
 * What the catalog controller tells its screen: the category list and selection, showing the
 * category toolbar, refreshing the grid and mission wall, the start and end of a catalog refresh,
 * and install-update and offline messages. getNumAppsInScreen is the one value the screen gives
 * back.
 */
package norrolio.gameconsole.views;

import java.util.ArrayList;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.controllers.CatalogController;

/**
 * The catalog screen as its controller drives it.
 */
public interface ICatalogView extends IView {
	public int getNumAppsInScreen();

	public void hideCategoryToolbar();

	public void showCategoryToolbar();

	public void onCategoryFinishedLoading();

	public void onRefreshAlreadyExecuting();

	public void onRefreshCatalogComplete();

	public void onRefreshCatalogStart();

	public void refreshGrid();

	public void refreshMissionWall();

	public void setCategories(ArrayList<String> categories);

	public void setSelectedCategory(CatalogController.CatalogFilterMode category);

	public void showInstallUpdateMessage();

	public void showOfflineModeMessage();
}
