/*
 * Robolectric tests with native graphics that drive the home screen as a user would: picking a
 * frame and a photo, saving, then checking the written JPEG's name, pixels and media-store entry.
 * Other tests seed the gallery folder with one blue picture five minutes old, then check its age
 * label, every menu action and the slide screen. Host.prepare runs before each test to reset the
 * app's singletons, and Host.openHome starts the app from its launcher into MainActivity.
 */
package com.galverix.faceflag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galverix.faceflag.activities.MainActivity;
import com.galverix.faceflag.activities.SlideActivity;
import com.galverix.faceflag.services.InitService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The home screen, its saved pictures and the slide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {
    /**
     * The seeded picture, kept so later checks can compare paths and see whether Delete removed
     * it.
     */
    private File older;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
    }

    private MainActivity openHomeWithOnePicture() throws Exception {
        // The folder the gallery lists; a picture put here before the home screen opens becomes
        // row 0.
        File gallery = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Dream Faceflag");
        gallery.mkdirs();
        // Named like a saved picture, 5 × 60 × 1000 = 300000 ms in the past, so its row reads "5
        // minutes ago".
        older = new File(gallery, (System.currentTimeMillis() - 5 * 60 * 1000) + ".jpg");
        writeImage(older, Color.BLUE);
        // Opened only after the file exists, since onCreate builds the gallery from the folder.
        return Host.openHome();
    }

    private static void writeImage(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static View item(Activity activity, int list, int position) {
        RecyclerView recycler = activity.findViewById(list);
        // Idling lets the RecyclerView lay out and bind rows; findViewHolderForAdapterPosition
        // returns null for a row that isn't bound.
        shadowOf(Looper.getMainLooper()).idle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void homeFramesAPickedPhotoAndSavesIt() throws Exception {
        MainActivity home = Host.openHome();
        LinearLayout frames = home.findViewById(R.id.layoutFrames);
        // One thumbnail per flag frame; the one at index 3 must put frame3 in the overlay.
        assertEquals(19, frames.getChildCount());
        frames.getChildAt(3).performClick();
        ImageView frame = home.findViewById(R.id.imageViewFrame);
        // Drawables from the same resource share a constant state, while the instances differ.
        assertEquals(home.getDrawable(R.drawable.frame3).getConstantState(), frame.getDrawable().getConstantState());

        home.findViewById(R.id.buttonPhoto).performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(home.getCacheDir(), "photo.jpg");
        writeImage(photo, Color.YELLOW);
        // Feeds the picker's result back into onActivityResult as if the user chose the yellow
        // file.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertNotNull(((ImageView) home.findViewById(R.id.imageViewPhoto)).getDrawable());

        // The saved name must be a millisecond count taken between these two clock readings.
        long before = System.currentTimeMillis();
        home.findViewById(R.id.buttonSave).performClick();
        File[] saved = InitService.getInstance(home).getPath().listFiles();
        assertEquals(1, saved.length);
        long named = Long.parseLong(saved[0].getName().replace(".jpg", ""));
        assertTrue(named >= before && named <= System.currentTimeMillis());
        assertEquals("Image Save to Gallery", ShadowToast.getTextOfLatestToast());
        // The media-store entry must carry the absolute path of the file just written.
        assertEquals(saved[0].getAbsolutePath(), Host.MEDIA.get(0).getAsString(MediaStore.Images.Media.DATA));
        // The photo shows inside the frame's border, in the saved picture.
        Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
        // Sampled at the horizontal middle, a third of the way down: the yellow photo reads high
        // red and green with low blue, and a frame border there would fail.
        int middle = picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 3);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) > 200 && Color.blue(middle) < 60);
        // Saving rebuilt the gallery, which now lists the one new file.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recyclerViewGallery)).getAdapter().getItemCount());
    }

    @Test
    public void savedPicturesShowTheirAgeAndTheirMenuWorks() throws Exception {
        MainActivity home = openHomeWithOnePicture();
        View row = item(home, R.id.recyclerViewGallery, 0);
        assertEquals("5 minutes ago", ((TextView) row.findViewById(R.id.pub_date)).getText().toString());

        row.findViewById(R.id.thumbnail).performClick();
        // The thumbnail opens the slide with the picture's path as the extra.
        assertEquals(older.getPath(), shadowOf(home).getNextStartedActivity().getStringExtra("thumbnail"));

        menu(row, "Share");
        // The share chooser is started through the application and wraps the share intent in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(home.getApplication()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + older.getPath()), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(home.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        menu(row, "View in slide");
        assertEquals(SlideActivity.class.getName(), shadowOf(home.getApplication()).getNextStartedActivity().getComponent().getClassName());

        menu(row, "Set as wallpaper");
        assertEquals("Wallpaper Successfully Updated", ShadowToast.getTextOfLatestToast());

        menu(row, "Delete");
        // Cancel keeps the file; only the positive answer deletes it and empties the gallery.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(older.exists());
        menu(row, "Delete");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(older.exists());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.recyclerViewGallery)).getAdapter().getItemCount());
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets the work posted by the button run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the row's overflow menu and taps the item with the given title. */
    private static void menu(View row, String title) throws Exception {
        // The popup menu opens in its own window, outside the activity's view tree.
        row.findViewById(R.id.overflow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        List<View> roots = (List<View>) field(Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null), "mViews");
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                // Child i stands for adapter position i only while the list shows from its first
                // item, as a fresh popup does.
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared by the owner's own class, not inherited ones.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth first: returns the first match in child order, or null when the tree has none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void slideShowsThePictureOfItsExtra() throws Exception {
        MainActivity home = openHomeWithOnePicture();
        item(home, R.id.recyclerViewGallery, 0).findViewById(R.id.thumbnail).performClick();
        SlideActivity slide = Host.follow(home, SlideActivity.class);
        Bitmap shown = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        ((ImageView) slide.findViewById(R.id.imageViewSlide)).getDrawable().draw(new android.graphics.Canvas(shown));
        // The blue fill of the seeded picture must come through at (30, 20) of the drawn image.
        assertTrue(Color.blue(shown.getPixel(30, 20)) > 200);
    }
}
