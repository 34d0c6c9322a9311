/*
 * Host runner: a stand-in for the Android host, not part of the app. It starts the launcher
 * activity of the manifest under Robolectric with the door device stand-in ready, reads one
 * action a line from standard input and after each prints the screen in front. It adds no way
 * past the app's licence check. Actions:
 *   tap ID|TEXT            click a view (by id name or shown text; a dialog's views first)
 *   long ID|TEXT           long-press a view
 *   type ID TEXT           type text into a field
 *   pick [ID] N            pick row N of a list or spinner (a dialog's list first)
 *   menu ID|TITLE          open an options-menu item
 *   button positive|negative|neutral|TEXT   answer the dialog in front
 *   back                   press back
 *   allow | deny           answer the host's permission request
 *   wait MS                let time pass
 *   shot FILE              save the screen as a PNG
 */
package com.britevio.nabco.netsystem.handyterminal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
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

    @Test
    public void run() throws Exception {
        DoorDeviceStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the host plays the app's beep (Robolectric holds no media decoder): a long tone, as a
        // short one that loops keeps the main looper busy
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.beep),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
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

    private void start(Intent intent, int requestCode) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println(PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                    ? "(the host asks for permissions: answer allow or deny)"
                    : "(intent to another program: " + intent + ")");
            return;
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        if (!stack.isEmpty() && !top().isFinishing()) {
            stack.peek().controller.pause().stop();
        }
        stack.push(new Entry(Robolectric.buildActivity(cls, intent).setup(), intent, requestCode));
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
                if (next != null) {
                    start(next.intent, next.requestCode);
                    changed = true;
                } else if (top().isFinishing()) {
                    Entry done = stack.pop();
                    ShadowActivity sa = shadowOf(done.controller.get());
                    done.controller.pause().stop().destroy();
                    if (!stack.isEmpty()) {
                        if (done.requestCode >= 0) {
                            shadowOf(top()).receiveResult(done.intent, sa.getResultCode(), sa.getResultIntent());
                        }
                        if (!top().isFinishing()) {
                            stack.peek().controller.restart().resume();
                        }
                    }
                    changed = true;
                }
            }
        } while (System.currentTimeMillis() < end && !stack.isEmpty());
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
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

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String arg = w.length > 1 ? w[1] : "";
        switch (w[0]) {
        case "tap":
            need(arg).performClick();
            break;
        case "long":
            need(arg).performLongClick();
            break;
        case "type": {
            String[] p = arg.split("\\s+", 2);
            ((EditText) need(p[0])).setText(p.length > 1 ? p[1] : "");
            break;
        }
        case "pick": {
            String[] p = arg.split("\\s+");
            int pos = Integer.parseInt(p[p.length - 1]);
            AdapterView<?> list;
            if (p.length > 1) {
                list = (AdapterView<?>) need(p[0]);
            } else {
                Dialog d = dialog();
                list = d instanceof AlertDialog && ((AlertDialog) d).getListView() != null
                        ? ((AlertDialog) d).getListView() : firstList(top().getWindow().getDecorView());
            }
            if (list instanceof Spinner) {
                list.setSelection(pos);
            } else {
                View row = list.getAdapter().getView(pos, null, list);
                list.performItemClick(row, pos, list.getAdapter().getItemId(pos));
            }
            break;
        }
        case "menu": {
            int id = top().getResources().getIdentifier(arg, "id", top().getPackageName());
            if (id == 0) {
                Menu menu = shadowOf(top()).getOptionsMenu();
                for (int i = 0; menu != null && i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    if (arg.equals(String.valueOf(item.getTitle()))) {
                        id = item.getItemId();
                    }
                }
            }
            shadowOf(top()).clickMenuItem(id);
            break;
        }
        case "button": {
            AlertDialog d = (AlertDialog) dialog();
            int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                    : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE
                    : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
            (which != 0 ? d.getButton(which) : need(arg)).performClick();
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
