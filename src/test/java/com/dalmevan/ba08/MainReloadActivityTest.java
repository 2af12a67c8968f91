/*
 * Runs MainReloadActivity with no data or notes and expects a progress screen with Cancel, then
 * one where a text starting with the acceptor's JSON reply to CIMSetCommPara follows the progress
 * bar.
 */
package com.dalmevan.ba08;

import static org.junit.Assert.assertTrue;

import com.i3display.fmt.Kiosk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainReloadActivityTest {

    @Test
    public void showsTheAcceptorsAnswerToCommSetup() throws Exception {
        String printed = new Kiosk().open(MainReloadActivity.class, null, "").run().printed.toString();
        assertTrue(printed, printed.startsWith("screen: Insert bank note | (progress) | [Cancel]\nscreen: Insert bank note"
                + " | (progress) | {\"call\":\"CIMSetCommPara\",\"return\":{"));
    }
}
