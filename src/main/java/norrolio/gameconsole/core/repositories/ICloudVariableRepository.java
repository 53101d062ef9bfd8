package norrolio.gameconsole.core.repositories;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;

/**
 * Float values kept per game under string keys.
 */
public interface ICloudVariableRepository {
	/**
	 * Removes every value kept for the game.
	 */
	public void clear(Application game);

	public void remove(Application game, String key);

	/**
	 * Throws IllegalArgumentException when the game has no value under the key.
	 */
	public float queryCloudValue(Application game, String key);

	/**
	 * Check this first: queryCloudValue throws for a key the game has no value under.
	 */
	public boolean hasCloudValue(Application game, String key);

	public void storeCloudValue(Application game, String key, float value);

	public Map<String, Float> getAllCloudValues(Application game);

	/**
	 * Writes all the game's variables in one call.
	 */
	public int bulkUpdate(Application game, Map<String, Float> variables);
}
