package norrolio.gameconsole.common;

import java.io.FileNotFoundException;

/**
 * Reads the app's assets and reads and writes files by path relative to external storage.
 */
public interface IResourceHelper {
	/**
	 * The string readers throw FileNotFoundException for a missing file. The writers return
	 * whether they succeeded.
	 */
	public String readAsset(String filePath) throws FileNotFoundException;

	public byte[] readImageFromAssets(String relativeFilePath);

	public String readExternalFile(String relativeFilePath) throws FileNotFoundException;

	public byte[] readExternalFileBinary(String relativeFilePath);

	public boolean writeExternalFile(String relativeFilePath, String fileContent);

	public boolean writeExternalFileBinary(String relativeFilePath, byte[] buffer);
}
