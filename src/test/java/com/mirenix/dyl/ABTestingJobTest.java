package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.EventClient;
import com.dalrodex.abtesting.ExternalABTestingMethods;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The game gets the experiment's group and variables that Amazon gave, and reports events. */
@RunWith(RobolectricTestRunner.class)
public class ABTestingJobTest {

    @Test
    public void theGameGetsTheVariationAmazonGave() {
        // Amazon's console allocates the shipped experiment before its answer reaches the kit.
        ABTestClient.setVariation("MainMenuLayout", "GreenButton", Collections.singletonMap("ButtonColor", "green"));

        ExternalABTestingMethods.getExperimentByNameAsync("MainMenuLayout");
        // The answer comes only after Host.pump() runs the pending work; nothing is sent before
        // that.
        assertTrue("no answer before the data arrives", UnityPlayer.messages.isEmpty());
        Host.pump();
        // A request made after the data arrived must be answered as well, giving two messages in
        // all.
        ExternalABTestingMethods.getExperimentByNameAsync("MainMenuLayout");

        assertEquals(2, UnityPlayer.messages.size());
        for (String[] message : UnityPlayer.messages) {
            assertEquals("DalrodexManager", message[0]);
            assertEquals("OnExperimentDataArrived", message[1]);
            // name, group, then key/value pairs in any order; the variable Amazon left unset has the local default
            String payload = message[2];
            // Fields are joined with "___:", and the name and group come first.
            assertTrue(payload, payload.startsWith("MainMenuLayout___:GreenButton___:"));
            assertTrue(payload, payload.contains("ButtonColor___:green"));
            assertTrue(payload, payload.contains("StartCoins___:__DalrodexLocalDefault__"));
        }

        ExternalABTestingMethods.reportExperimentEvent("MainMenuLayout", "play_pressed");
        assertTrue(EventClient.recordedEvents.contains("play_pressed"));
    }
}
