/*
 * Drives the app from its launch intent under Robolectric. The host binds the player services
 * before any activity is built. The launcher is then built from the package's launch intent, and
 * each of its tiles is clicked in turn; whatever activity that click started is built from the
 * started intent and the host is run. After each screen, show lays the decor view out at a fixed
 * size, prints the visible texts in tree order and writes a PNG of the drawn view.
 */
package com.renriria.rilexingmusicofflinee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host: the launcher from its MAIN/LAUNCHER intent, then each player from its tile,
 * printing what each screen shows and saving a screenshot of it to target/screens/.
 * Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // the host's part: the services the players bind
        ServiceHost host = new ServiceHost();
        host.bindPlayerServices();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class, launch).setup().get();
        show("launcher", dashboard);
        // then each player, opened from its tile
        RecyclerView tiles = (RecyclerView) dashboard.findViewById(R.id.recycler);
        // The loop counts adapter items but clicks getChildAt(i), which only sees child views that
        // have been laid out, so every tile has to fit on the 640dp-high screen for each index to
        // find a view.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            tiles.getChildAt(i).performClick();
            // getNextStartedActivity hands back the intent the tile's click started, and the class
            // named by its component decides which activity is built.
            Intent intent = shadowOf(dashboard).getNextStartedActivity();
            Activity player = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            host.run();
            show("player" + (i + 1), player);
        }
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's factor of 2, so the layout
        // matches the bitmap drawn below.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        // The file is named after the screen, for example launcher.png or player1.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, and non-empty texts
     * are printed depth-first, parents before children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
