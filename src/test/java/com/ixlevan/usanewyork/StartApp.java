/*
 * Launches the app's launcher activity under Robolectric, with native graphics and a fixed phone
 * configuration. It lets time pass through Host, then prints every shown text and saves the window
 * as a PNG. The launcher is looked up through the package manager with a MAIN/LAUNCHER query, so
 * the run follows whatever the manifest declares rather than a named class.
 */
package com.ixlevan.usanewyork;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command, not among the default tests:
 * {@code mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false}. It serves the
 * stand-in stations, launches the manifest's launcher activity, lets it play, prints the texts on
 * the screen and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Binding.class, Host.ManagedDialogs.class}, qualifiers = "w411dp-h731dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Host host = new Host();
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        // Takes the first activity in this package that answers MAIN with the LAUNCHER category.
        // If none answers, get(0) throws and the run fails here.
        ActivityInfo launcher = application.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo;
        // The explicit class name makes the intent the activity receives match the one it is
        // launched with.
        launch.setClassName(launcher.packageName, launcher.name);
        // setup() takes the activity through create, start and resume, and makes it visible,
        // before time is passed.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.name).asSubclass(Activity.class), launch)
                .setup().get();
        host.pass(5000);

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen of " + launcher.name + ":");
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size. With w411dp-h731dp at xhdpi, which is 2
        // pixels per dp, that is 822 by 1462 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the file lands in target under the
        // directory the tests run from.
        File png = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    // Walks the tree depth-first in child order. isShown() is false when the view or any ancestor
    // is not visible, so a hidden subtree is skipped whole. Any TextView subclass with non-empty
    // text is printed, buttons included.
    private static void printTexts(View view)
    {
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
