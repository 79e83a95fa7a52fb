/*
 * Each test opens one screen with its own Harness and checks the toolbar title, the number of list
 * rows and the empty track title. It then draws the whole window into an ARGB_8888 bitmap and
 * stores it as a PNG named after the screen class. NATIVE graphics mode lets the drawing produce
 * real pixels.
 */
package com.mivorio.dev735643.app841983;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Opens each screen as the launcher does and writes a picture of it to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

  private void open(Class<? extends Activity> screen, int title, int tracks) throws Exception {
    Harness harness = new Harness();
    Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
    harness.settle();
    Toolbar toolbar = activity.findViewById(R.id.toolbar);
    assertEquals(activity.getString(title), toolbar.getTitle().toString());
    RecyclerView list = activity.findViewById(R.id.recycler);
    assertEquals(tracks, list.getAdapter().getItemCount());
    assertEquals(activity.getString(R.string.no_track),
        ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
    View root = activity.getWindow().getDecorView();
    // Sized from the decor view, which has its laid-out dimensions once the activity is set up and
    // visible.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File dir = new File("target/screens");
    // Creates the directory on first use; the assertion fails if it can be neither found nor made.
    assertTrue(dir.isDirectory() || dir.mkdirs());
    try (FileOutputStream out = new FileOutputStream(new File(dir, screen.getSimpleName() + ".png"))) {
      // PNG is lossless, so the quality of 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void opensAudio373622() throws Exception {
    // Audio373622 lists three tracks, Audio374184 four and Audio374188 three.
    open(Audio373622.class, R.string.Audio373622_activity_title, 3);
  }

  @Test
  public void opensAudio374184() throws Exception {
    open(Audio374184.class, R.string.Audio374184_activity_title, 4);
  }

  @Test
  public void opensAudio374188() throws Exception {
    open(Audio374188.class, R.string.Audio374188_activity_title, 3);
  }
}
