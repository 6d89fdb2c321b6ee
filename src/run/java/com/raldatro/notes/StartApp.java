package com.raldatro.notes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.raldatro.db.DBExportImport;
import com.raldatro.db.DBHelper;
import com.raldatro.widget.NotesWidgetProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/**
 * The start command: runs the app as Android would, under Robolectric. It starts the stub server,
 * points the app's server addresses at it, launches TabbedActivity as the launcher does, then
 * carries out the steps of -Dsteps="step; step; ..." one by one. After each step it follows the
 * screens the app opens and closes, and prints the toasts and the texts on screen; at the end it
 * writes the screen to target/screen.png. -Dactivity=MainActivity starts that screen instead.
 *
 * Steps (ID is a view or menu item id of the app, such as newNoteView):
 *   click ID | longclick ID | doubletap ID | menu ID | tab ID
 *   text ID words... (ID - is the first text field on screen; \n starts a new line)
 *   row N | longrow N (a row of the list or grid on screen, in the open dialog if there is one)
 *   pref KEY (a setting) | set ID N (a number picker) | ok | cancel (the open dialog's buttons)
 *   back | wait SECONDS | open TEXTFILE (sends the file to the app, as another app would)
 *   alarm (fires the next alarm) | notification (taps the last one posted)
 *   widget (adds the home-screen widget) | widgetclick ID (one of its buttons)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int toastsShown = 0;
    private int notificationsShown = 0;
    private int widget = 0;

    @Test
    public void start() throws Exception {
        StubServer stub = host(app);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, TabbedActivity.class);
        if (System.getProperty("activity") != null)
            launcher = new Intent(app, Class.forName(getClass().getPackage().getName() + "." + System.getProperty("activity")));
        screens.push(Robolectric.buildActivity(activityClass(launcher), launcher).setup());
        settle();
        print("start");

        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) continue;
            try {
                run(step.trim().split("\\s+"));
            } catch (RuntimeException e) {
                System.out.println("step failed: " + e);
            }
            settle();
            print(step.trim());
        }

        screenshot();
        stub.stop();
    }

    /**
     * Arranges this host as a device would be: the stub server in place of the app's servers,
     * mounted external storage, and the notes database where DBExportImport looks for it.
     */
    public static StubServer host(Application app) throws IOException {
        StubServer stub = StubServer.start(Paths.get("stubs/server/market.tsv"));
        MarketAPI.server = stub.url();
        HttpUtils.server = stub.url();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Path database = DBExportImport.DATA_DIRECTORY_DATABASE.toPath();
        Files.createDirectories(database.getParent());
        Files.deleteIfExists(database);
        Files.createSymbolicLink(database, app.getDatabasePath(DBHelper.DATABASE_NAME).toPath());
        return stub;
    }

    private void run(String[] s) throws Exception {
        Activity top = screens.peek().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && !dialog.isShowing()) dialog = null;
        switch (s[0]) {
            case "click": view(s[1]).performClick(); break;
            case "longclick": view(s[1]).performLongClick(); break;
            case "doubletap": tap(view(s[1])); Thread.sleep(150); tap(view(s[1])); break;
            case "text":
                String text = String.join(" ", Arrays.asList(s).subList(2, s.length)).replace("\\n", "\n");
                View v = s[1].equals("-") ? find(root(), EditText.class) : view(s[1]);
                if (v instanceof SearchView) ((SearchView) v).setQuery(text, false);
                else ((TextView) v).setText(text);
                break;
            case "menu": menu(top, id(s[1])); break;
            case "tab": ((BottomNavigationView) top.findViewById(R.id.nav_view)).setSelectedItemId(id(s[1])); break;
            case "row": case "longrow": row(find(root(), AbsListView.class), Integer.parseInt(s[1]), s[0].equals("longrow")); break;
            case "pref": preferences(top).findPreference(s[1]).performClick(); break;
            case "alarm":
                ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
                alarms.fireAlarm(alarms.peekNextScheduledAlarm());
                break;
            case "notification": notifications().getAllNotifications().get(notificationsShown - 1).contentIntent.send(); break;
            case "widget": widget = addWidget(app); break;
            case "widgetclick": widgets().getViewFor(widget).findViewById(id(s[1])).performClick(); break;
            case "set": ((NumberPicker) view(s[1])).setValue(Integer.parseInt(s[2])); break;
            case "ok": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); break;
            case "cancel": ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); break;
            case "back": if (dialog != null) dialog.dismiss(); else top.onBackPressed(); break;
            case "wait": for (int i = 0; i < Integer.parseInt(s[1]) * 10; i++) settle(); break;
            case "open":
                Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(new java.io.File(s[1]).getAbsoluteFile()), "text/plain");
                app.startActivity(view.setClass(app, NoteActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default: throw new IllegalArgumentException("unknown step " + s[0]);
        }
    }

    /** Clicks (or long-clicks) row n of a list as a finger would. */
    public static void row(AbsListView list, int n, boolean longClick) {
        View row = list.getAdapter().getView(n, null, list);
        if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, row, n, n);
        else list.performItemClick(row, n, n);
    }

    /** Adds the home-screen widget as a launcher does: it is made, then its provider is asked to update it. */
    public static int addWidget(Application app) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(NotesWidgetProvider.class, R.layout.widget_layout);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, NotesWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /** The settings on screen. */
    public static PreferenceFragmentCompat preferences(Activity top) {
        PreferenceFragmentCompat settings = preferences(((FragmentActivity) top).getSupportFragmentManager().getFragments());
        if (settings == null) throw new IllegalArgumentException("no settings on screen");
        return settings;
    }

    /** The first settings fragment among these fragments and those they hold, or null. */
    public static PreferenceFragmentCompat preferences(List<Fragment> fragments) {
        for (Fragment fragment : fragments) {
            if (fragment instanceof PreferenceFragmentCompat) return (PreferenceFragmentCompat) fragment;
            PreferenceFragmentCompat child = preferences(fragment.getChildFragmentManager().getFragments());
            if (child != null) return child;
        }
        return null;
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private void menu(Activity top, int id) {
        Toolbar toolbar = find(top.getWindow().getDecorView(), Toolbar.class);
        if (toolbar != null && toolbar.getMenu().findItem(id) != null)
            toolbar.getMenu().performIdentifierAction(id, 0);
        else
            shadowOf(top).clickMenuItem(id);
    }

    /** A finger's tap. */
    public static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View view(String name) {
        View v = root().findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name + " on screen");
        return v;
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return screens.peek().get().getWindow().getDecorView();
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** Runs what the app posted, lets its network threads answer, and follows screen changes. */
    private void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(30);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    screens.peek().pause().stop();
                    screens.push(Robolectric.buildActivity(activityClass(next), next).setup());
                } else {
                    System.out.println("  (opens outside the app: " + next + ")");
                }
            }
            while (screens.size() > 1 && screens.peek().get().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().restart().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void print(String step) {
        Activity top = screens.peek().get();
        System.out.println("== " + step + " -> " + top.getClass().getSimpleName());
        if (ShadowToast.shownToastCount() > toastsShown)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        toastsShown = ShadowToast.shownToastCount();
        List<Notification> posted = notifications().getAllNotifications();
        for (; notificationsShown < posted.size(); notificationsShown++)
            System.out.println("  notification: " + posted.get(notificationsShown).extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + posted.get(notificationsShown).extras.getCharSequence(Notification.EXTRA_TEXT));
        if (widget != 0) {
            System.out.println("  widget:");
            texts(widgets().getViewFor(widget), "    ", true);
        }
        texts(top.getWindow().getDecorView(), "  ", false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ", false);
        }
    }

    private void texts(View v, String indent, boolean row) {
        if (row ? v.getVisibility() != View.VISIBLE : !v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText().toString().replace("\n", " / "));
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                texts(list.getAdapter().getView(i, null, list), indent + "[" + i + "] ", true);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), indent, row);
        }
    }

    private void screenshot() throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to target/screen.png");
    }
}
