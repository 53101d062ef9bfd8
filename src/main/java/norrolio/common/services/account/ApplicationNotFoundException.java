/*
 * Checked exception raised when no application with the given package name exists in the local
 * repository; the message includes that package name.
 */
package norrolio.common.services.account;

import com.dalrodex.utils.AndroidUtils;

public class ApplicationNotFoundException extends Exception
{
	private static final long serialVersionUID = 248814093339742831L;

	public ApplicationNotFoundException(String applicationPackageName)
	{
		super(AndroidUtils.usFormat("Application with package name '%s' was not found in local repository",applicationPackageName));
	}
}
