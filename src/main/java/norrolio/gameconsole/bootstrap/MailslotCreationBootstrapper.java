/*
 * One-time setup step that creates the award mailslot under the award message category and then
 * records itself as done.
 */
package norrolio.gameconsole.bootstrap;

import android.content.SharedPreferences;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Inject;

import java.io.IOException;
import java.util.UUID;

import norrolio.common.components.mailslot.MailslotService;
import norrolio.gameconsole.core.models.messages.MessageCategories;

public class MailslotCreationBootstrapper extends AbstractBootstrapper
{
    public static final String MISSIONS_MAILSLOT = "missionsMailslot";
    public static String AWARD_MAILSLOT = "awardMailslot";

    private final MailslotService mMailslotService;

    @Inject
    protected MailslotCreationBootstrapper(MailslotService mailslotService)
    {
        // This UUID's string is the preference key for the done flag, so changing it makes the
        // step look undone and run again.
        super(UUID.fromString("e74be57f-eabf-407d-adf7-fa0fee592004"));
        mMailslotService = mailslotService;
    }

    @Override
    public boolean bootstrap(SharedPreferences sharedPreferences, Countdown totalTimeLeft) throws IOException
    {
        // If createMailslot throws IOException, markBootstrapped is never reached and the flag
        // stays false.
        mMailslotService.createMailslot(AWARD_MAILSLOT, MessageCategories.AWARD_CATEGORY);
        markBootstrapped(sharedPreferences);
        return true;
    }
}
