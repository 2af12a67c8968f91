/*
 * Stand-in for the kiosk's launcher app, com.i3display.fmt, and for the person at the kiosk's screen.
 * A Robolectric class, started with `mvn test -Dtest=Kiosk` and the system properties
 *   activity  MainActivity (the default) or MainReloadActivity
 *   data      the DATA extra (JSON); none is given when it is absent
 *   notes     the notes the person puts in, such as `USD 10,MYR 10`
 *   taps      the labels of the buttons the person presses, in order (a dialog's by their text, `Cancel`)
 * It registers com.i3display.fmt as a launcher, installs the wallet stand-in, traps System.exit, starts
 * the activity and runs it as the person meets it, printing each new screen, the notes that land in the
 * device's stacker and returned, the intents that the app starts and its exit status.
 */
package com.i3display.fmt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import example.wallet.Wallet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Kiosk {

    /** Clock moves with nothing new on screen after which the person walks away. */
    private static final int PATIENCE = 5;
    private static final int MAX_STEPS = 500;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The app's AsyncTasks, run one at a time on the worker while the main thread waits. */
    private final Queue<Runnable> background = new ConcurrentLinkedQueue<>();

    /** Everything printed, in order. */
    public final StringBuilder printed = new StringBuilder();
    public Integer exitStatus;
    private final Deque<String> taps = new ArrayDeque<>();
    private final Map<String, Integer> notesSeen = new HashMap<>();
    private Path device;
    private Class<? extends Activity> activityClass;
    private Intent intent;
    private Activity activity;
    private String screen = "";

    @Test
    public void start() throws Exception {
        String taps = System.getProperty("taps", "");
        open(Class.forName("com.dalmevan.ba08." + System.getProperty("activity", "MainActivity")),
                System.getProperty("data"), System.getProperty("notes", ""))
                .run(taps.isEmpty() ? new String[0] : taps.split(","));
    }

    /** Gets the kiosk ready: the launcher, the wallet, the device with the notes in its tray, and the app's intent. */
    public Kiosk open(Class<?> activityClass, String data, String notes) throws Exception {
        ShadowLog.stream = System.out;
        Wallet.install();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ComponentName launcher = new ComponentName("com.i3display.fmt", Kiosk.class.getName());
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);

        device = Paths.get(System.getenv("BA08_DIR"));
        Files.createDirectories(device);
        for (String file : new String[] {"stacker", "returned", "escrow"}) {
            Files.deleteIfExists(device.resolve(file));
        }
        Files.write(device.resolve("tray"), notes.isEmpty() ? new ArrayList<>() : Arrays.asList(notes.split(",")));

        this.activityClass = activityClass.asSubclass(Activity.class);
        intent = new Intent(RuntimeEnvironment.getApplication(), activityClass);
        if (data != null) {
            intent.putExtra("DATA", data);
        }
        return this;
    }

    /** Starts the app when it is not running yet, then runs it until it exits or nothing more happens. */
    public Kiosk run(String... labels) throws Exception {
        taps.addAll(Arrays.asList(labels));
        System.setSecurityManager(new ExitTrap());
        try {
            if (activity == null) {
                activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            int quiet = 0;
            for (int step = 0; step < MAX_STEPS; step++) {
                if (settle()) {
                    quiet = 0;
                }
                if (quiet >= PATIENCE) {
                    break;
                }
                if (press()) {
                    quiet = 0;
                    continue;
                }
                Duration next = main.getNextScheduledTaskTime();
                if (next.isZero()) {
                    break;
                }
                main.idleFor(Duration.ofMillis(Math.max(0, next.toMillis() - SystemClock.uptimeMillis())));
                quiet++;
            }
        } catch (RuntimeException e) {
            Throwable cause = e;
            while (cause != null && !(cause instanceof Exit)) {
                cause = cause.getCause();
            }
            if (cause == null) {
                throw e;
            }
            look();
            exitStatus = ((Exit) cause).status;
            print("exit: " + exitStatus);
        } finally {
            System.setSecurityManager(null);
        }
        return this;
    }

    /** Runs the main looper and the background tasks until nothing is due; answers whether anything new was seen. */
    private boolean settle() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean news = false;
        while (true) {
            main.idle();
            news |= look();
            Runnable task = background.poll();
            if (task != null) {
                worker.submit(task).get();
            } else if (main.isIdle()) {
                return news;
            }
        }
    }

    /** Prints what is new: the screen, notes in stacker and returned, intents started. */
    private boolean look() throws Exception {
        boolean news = false;
        List<String> texts = new ArrayList<>();
        for (View view : shown()) {
            texts.add(view instanceof Button ? "[" + ((Button) view).getText() + "]"
                    : view instanceof TextView ? ((TextView) view).getText().toString() : "(progress)");
        }
        String now = String.join(" | ", texts);
        if (!now.equals(screen)) {
            screen = now;
            print((dialog() != null ? "dialog: " : "screen: ") + now);
            news = true;
        }
        for (String file : new String[] {"stacker", "returned"}) {
            Path path = device.resolve(file);
            List<String> notes = Files.exists(path) ? Files.readAllLines(path) : new ArrayList<>();
            for (int i = notesSeen.getOrDefault(file, 0); i < notes.size(); i++) {
                print(file + ": " + notes.get(i));
                news = true;
            }
            notesSeen.put(file, notes.size());
        }
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; news = true) {
            StringBuilder extras = new StringBuilder();
            if (started.getExtras() != null) {
                for (String key : new TreeSet<>(started.getExtras().keySet())) {
                    extras.append(' ').append(key).append('=').append(started.getExtras().get(key));
                }
            }
            print("started: " + started.getComponent().flattenToShortString() + extras);
        }
        return news;
    }

    /** The dialog in front, or null when none is showing. */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** What the person sees in the window in front: texts that are not empty, buttons and progress bars. */
    private List<View> shown() {
        return shown((dialog() != null ? dialog().getWindow() : activity.getWindow()).getDecorView(),
                new ArrayList<>());
    }

    private static List<View> shown(View view, List<View> out) {
        if (!view.isShown()) {
            return out;
        }
        if (view instanceof Button || view instanceof ProgressBar
                || view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Presses the next tap when its button is on screen. */
    private boolean press() {
        for (View view : taps.isEmpty() ? new ArrayList<View>() : shown()) {
            if (view instanceof Button && taps.peek().contentEquals(((Button) view).getText())) {
                print("tap: " + taps.pop());
                view.performClick();
                return true;
            }
        }
        return false;
    }

    private void print(String line) {
        System.out.println("kiosk " + line);
        printed.append(line).append('\n');
    }

    private static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    /** Turns System.exit into an Exit thrown to the caller; allows everything else. */
    private static final class ExitTrap extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            throw new Exit(status);
        }
    }
}
