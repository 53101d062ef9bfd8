/*
 * Builds three missions that differ in XP, sort order, creation day and completion. It sorts a
 * copy with each comparator AwardsManagerImpl gives, then compares the space-joined titles. The
 * manager gets only the context, with every other dependency null; the test uses nothing but
 * getMissionSortComparator.
 */
package norrolio.gameconsole;

import static org.junit.Assert.assertEquals;

import com.mirenix.dyl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.services.IAwardsManager.MissionsSortOrder;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;

/** The mission wall's sort orders, as the awards manager gives them. */
@RunWith(RobolectricTestRunner.class)
public class MissionWallSortTest {

    @Test
    public void eachOrderSortsTheMissionsItsOwnWay() {
        AwardsManagerImpl awards = new AwardsManagerImpl(Host.app(), null, null, null, null, null, null);
        List<Mission> missions = Arrays.asList(mission("a", 300, 3, 2, false), mission("b", 200, 1, 1, true),
                mission("c", 100, 2, 3, false));

        // MostRewarding: XP descending gives 300 a, 200 b, 100 c.
        assertEquals("a b c", sorted(awards, missions, MissionsSortOrder.MostRewarding));
        // Newest: creation day descending gives day 3 c, day 2 a, day 1 b.
        assertEquals("c a b", sorted(awards, missions, MissionsSortOrder.Newest));
        assertEquals("a c b", sorted(awards, missions, MissionsSortOrder.Featured));
        assertEquals("b a c", sorted(awards, missions, MissionsSortOrder.CompletedFirst));
    }

    private static String sorted(AwardsManagerImpl awards, List<Mission> missions, MissionsSortOrder order) {
        // Each call sorts its own copy, so every order starts from the same input sequence a, b,
        // c.
        List<Mission> sorted = new ArrayList<Mission>(missions);
        sorted.sort(awards.getMissionSortComparator(order));
        StringBuilder titles = new StringBuilder();
        for (Mission mission : sorted) {
            titles.append(titles.length() > 0 ? " " : "").append(mission.getTitle());
        }
        return titles.toString();
    }

    private static Mission mission(String title, int xp, int sortOrder, int day, boolean completed) {
        Mission mission = new Mission();
        mission.setTitle(title);
        mission.setXp(xp);
        mission.setSortOrder(sortOrder);
        // The day number becomes midnight of that day after the epoch, so a larger day means a
        // newer mission.
        mission.setCreationDate(new Date(day * 86400000L));
        mission.setCompleted(completed);
        return mission;
    }
}
