/*
 * Checks two storage round trips. First, a level-up message is serialized to bytes and
 * deserialized back into its own type. Second, missions are written with
 * MissionRepositoryImpl.batchCreate and read back from the database, with the icon fetched by the
 * created mission's ID. The mission helper fixes every field except game, badge, XP and icon, so
 * the reads can be matched against known values.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mirenix.dyl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import norrolio.common.components.mailslot.MailslotIsEmptyMessage;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.repositories.AppRepositoryHelper;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;

@RunWith(RobolectricTestRunner.class)
public class ConsoleStorageTest {

    @Test
    public void mailslotMessageSurvivesSerializing() {
        LevelUpMessage.init();
        LevelUpMessage message = new LevelUpMessage();
        message.FromLevel = 2;
        message.ToLevel = 3;
        message.MissionIdThatTriggeredLevelUp = 77;

        // The deserialized object keeps its concrete type and field values, and reports the award
        // category.
        MailslotMessage read = MailslotMessage.deserialize(message.serialize());
        assertTrue(read instanceof LevelUpMessage);
        assertEquals(77, ((LevelUpMessage) read).MissionIdThatTriggeredLevelUp);
        assertEquals(3, ((LevelUpMessage) read).ToLevel);
        assertEquals(MessageCategories.AWARD_CATEGORY, read.getCategory());
        assertTrue(MailslotMessage.deserialize(new MailslotIsEmptyMessage().serialize()) instanceof MailslotIsEmptyMessage);
        // Bytes that are not a serialized message yield null rather than an exception.
        assertNull(MailslotMessage.deserialize("x".getBytes()));
    }

    @Test
    public void missionsComeBackFromTheDatabase() throws Exception {
        MissionRepositoryImpl repository = new MissionRepositoryImpl(Host.app(), new AppRepositoryHelper(Host.app()));
        // batchCreate returns the created missions; their IDs are used below for the icon lookup.
        List<Mission> created = repository.batchCreate(Arrays.asList(
                mission("game.one", "badge.a", 10, new byte[] {1, 2, 3}),
                mission("game.two", "badge.b", 20, new byte[] {4})));

        // The mission is looked up by its game and badge pair, not by ID.
        Mission read = repository.get("game.one", "badge.a");
        assertEquals(10, read.getXp());
        assertEquals(5, read.getCoins());
        assertEquals("Title badge.a", read.getTitle());
        // The creation date comes back exact to the millisecond.
        assertEquals(new Date(1400000000000L), read.getCreationDate());
        assertArrayEquals(new byte[] {1, 2, 3}, repository.getMissionIcon(created.get(0).getID()));
        // The two missions have distinct game and badge pairs, so both rows count.
        assertEquals(2, repository.size());
    }

    /**
     * Fills every text field with fixed or badge-derived text, fixed 5 coins and a fixed date.
     * Only the game, badge, XP and icon come from the arguments.
     */
    private static Mission mission(String game, String badge, int xp, byte[] icon) {
        Mission mission = new Mission();
        mission.setGameId(game);
        mission.setBadgeId(badge);
        mission.setXp(xp);
        mission.setCoins(5);
        mission.setTitle("Title " + badge);
        mission.setBeforeDesc("before");
        mission.setAfterDesc("after");
        mission.setAwardDialogTitle("award title");
        mission.setAwardDialogSubtitle("award subtitle");
        mission.setAwardDialogDescription("award description");
        mission.setCreationDate(new Date(1400000000000L));
        mission.setIcon(icon);
        return mission;
    }
}
