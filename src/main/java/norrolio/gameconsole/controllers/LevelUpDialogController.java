/*
 * Drives a level-up award dialog, whose view setDialogContent fills from a LevelUpMessage.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.views.LevelUpDialogView;

public interface LevelUpDialogController extends AwardDialogController<LevelUpDialogView> {
	public void setDialogContent(LevelUpMessage message);
}
