/*
 * Checks two behaviors of Report under Robolectric: a custom variable set twice under one key
 * reads back its latest value, and two flows started with the same type get distinct ids but keep
 * that type.
 */
package com.dalrodex.api.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void customVariableIsReadBackAndReplaced() {
        Report.setCustomVariable("theme", "forest");
        assertEquals("forest", Report.getCustomVariable("theme"));
        // Setting the same key again must replace the first value, not keep it.
        Report.setCustomVariable("theme", "desert");
        assertEquals("desert", Report.getCustomVariable("theme"));
    }

    @Test
    public void eachNewFlowGetsItsOwnId() {
        FlowInstance first = Report.startNewFlow("tutorial");
        FlowInstance second = Report.startNewFlow("tutorial");
        assertNotEquals(first.getId(), second.getId());
        assertEquals("tutorial", second.getType());
    }
}
