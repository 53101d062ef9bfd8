package norrolio.gameconsole.core.repositories;

import norrolio.gameconsole.core.models.TutorialState;

/**
 * Keeps whether the parts of the guided tutorial were shown.
 */
public interface TutorialStateRepo {
	/**
	 * Gives the state save last kept.
	 */
	public TutorialState load();

	public void save(TutorialState state);
}
