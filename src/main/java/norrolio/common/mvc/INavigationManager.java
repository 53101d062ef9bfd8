/*
 * Declares navigation between named views. A view is registered under a name with a class, then
 * shown by that name with a request id, and optionally the current view and an extra Bundle.
 */
package norrolio.common.mvc;

import android.net.Uri;
import android.os.Bundle;

public interface INavigationManager
{
	void displayInstallationForm(IView view, Uri uri, int requestId);

	void displayPackageInMarket(String packageName);

	Bundle getLaunchData(IView view);

	void registerView(String name, Class<?> clazz);

	void showView(int requestId, String name);

	void showView(int requestId, String name, Bundle extraData);

	void showView(IView currentView, int requestId, String name);

	void showView(IView currentView, int requestId, String name, Bundle extraData);
}
