/*
 * Starts the launcher screen and checks that its list holds one row per class in the
 * activity_000_classes array, each row titled by AppUtils.getActivityName for the same index. The
 * first test also draws the whole window into a bitmap, which needs the native graphics mode
 * requested on the class. The second test taps the first row, follows the Intent it records, and
 * hands the audio service's binder over before that screen is built.
 */
package net.calsazo.idreesabkar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The launcher as the app starts it. Run alone, it is the README's start command: it prints the
 * entries the launcher shows and writes its screenshot to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherActivityTest {

    @Test
    public void showsOneEntryPerScreen() throws IOException {
        // setup() takes the activity through create, start, resume and becoming visible, so the
        // recycler has been laid out and its rows exist as children.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] classes = launcher.getResources().getStringArray(R.array.activity_000_classes);
        RecyclerView recycler = (RecyclerView) launcher.findViewById(R.id.recycler);
        assertEquals(classes.length, recycler.getAdapter().getItemCount());
        // Matching the child count to the array length also requires every row to fit on screen,
        // because a recycler only creates views for rows it lays out.
        assertEquals(classes.length, recycler.getChildCount());
        System.out.println("Launcher entries:");
        for (int i = 0; i < recycler.getChildCount(); i++) {
            String title = ((TextView) recycler.getChildAt(i)).getText().toString();
            // Row i must carry the title AppUtils gives for index i, so the row order follows the
            // array order.
            assertEquals(AppUtils.getActivityName(launcher, i), title);
            System.out.println("  " + title + " -> " + classes[i]);
        }

        View root = launcher.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the whole window is captured and not
        // just the list.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect; the relative path resolves
            // against the working directory, whose target folder must already exist for the stream
            // to open.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void tappingTheAudioEntryOpensAudio314852() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        RecyclerView recycler = (RecyclerView) launcher.findViewById(R.id.recycler);
        assertEquals("Audio", ((TextView) recycler.getChildAt(0)).getText().toString());
        recycler.getChildAt(0).performClick();
        // The click only records the Intent; nothing is launched until the test builds the
        // activity from it.
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Audio314852.class.getName(), opened.getComponent().getClassName());
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered before the screen is built, so any bind the screen makes during
        // setup connects to this service instance.
        shadowOf(launcher.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(launcher, AudioService.class), service.onBind(new Intent()));
        Audio314852 screen = Robolectric.buildActivity(Audio314852.class, opened).setup().get();
        assertEquals("Audio", screen.getSupportActionBar().getTitle().toString());
    }
}
