/*
 * Calls the game-facing Report API once for each kind of report and reads back the lines these
 * calls add to the report file. Only lines after the count taken at the start are compared, since
 * the file may already hold lines. The indices checked show that startNewFlow and
 * setCustomVariable add no line, while the custom variable can still be read back.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;

import com.dalrodex.api.report.FlowInstance;
import com.dalrodex.api.report.Report;
import com.dalrodex.report.utils.WalletOperation;
import com.dalrodex.report.utils.WalletResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/** The game's reports stand as lines in the report file. */
@RunWith(RobolectricTestRunner.class)
public class ReportJobTest {

    @Test
    public void reportsBecomeLines() throws Exception {
        // Lines already in the file, for example from start-up, are counted so they can be
        // skipped.
        int before = Requests.reportLines().size();
        Report.reportEvent("menu");
        Report.reportLevelStarted("cave", Collections.singletonMap("lives", 3.0));
        Report.reportLevelFailed("cave", Collections.<String, Double>emptyMap());
        Report.reportLevelCompleted("cave", Collections.singletonMap("score", 120.0));
        Report.reportRatingDialogShow();
        Report.reportRatingDialogYes();
        Report.reportRatingDialogNo();
        FlowInstance flow = Report.startNewFlow("tutorial");
        Report.reportFlowStep(flow, "step", "intro", Collections.singletonMap("seconds", 4.0));
        Report.reportWalletOperation(WalletOperation.Withdraw, "sword", "weapon", 50, "COINS", "Sword", "shop", "main",
                "t1", WalletResult.Success, "r1");
        Report.setCustomVariable("difficulty", "hard");

        // Only the lines added by the calls above are kept.
        List<String> lines = Requests.reportLines().subList(before, Requests.reportLines().size());
        String id = "standin-reporter-id\t";
        // Eleven calls give 9 lines: event, three level reports, three rating reports, the flow
        // step and the wallet operation.
        assertEquals(9, lines.size());
        assertEquals(id + "reportEvent\tmenu", lines.get(0));
        // A parameter map is written as key=value, with 3.0 shown as 3.
        assertEquals(id + "reportLevelStarted\tcave\tlives=3", lines.get(1));
        assertEquals(id + "reportRatingDialogNo", lines.get(6));
        // The flow id written in the line is the one from startNewFlow.
        assertEquals(id + "reportFlowStep\t" + flow.getId() + "\tstep\tintro\tseconds=4", lines.get(7));
        // WalletOperation.Withdraw is written as 1 and WalletResult.Success as 0; the other
        // arguments follow in call order.
        assertEquals(id + "reportWalletOperation\t1\tsword\tweapon\t50\tCOINS\tSword\tshop\tmain\tt1\t0\tr1",
                lines.get(8));
        assertEquals("hard", Report.getCustomVariable("difficulty"));
    }
}
