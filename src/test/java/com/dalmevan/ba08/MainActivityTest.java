/*
 * Drives MainActivity end to end through the Kiosk harness. open builds the launch intent with an
 * optional DATA extra and writes the given comma-separated notes to the tray file under BA08_DIR.
 * run then presses the named buttons in order and prints a transcript: each new screen or dialog,
 * notes landing in stacker or returned, started intents and the exit status. Each test checks that
 * transcript, messages logged under given tags, and exitStatus, which stays null unless
 * System.exit was trapped.
 */
package com.dalmevan.ba08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.i3display.fmt.Kiosk;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Launch JSON with every field the tests rely on. Variants blank the email value or drop the
     * whole email entry to reach failure paths. Its reload_value of 10 matches the RM10 that the
     * expected screens show.
     */
    static final String DATA = "{\"channel_id\":\"1\",\"keycode\":\"K7\",\"user_id\":\"42\",\"firstname\":\"Aina\","
            + "\"lastname\":\"Rahman\",\"current_balance\":\"5.00\",\"email\":\"aina@example.com\","
            + "\"mobile\":\"0123456789\",\"reload_value\":\"10\"}";
    static final String INSERT_SCREEN = "screen: Insert bank note | Please insert single bank note RM10 | [Cancel]";
    static final String RECEIVED = "dialog: Received RM 10.00 | [Cancel Transaction] | [Proceed]";
    /**
     * Kiosk prints a started intent as its short component name followed by its extras sorted by
     * key, each as a space and key=value. This bare form is what a start with no extras looks
     * like.
     */
    static final String LAUNCHER = "started: com.i3display.fmt/.Kiosk";

    /**
     * Builds a fresh Kiosk, so every call starts a new activity with a refilled tray. It returns
     * the whole transcript, each line ending in a newline.
     */
    private static String run(String data, String notes, String... taps) throws Exception {
        return new Kiosk().open(MainActivity.class, data, notes).run(taps).printed.toString();
    }

    /**
     * Counts non-overlapping literal matches: quote stops regex meaning, and limit -1 keeps
     * trailing empty pieces so a match at the very end still counts. For example, "a|b|a" split on
     * "a" gives three pieces, hence 2.
     */
    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void insertScreenSetsUpAndReadsTheAcceptor() throws Exception {
        String printed = run(DATA, "");
        assertTrue(printed, printed.startsWith(INSERT_SCREEN));
        // The activity is expected to log under the JSON CASH tag while setting up the acceptor.
        assertFalse(ShadowLog.getLogsForTag("JSON CASH").isEmpty());
    }

    @Test
    public void waitsAndReadsAgainUntilANoteComes() throws Exception {
        // With an empty tray, run stops once no task is scheduled or five clock moves bring
        // nothing new, leaving the activity alive for a later run.
        Kiosk kiosk = new Kiosk().open(MainActivity.class, DATA, "").run();
        assertFalse(kiosk.printed.toString().contains("dialog:"));
        // Writing the tray now plays a note inserted later. The second run reuses the same
        // activity, because Kiosk only builds one while none exists.
        Files.write(Paths.get(System.getenv("BA08_DIR"), "tray"), Collections.singletonList("MYR 10"));
        assertTrue(kiosk.run().printed.toString().contains(RECEIVED));
    }

    @Test
    public void rightNoteAsksToProceed() throws Exception {
        String printed = run(DATA, "MYR 10");
        // endsWith means nothing may follow the dialog: no tap is given, so the app is left
        // waiting at it.
        assertTrue(printed, printed.endsWith(RECEIVED + "\n"));
    }

    @Test
    public void proceedKeepsTheNoteReloadsTheWalletAndGoesBack() throws Exception {
        Kiosk kiosk = new Kiosk().open(MainActivity.class, DATA, "MYR 10").run("Proceed", "OK");
        String printed = kiosk.printed.toString();
        // The progress screen must be the very next printed line after the tap.
        assertTrue(printed, printed.contains("tap: Proceed\nscreen: (progress)"));
        assertTrue(printed, printed.contains("stacker: MYR 10\n"));
        assertTrue(printed, printed.contains("dialog: Success | Successfully reload your eWallet RM10 | [OK]"));
        // The launcher restart must carry the original DATA unchanged plus both on_show extras, in
        // the key order Kiosk sorts them into.
        assertTrue(printed, printed.contains(LAUNCHER + " entity=" + DATA
                + " on_show_filter_slot=APP on_show_load_plugin=WALLET_USER_INFO\n"));
        // The first line logged under Return JSON is taken as the wallet's reply, which Wallet
        // builds from the request's to and amount query parameters.
        String reply = ShadowLog.getLogsForTag("Return JSON").get(0).msg;
        assertTrue(reply, reply.contains("\"to\":\"aina@example.com\"") && reply.contains("\"amount\":\"10\""));
        // A kept note must not also be handed back.
        assertFalse(printed.contains("returned:"));
        assertEquals(Integer.valueOf(-1), kiosk.exitStatus);
        // With an empty email, Wallet refuses the top-up with an IOException naming HTTP 400, and
        // the app is expected to show the failure dialog instead.
        printed = run(DATA.replace("aina@example.com", ""), "MYR 10", "Proceed");
        assertTrue(printed, printed.endsWith("dialog: Reload Failed | Failed to reload your eWallet RM10 | [OK]\n"));
    }

    @Test
    public void cancelTransactionHandsTheNoteBackAndWaitsAgain() throws Exception {
        // Two notes are queued. Once the first is handed back, the second is read, so the received
        // dialog appears twice. No exit follows, since no tap remains for the second dialog.
        Kiosk kiosk = new Kiosk().open(MainActivity.class, DATA, "MYR 10,MYR 10").run("Cancel Transaction");
        String printed = kiosk.printed.toString();
        assertTrue(printed, printed.contains("returned: MYR 10\n"));
        assertEquals(printed, 2, count(printed, RECEIVED));
        assertFalse(printed.contains("stacker:"));
        assertNull(kiosk.exitStatus);
    }

    @Test
    public void wrongDenominationOrCurrencyIsRejectedAndHandedBack() throws Exception {
        // The first two notes are refused, one by value and one by currency, each needing an OK.
        // The third matches and ends the run at the received dialog.
        String printed = run(DATA, "MYR 50,USD 10,MYR 10", "OK", "OK");
        assertEquals(printed, 2, count(printed,
                "dialog: Bank Note Rejected | Please use other bank note or flip sides. | [OK]"));
        assertTrue(printed, printed.contains("returned: MYR 50\n") && printed.contains("returned: USD 10\n"));
        assertTrue(printed, printed.endsWith(RECEIVED + "\n"));
    }

    @Test
    public void cancelGoesBackToTheLauncher() throws Exception {
        Kiosk kiosk = new Kiosk().open(MainActivity.class, DATA, "").run("Cancel");
        assertTrue(kiosk.printed.toString(), kiosk.printed.toString().contains(LAUNCHER + "\n"));
        assertEquals(Integer.valueOf(-1), kiosk.exitStatus);
    }

    @Test
    public void withoutDataPermissionIsDenied() throws Exception {
        // Passing null makes open add no DATA extra at all, rather than an empty one.
        Kiosk kiosk = new Kiosk().open(MainActivity.class, null, "").run("OK");
        // The exact transcript fixes the order: dialog, tap, a launcher start without extras, then
        // the exit status that Kiosk prints when System.exit is trapped.
        assertEquals("dialog: Permission Denied | You Don’t Have Permission to Access this plugin Acme Reload | [OK]\n"
                + "tap: OK\n" + LAUNCHER + "\nexit: -1\n", kiosk.printed.toString());
    }

    @Test
    public void dataThatIsNotJsonOrLacksAFieldIsRefused() throws Exception {
        // Text that is not JSON, and JSON missing the email entry, must both fail like missing
        // data. The permission dialog must come first, even though a valid note waits in the tray.
        for (String data : new String[] {"reload 10", DATA.replace("\"email\":\"aina@example.com\",", "")}) {
            String printed = run(data, "MYR 10", "OK");
            assertTrue(printed, printed.startsWith("dialog: Permission Denied") && printed.endsWith("exit: -1\n"));
        }
    }
}
