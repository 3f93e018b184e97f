/*
 * Opens the app's start screen under Robolectric and saves what it shows. It builds an intent from
 * system properties, starts the activity with the main looper paused, and can type into one view
 * and tap another, draining the looper after each step. It then draws the window's decor view into
 * a bitmap saved as a PNG. It also writes the activity's class name and the text of each visible
 * TextView to a text file. With no properties set, it opens the package's first launcher activity.
 */
package com.lanvino.voip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.List;

/**
 * The app's start under Robolectric (not a test): the manifest's Application, then the launcher activity, to its
 * first screen. Saves target/start/screen.png and target/start/texts.txt. Run it with
 * {@code mvn -o test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false}, plus optionally:
 * -Dstart.activity=class (another activity), -Dstart.action=..., -Dstart.extras=key=value,key2=value2,
 * -Dstart.type=viewIdName=text (types into that view), -Dstart.tap=viewIdName (taps that view).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // An empty value falls back to resolving the launcher activity below.
        String activity = System.getProperty("start.activity", "");
        if (activity.isEmpty()) {
            // Restricting the query to the app's package and the launcher category leaves only
            // this app's launchers; get(0) takes the first, and an empty result throws
            // IndexOutOfBoundsException.
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            activity = launchers.get(0).activityInfo.name;
        }
        // The intent keeps ACTION_MAIN, and the launcher category if one was added, unless
        // start.action replaces the action.
        intent.setClassName(RuntimeEnvironment.getApplication(), activity);
        String action = System.getProperty("start.action", "");
        if (!action.isEmpty()) {
            intent.setAction(action);
        }
        // An empty property splits into one empty string, which has no '=' and is skipped, so no
        // extras are added.
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (extra.contains("=")) {
                // Only the first '=' separates key from value: "a=b=c" gives key "a" and value
                // "b=c", and every value is a string.
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(activity);
        // setup() takes the activity through create, start, post-create, resume and visible; tasks
        // queued on the paused looper still wait for settle().
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        Activity shown = controller.get();

        String typeInto = System.getProperty("start.type", "");
        if (typeInto.contains("=")) {
            // The part before the first '=' is a view id name; the view must be an EditText, or
            // the cast throws.
            EditText edit = (EditText) find(shown, typeInto.substring(0, typeInto.indexOf('=')));
            edit.setText(typeInto.substring(typeInto.indexOf('=') + 1));
            settle();
        }
        String tap = System.getProperty("start.tap", "");
        if (!tap.isEmpty()) {
            // A tap on an unknown id fails with find's IllegalArgumentException instead of being
            // ignored.
            find(shown, tap).performClick();
            settle();
        }

        // The path is relative to the working directory; mkdirs leaves an existing directory in
        // place.
        File dir = new File("target/start");
        dir.mkdirs();
        View root = shown.getWindow().getDecorView();
        // A view that was never laid out has size 0, and createBitmap rejects a zero width or
        // height, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing relies on the native graphics mode this class requests; PNG is lossless, so the
        // quality of 100 below has no effect.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Written as UTF-8, with the activity line first and then one line per non-empty text.
        try (PrintWriter texts = new PrintWriter(new File(dir, "texts.txt"), "UTF-8")) {
            texts.println("activity: " + shown.getClass().getName());
            collectTexts(root, texts);
        }
        System.out.println("AppStart: " + shown.getClass().getName() + " shown; see target/start/");
    }

    /**
     * Runs five rounds that each drain the main looper and then the UI thread's tasks, delayed
     * ones included, so tasks posted by other tasks also run; work that is still being posted
     * after five rounds stays pending.
     */
    private static void settle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        }
    }

    private static View find(Activity activity, String idName) {
        // getIdentifier returns 0 for an unknown name, and that case skips findViewById, so an
        // unknown name and a view missing from the layout both end in the same exception.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view with id " + idName + " on " + activity.getClass().getName());
        }
        return view;
    }

    private static void collectTexts(View view, PrintWriter out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A view's own text is printed before its children's, so the output follows a depth-first,
        // pre-order walk; subclasses of TextView, such as EditText and Button, are included.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
