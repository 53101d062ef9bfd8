/*
 * Mission storage: missions are found by id or by a game and badge pair, and icons come back as
 * raw bytes for a mission id. Every method but the two observer calls declares IOException, so
 * callers must handle storage failure on each read and write.
 */
package norrolio.gameconsole.core.repositories;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;

/**
 * The missions of the console's games and their icons; observers hear every change.
 */
public interface IMissionRepository {
	public List<Mission> batchCreate(Collection<Mission> missions) throws IOException;

	public void batchUpdate(Collection<Mission> missions) throws IOException;

	public Mission create(Mission mission) throws IOException;

	public void delete(long id) throws IOException;

	public Mission get(long id) throws IOException;

	/**
	 * The game and badge strings are matched together, so a mission is named by the pair and not
	 * by either one alone.
	 */
	public Mission get(String forGame, String forBadge) throws IOException;

	public List<Mission> getAll() throws IOException;

	/**
	 * includeDeprecated decides whether deprecated missions are part of the list.
	 */
	public List<Mission> getAll(boolean includeDeprecated) throws IOException;

	public byte[] getMissionIcon(long forMission) throws IOException;

	/**
	 * Observers get ListChangedEventArgs for changes to the missions.
	 */
	public void registerObserver(IObserver<ListChangedEventArgs> observer);

	public void unregisterObserver(IObserver<ListChangedEventArgs> observer);

	public int size() throws IOException;

	public void update(Mission mission) throws IOException;
}
