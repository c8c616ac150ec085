/*
 * Starts the local server and launches the home screen through LauncherHost, as a run-by-hand
 * example rather than a check. It delivers the services the launch started, then walks the decor
 * view tree and prints each visible view with its id, text and bounds. Finally it draws the decor
 * into a bitmap and writes it to target/launcher.png. The qualifiers fix the screen size and
 * density so layout gives the decor a real size. NATIVE graphics mode makes drawing produce actual
 * pixels.
 */
package com.tellerix.launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.localserver.LocalServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (not part of the test run): starts the local server, launches the home screen
 * as HOME does, plays the host, prints the view tree and saves a screenshot to target/launcher.png.
 * Run: mvn -B test -Dtest=LauncherStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {com.tellerix.host.ShadowSyncStatusContentResolver.class, com.tellerix.android.commons.ShadowPreLollipopContextImpl.class})
public class LauncherStart {

    @Test
    public void start() throws Exception {
        LocalServer server = LocalServer.start();
        // Printed so the address the server listens on can be seen while running by hand.
        System.out.println("Local server: " + server.url());
        Launcher launcher = LauncherHost.launch().get();
        // The started syncs run before the snapshot, so the feeds show what the server returned.
        LauncherHost.runStartedServices();

        View decor = launcher.getWindow().getDecorView();
        print(decor, "");
        // The bitmap matches the laid-out decor; the screen set by the qualifiers is 360x640 dp at
        // xhdpi, 2 px per dp, so 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            // PNG is lossless, so the quality argument of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // NO_ID is -1; the check keeps only positive ids, which are the ones looked up by name.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? " #" + idName(view) : "";
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + " [" + view.getLeft() + "," + view.getTop()
                + " " + view.getWidth() + "x" + view.getHeight() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            // An id with no resource entry makes the lookup throw Resources.NotFoundException, a
            // RuntimeException, so the number is printed instead.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
