/*
 * Starts one activity under Robolectric with native graphics and reports what its screen shows.
 * Preferences come first, from a key=value file named by the "prefs" system property. An intent is
 * then built for the class in "activity", with the action in "action" and extras from "extras".
 * The activity is started with setup(), its view tree is printed through print, and its decor view
 * is drawn into a bitmap. A dialog that is showing is printed as well and drawn centred on top,
 * and the bitmap is saved as a PNG.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start, not a test: does Android's part for one activity of the manifest and prints what the
 * screen then shows, saving a picture of it. See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Preferences that the app reads as numbers; true and false are booleans, the rest text. */
    private static final List<String> INT_KEYS = Arrays.asList("reg_state", "select_limit", "tarif_pin_code");

    @Test
    public void start() throws Exception {
        // Both this editor and the activity use the Robolectric application, so the activity reads
        // the values written here.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        String prefs = System.getProperty("prefs", "");
        // With no "prefs" property the loop runs zero times.
        for (String line : prefs.isEmpty() ? List.<String>of() : Files.readAllLines(Paths.get(prefs))) {
            // A limit of 2 keeps later equals signs in the value, so "a=b=c" gives key "a" and
            // value "b=c". A line with no "=" is skipped.
            String[] pair = line.split("=", 2);
            if (pair.length < 2) continue;
            // For these keys a non-numeric value makes parseInt throw and ends the run. The value
            // is trimmed but the key is not.
            if (INT_KEYS.contains(pair[0])) editor.putInt(pair[0], Integer.parseInt(pair[1].trim()));
            else if (pair[1].matches("true|false")) editor.putBoolean(pair[0], Boolean.parseBoolean(pair[1]));
            else editor.putString(pair[0], pair[1]);
        }
        // commit() writes synchronously, so the values are stored before the activity is built
        // below.
        editor.commit();

        // An unset or unknown "activity" throws here, and so does a class that is not an Activity.
        Class<? extends Activity> type = Class.forName(System.getProperty("activity")).asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setAction(System.getProperty("action"));
        // Entries are split on commas, so a value cannot hold one. For example, "mode=true,name=x"
        // gives a boolean extra "mode" and a string extra "name". An unset property gives one
        // empty entry, which is skipped.
        for (String extra : System.getProperty("extras", "").split(",")) {
            String[] pair = extra.split("=", 2);
            if (pair.length < 2) continue;
            if (pair[1].matches("true|false")) intent.putExtra(pair[0], Boolean.parseBoolean(pair[1]));
            else intent.putExtra(pair[0], pair[1]);
        }

        // setup() takes the activity through create, start and resume and makes it visible, so the
        // decor view is laid out and has the size the bitmap needs.
        View screen = Robolectric.buildActivity(type, intent).setup().get().getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);

        // Only the most recently created dialog is considered, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            System.out.println("dialog:");
            print(window);
            // Shifts the canvas by half the size difference so the dialog lands centred. For
            // example, a screen 320 wide and a dialog 280 wide give 20.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }

        // The default path is relative to the working directory.
        String png = System.getProperty("png", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + png);
    }

    /** Prints the titles, tabs (the current one in brackets), texts and buttons on the screen. */
    private static void print(View view) {
        // A view that is hidden or lies off screen is skipped along with its whole subtree.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // A Toolbar's children are not visited, so its title is printed once.
        if (view instanceof Toolbar) {
            System.out.println("title: " + ((Toolbar) view).getTitle());
            return;
        }
        // Unlike a Toolbar, this layout's children are still visited after its title is printed.
        if (view instanceof CollapsingToolbarLayout) System.out.println("title: " + ((CollapsingToolbarLayout) view).getTitle());
        if (view instanceof TabLayout) {
            TabLayout tabs = (TabLayout) view;
            // All tabs go on one line with the selected one in brackets, as in "tabs: One [Two]
            // Three". The tab views themselves are not visited.
            StringBuilder titles = new StringBuilder("tabs:");
            for (int i = 0; i < tabs.getTabCount(); i++) {
                CharSequence title = tabs.getTabAt(i).getText();
                titles.append(' ').append(i == tabs.getSelectedTabPosition() ? "[" + title + "]" : title);
            }
            System.out.println(titles);
            return;
        }
        // Check boxes and similar views print their state even when their text is empty.
        if (view instanceof Checkable && view instanceof TextView) {
            System.out.println((((Checkable) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof Button ? "button: " : "") + ((TextView) view).getText());
        }
        // Children are visited depth-first in child order, so the output follows the layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
