/*
 * Drives the award dialog of a completed mission, filling its view through setDialogContent from a
 * MissionCompletedMessage.
 */
package norrolio.gameconsole.controllers;

import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public interface MissionCompletedDialogController extends AwardDialogController<MissionCompletedDialogView> {
	public void setDialogContent(MissionCompletedMessage message);
}
