/*
 * Event payload holding a package name and whether that package was added or removed, both fixed
 * at construction.
 */
package norrolio.gameconsole.common;

public class PackageStateEventArgs extends EventArgs {

	public enum PackageState{
		ADDED,
		REMOVED
	}
	
	private String mPackageName;
	private PackageState mPackageState;
	
	public PackageStateEventArgs(String packageName, PackageState packageState) {
		mPackageName = packageName;
		mPackageState = packageState;
	}
	
	public String getPackageName(){
		return mPackageName;
	}
	
	public PackageState getPackageState(){
		return mPackageState;
	}
}
