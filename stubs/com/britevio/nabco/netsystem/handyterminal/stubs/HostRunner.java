/*
 * Host runner: a stand-in for the Android host, not part of the app. It starts the launcher
 * activity of the manifest under Robolectric with the door device stand-in ready, reads one
 * action a line from standard input and after each prints the screen in front. It adds no way
 * past the app's licence check. The screen is a handset's (360 x 720 dp) and the host holds the
 * media of the app's beep. Actions:
 *   tap ID|TEXT            click a view (by id name or shown text; a dialog's views first)
 *   long ID|TEXT           long-press a view; on a row of a list, the list's item long-press
 *   long [ID] N            long-press row N of a list (a dialog's list first)
 *   type ID TEXT           type text into a field
 *   pick [ID] N            pick row N of a list or spinner (a dialog's list first)
 *   touch ID X Y           touch a view at X Y (pixels from its top left): down, then up
 *   drag ID X1 Y1 X2 Y2    touch down at X1 Y1, move to X2 Y2, lift
 *   menu ID|TITLE          open an options-menu item
 *   button positive|negative|neutral|TEXT   answer the dialog in front
 *   back                   press back
 *   allow | deny           answer the host's permission request
 *   drop                   the door device goes away (switched off): its end of the link closes
 *   wait MS                let time pass
 *   shot FILE              save the screen as a PNG
 * A tap or long-press on a disabled view does nothing, as on a handset, and says so; so does a
 * hidden or disabled menu item, and a long-press, pick or button that the dialog in front does not
 * hold. Started activities are passed on as Android does (results back; a finished screen leaves
 * the stack wherever it is; FLAG_ACTIVITY_CLEAR_TOP closes the screens above an earlier instance,
 * and that one too, which starts anew, unless its launch mode is not the default: then it takes
 * the intent and comes to the front). A screen that ends the process when it is destroyed ends the
 * app; a process that ends with a start pending (a crash) comes back with that activity alone.
 */
package com.britevio.nabco.netsystem.handyterminal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevio.nabco.netsystem.handyterminal.R;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class HostRunner {

    public static void main(String[] args) {
        Result r = new JUnitCore().run(HostRunner.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** One started activity and the request code it was started with (-1: none). */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final Deque<Entry> stack = new ArrayDeque<>();
    private int toastsSeen;
    private Dialog dialogSeen;
    private DoorDeviceStandIn standIn;

    @Test
    public void run() throws Exception {
        standIn = DoorDeviceStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host plays the app's beep (Robolectric holds no media decoder): a long tone, as a
        // short one that loops keeps the main looper busy. At its end Robolectric restarts a
        // looping player, which schedules the next end, then schedules that end once more: the
        // tone drops the first, so each loop leaves one
        ShadowMediaPlayer.MediaInfo beep = new ShadowMediaPlayer.MediaInfo(60000, 0);
        beep.scheduleEventAtOffset(60000, (player, shadow) -> shadow.getHandler().removeMessages(1));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep), beep);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch, -1);
        settle(500);
        print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                act(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle(300);
            print();
            if (stack.isEmpty()) {
                System.out.println("(the app has closed)");
                break;
            }
        }
    }

    private void start(Intent intent, int requestCode) throws Exception {
        if (intent.getComponent() == null) {
            System.out.println(PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                    ? "(the host asks for permissions: answer allow or deny)"
                    : "(intent to another program: " + intent + ")");
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        Entry earlier = stack.stream().filter(e -> e.controller.get().getClass() == cls).findFirst().orElse(null);
        int mode = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), cls), 0).launchMode;
        if (earlier != null && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                || mode == ActivityInfo.LAUNCH_SINGLE_TASK)) {
            // as Android does: the screens above the earlier one close; with the default launch
            // mode it closes too and starts anew, with another it takes the intent
            while (stack.peek() != earlier) {
                if (!destroy(stack.pop())) {
                    return;
                }
            }
            if (mode != ActivityInfo.LAUNCH_MULTIPLE || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                earlier.controller.restart().newIntent(intent).resume();
                return;
            }
            if (!destroy(stack.pop())) {
                return;
            }
        }
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
    }

    /**
     * Destroys a closed screen; one that ends the process (as ActvLaunch's onDestroy does) ends
     * the app: every screen goes. False then.
     */
    private boolean destroy(Entry gone) {
        gone.controller.destroy();
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("(" + gone.controller.get().getClass().getSimpleName() + " ended the app's process)");
            stack.clear();
            return false;
        }
        return true;
    }

    private Activity top() {
        return stack.peek().controller.get();
    }

    /** Lets the main looper and the app's threads run, starting and finishing activities. */
    private void settle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            boolean changed = true;
            while (changed && !stack.isEmpty()) {
                changed = false;
                ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
                if (ShadowProcess.wasKilled(Process.myPid())) {
                    // as Android: the screens go with the ended process (no onDestroy); a start it
                    // left pending comes back with a new one
                    System.out.println("(the app's process ended)");
                    stack.clear();
                    ShadowProcess.clearKilledProcesses();
                    if (next != null) {
                        start(next.intent, -1);
                        changed = true;
                    }
                } else if (next != null) {
                    start(next.intent, next.requestCode);
                    changed = true;
                } else if (top().isFinishing()) {
                    Entry done = stack.pop();
                    ShadowActivity sa = shadowOf(done.controller.get());
                    done.controller.pause().stop();
                    if (destroy(done) && !stack.isEmpty()) {
                        if (done.requestCode >= 0) {
                            shadowOf(top()).receiveResult(done.intent, sa.getResultCode(), sa.getResultIntent());
                        }
                        if (!top().isFinishing()) {
                            stack.peek().controller.restart().resume();
                        }
                    }
                    changed = true;
                } else if (stack.stream().anyMatch(e -> e.controller.get().isFinishing())) {
                    // a finished screen under the top leaves the stack too
                    Entry done = stack.stream().filter(e -> e.controller.get().isFinishing()).findFirst().get();
                    stack.remove(done);
                    destroy(done);
                    changed = true;
                }
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    /** The dialog in front: the latest shown, or when it has closed, the one it was over. */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        for (int i = ShadowDialog.getShownDialogs().size() - 1; (d == null || !d.isShowing()) && i >= 0; i--) {
            d = ShadowDialog.getShownDialogs().get(i);
        }
        return d != null && d.isShowing() ? d : null;
    }

    private View find(String key) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), key) : null;
        return v != null ? v : find(top().getWindow().getDecorView(), key);
    }

    private View find(View v, String key) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v.getId() != View.NO_ID) {
            try {
                if (v.getResources().getResourceEntryName(v.getId()).equals(key)) {
                    return v;
                }
            } catch (RuntimeException ignored) {
                // a generated id has no name
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(key)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View need(String key) {
        View v = find(key);
        if (v == null) {
            throw new IllegalArgumentException("no view " + key);
        }
        return v;
    }

    /** The dialog in front, or the screen while none shows: it takes long-presses and picks. */
    private View front() {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : top().getWindow()).getDecorView();
    }

    private View needFront(String key) {
        View v = find(front(), key);
        if (v == null) {
            throw new IllegalArgumentException("no view " + key + (dialog() != null ? " in the dialog in front" : ""));
        }
        return v;
    }

    private AdapterView<?> firstList(View v) {
        if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE) {
            return (AdapterView<?>) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AdapterView<?> found = firstList(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The list named by p[0] if p has two words, else the dialog's list or the screen's first; a
     * dialog in front holds the list or refuses.
     */
    private AdapterView<?> list(String[] p) {
        if (p.length > 1) {
            return (AdapterView<?>) needFront(p[0]);
        }
        Dialog d = dialog();
        AdapterView<?> list = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                ? ((AlertDialog) d).getListView() : firstList(front());
        if (list == null) {
            throw new IllegalArgumentException(d != null ? "the dialog in front holds no list" : "no list");
        }
        return list;
    }

    /** False, and says so, for a disabled view: a handset ignores a touch on it. */
    private boolean enabled(View v, String key) {
        if (!v.isEnabled()) {
            System.out.println("(" + key + " is disabled: nothing done)");
        }
        return v.isEnabled();
    }

    /**
     * A row of a list by its text or by [ID] N: the list's item long-press, unless a view in the
     * row takes long-presses itself; else the view's own, or that of the view around it that
     * takes them.
     */
    private void longPress(String arg) {
        String[] p = arg.split("\\s+");
        View v = find(front(), arg);
        if (v == null && p[p.length - 1].matches("\\d+")) {
            AdapterView<?> list = list(p);
            int pos = Integer.parseInt(p[p.length - 1]);
            longPressRow(list, list.getAdapter().getView(pos, null, list), pos, arg);
            return;
        }
        View target = needFront(arg);
        while (!target.isLongClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                longPressRow(list, target, list.getPositionForView(target), arg);
                return;
            }
            target = (View) target.getParent();
        }
        target = target.isLongClickable() ? target : v;
        if (enabled(target, arg)) {
            target.performLongClick();
        }
    }

    private void longPressRow(AdapterView<?> list, View row, int pos, String key) {
        if (list.getOnItemLongClickListener() == null) {
            System.out.println("(the list takes no long-press: nothing done)");
        } else if (enabled(list, key)) {
            list.getOnItemLongClickListener().onItemLongClick(list, row, pos,
                    list.getAdapter().getItemId(pos));
        }
    }

    /** Touch events at view coordinates: down at the first point, moves every 5 px to the last, up. */
    private void touch(View v, float[] xy) {
        long down = SystemClock.uptimeMillis();
        float x = xy[xy.length - 2];
        float y = xy[xy.length - 1];
        int moves = (int) Math.ceil(Math.hypot(x - xy[0], y - xy[1]) / 5);
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 1; i <= moves; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE,
                    xy[0] + (x - xy[0]) * i / moves, xy[1] + (y - xy[1]) * i / moves, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, down + moves * 20 + 50, MotionEvent.ACTION_UP,
                x, y, 0));
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
        case "tap":
            if (enabled(need(arg), arg)) {
                need(arg).performClick();
            }
            break;
        case "long":
            longPress(arg);
            break;
        case "touch":
        case "drag": {
            String[] p = arg.split("\\s+");
            float[] xy = new float[p.length - 1];
            for (int i = 0; i < xy.length; i++) {
                xy[i] = Float.parseFloat(p[i + 1]);
            }
            touch(need(p[0]), xy);
            break;
        }
        case "drop":
            standIn.switchOff();
            break;
        case "type": {
            String[] p = arg.split("\\s+", 2);
            ((EditText) need(p[0])).setText(p.length > 1 ? p[1] : "");
            break;
        }
        case "pick": {
            String[] p = arg.split("\\s+");
            int pos = Integer.parseInt(p[p.length - 1]);
            AdapterView<?> list = list(p);
            if (list instanceof Spinner) {
                list.setSelection(pos);
            } else {
                View row = list.getAdapter().getView(pos, null, list);
                list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
            }
            break;
        }
        case "menu": {
            // as a handset: the screen makes and prepares its menu, which shows only its visible
            // items and takes only its enabled ones
            int id = top().getResources().getIdentifier(arg, "id", top().getPackageName());
            Menu menu = new RoboMenu(top());
            MenuItem item = null;
            if (top().onCreateOptionsMenu(menu) && top().onPrepareOptionsMenu(menu)) {
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).getItemId() == id || arg.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                        item = menu.getItem(i);
                    }
                }
            }
            if (item == null || !item.isVisible()) {
                System.out.println("(" + arg + " is not in the menu: nothing done)");
            } else if (!item.isEnabled()) {
                System.out.println("(" + arg + " is disabled: nothing done)");
            } else {
                shadowOf(top()).clickMenuItem(item.getItemId());
            }
            break;
        }
        case "button": {
            AlertDialog d = (AlertDialog) dialog();
            int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                    : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
            View b = which == 0 ? need(arg) : d != null ? d.getButton(which) : null;
            if (b == null || b.getVisibility() != View.VISIBLE) {
                // a handset shows no button that the dialog does not have
                throw new IllegalArgumentException("no dialog in front has a " + arg + " button");
            }
            b.performClick();
            break;
        }
        case "back": {
            Dialog d = dialog();
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                if (d != null) {
                    d.dispatchKeyEvent(e);
                } else {
                    top().dispatchKeyEvent(e);
                }
            }
            break;
        }
        case "allow":
        case "deny": {
            ShadowActivity.PermissionsRequest req = shadowOf(top()).getLastRequestedPermission();
            int[] results = new int[req.requestedPermissions.length];
            if (w[0].equals("allow")) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
            } else {
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
            top().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, results);
            break;
        }
        case "wait":
            settle(Long.parseLong(arg));
            break;
        case "shot": {
            View root = top().getWindow().getDecorView();
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            Dialog d = dialog();
            if (d != null) {
                d.getWindow().getDecorView().draw(new Canvas(bmp));
            }
            try (FileOutputStream out = new FileOutputStream(arg)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("(saved " + arg + ")");
            break;
        }
        default:
            System.out.println("? unknown action " + w[0]);
        }
    }

    private void print() {
        if (stack.isEmpty()) {
            return;
        }
        System.out.println("== " + top().getClass().getSimpleName() + " (" + top().getTitle() + ")");
        texts(top().getWindow().getDecorView(), "  ");
        Dialog d = dialog();
        if (d != null) {
            System.out.println("  -- dialog" + (d == dialogSeen ? "" : " (new)"));
            texts(d.getWindow().getDecorView(), "    ");
        }
        dialogSeen = d;
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                String name = "";
                try {
                    name = v.getId() != View.NO_ID ? v.getResources().getResourceEntryName(v.getId()) + ": " : "";
                } catch (RuntimeException ignored) {
                    // a generated id has no name
                }
                System.out.println(indent + name + t.toString().replace('\n', ' '));
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), indent);
            }
        }
    }
}
