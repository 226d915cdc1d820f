/*
 * Drives the gallery activities under Robolectric, each opened at the page named by an
 * "index_position" extra, and checks what the user sees and what the activity starts. currentPage
 * finds the shown fragment, and assertPhoto waits for the picture to be drawn and compares its
 * centre colour with the asset. assertSharedChooser follows a share's stream back through the
 * content resolver. Wallpaper steps copy the photo into Pictures and look it up in MediaStoreFake,
 * which answers only for files that exist, so copies made earlier in a test push later ones to the
 * next free name.
 */
package com.mivorio.dev893577.app1071762;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;

/**
 * The galleries' jobs on Gallery226983_Content, then what each other gallery's file does its own
 * way. The device's media store is a small fake (MediaStoreFake), since Robolectric's refuses _data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so pages
     * and the toolbar menu exist when the test begins.
     */
    private static <T extends Activity> ActivityController<T> open(Class<T> type, int index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("index_position", index);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The page in view: the pager marks it user-visible. */
    private static View currentPage(Activity activity) {
        // The first fragment with a true user-visible hint wins; null comes back when none has it
        // yet.
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static ImageView image(Activity gallery) {
        return currentPage(gallery).findViewById(R.id.photo_image);
    }

    /**
     * Empties the queue of started intents, so the next getNextStartedActivity reflects only what
     * the following step starts.
     */
    private static void dropStarted(Activity gallery) {
        while (shadowOf(gallery).getNextStartedActivity() != null) {
            // started before the step under test
        }
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static void assertPhoto(View page, String asset) throws Exception {
        ImageView image = page.findViewById(R.id.photo_image);
        // Waits up to 500 rounds of 10 ms, about 5 s, for a drawable, idling the main looper each
        // round so posted load results are applied.
        for (int i = 0; i < 500 && image.getDrawable() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past Glide's fade-in
        // Drawing the view into a bitmap of its own size compares what is on screen after scaling;
        // a view of zero width or height would make createBitmap throw.
        Bitmap shown = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shown));
        assertColor(BitmapFactory.decodeByteArray(asset(asset), 0, asset(asset).length), shown);
    }

    /**
     * Only the centre pixels are compared, which is enough for the single-colour photos the
     * captions describe.
     */
    private static void assertColor(Bitmap expected, Bitmap actual) {
        int e = expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
        int a = actual.getPixel(actual.getWidth() / 2, actual.getHeight() / 2);
        // Shifts 0, 8 and 16 pick blue, green and red; alpha is not compared. Each channel must
        // differ by less than 8, so an expected green of 200 passes against 195 but fails against
        // 208.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(a), Math.abs(((e >> shift) & 255) - ((a >> shift) & 255)) < 8);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        // The passed stream is closed here even when reading fails.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    private static byte[] asset(String path) throws Exception {
        return read(RuntimeEnvironment.getApplication().getAssets().open(path));
    }

    /** The chooser's SEND intent offers a readable image/* stream from FileProviderWrapper with the asset's bytes. */
    private void assertSharedChooser(Intent chooser, String asset) throws Exception {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The read grant must be set on the SEND intent itself for the receiving app to open the
        // stream URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(app.getPackageName() + ".provider", stream.getAuthority());
        // Reading the stream through the app's own resolver proves that the URI resolves to a copy
        // with the asset's exact bytes.
        assertArrayEquals(asset(asset), read(app.getContentResolver().openInputStream(stream)));
    }

    /**
     * The device's media store as the galleries meet it: a file written into Pictures already has
     * its row (the media scanner sees it), found by its _data path.
     */
    public static class MediaStoreFake extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only an _id column is returned. Rows carry id 42, which the wallpaper test expects
            // at the end of the media URI.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            // The selection must be exactly "_data=? " with its trailing space, and a row comes
            // back only when the path in args[0] exists on disk.
            if ("_data=? ".equals(selection) && new File(args[0]).exists()) {
                cursor.addRow(new Object[] {42});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted and ignored; only query results matter to these tests.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        // Registered under MediaStore.AUTHORITY so the galleries' media store queries reach this
        // fake.
        Robolectric.setupContentProvider(MediaStoreFake.class, MediaStore.AUTHORITY);
        // FileProvider keeps the roots of the first test's data folder in a static cache.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * The destination of wallpaper copies: a fixed subfolder of the public Pictures directory.
     */
    private static File picture(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Pokey Ball 4K/" + name);
    }

    private static final String PHOTOS = "Gallery226983/gallery_1071762_893577_226983/";

    @Test
    public void opensAtIndexPositionShowsPhotoTitleCaptionAndSwipes() throws Exception {
        // Index 1 is the second page, whose title and photo carry the number 2.
        Gallery226983_Content gallery = open(Gallery226983_Content.class, 1).get();
        assertEquals(1, gallery.pager.getCurrentItem());
        View page = currentPage(gallery);
        assertEquals("Landscape 2", text(page, R.id.photo_title));
        assertEquals("A plain green photo.", text(page, R.id.photo_caption));
        assertPhoto(page, PHOTOS + "photo2.jpg");
        MenuItemImpl share = (MenuItemImpl) ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        // requiresActionButton is true for an item set to always show in the toolbar, unlike
        // Gallery226984's share item below.
        assertTrue(share.requiresActionButton());

        gallery.pager.setCurrentItem(2, true);
        // Idling for a second lets the smooth scroll finish, so the pager has marked page 2 as the
        // visible one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        page = currentPage(gallery);
        assertEquals("Landscape 3", text(page, R.id.photo_title));
        assertPhoto(page, PHOTOS + "photo3.jpg");
    }

    @Test
    public void captionsItemHidesAndShowsEveryLivePageAndSurvivesRecreation() {
        ActivityController<Gallery226983_Content> controller = open(Gallery226983_Content.class, 1);
        // The first click hides the captions; the recreation below checks that the hidden state is
        // restored rather than reset.
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertCaptions(controller.get(), View.GONE);

        controller.recreate();
        assertCaptions(controller.get(), View.GONE);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        assertCaptions(controller.get(), View.VISIBLE);
    }

    private static void assertCaptions(Gallery226983_Content gallery, int visibility) {
        // Checks all three pages, including those off screen, through the adapter's fragments
        // list, dereferencing each entry with get().
        for (int i = 0; i < 3; i++) {
            View page = gallery.pagerAdapter.fragments.get(i).get().getView();
            assertEquals(visibility, page.findViewById(R.id.photo_captions).getVisibility());
        }
    }

    @Test
    public void longPressMenuSharesThePhotoThroughFileProviderAndAFailedShareStartsNothing() throws Exception {
        Gallery226983_Content gallery = open(Gallery226983_Content.class, 2).get();
        // The long click must be reported as handled; it opens a dialog titled Photo whose items
        // are the wallpaper item, then Share.
        assertTrue(image(gallery).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo", shadowOf(menu).getTitle().toString());
        assertEquals("Set as wallpaper", menu.getListView().getAdapter().getItem(0).toString());
        assertEquals("Share", menu.getListView().getAdapter().getItem(1).toString());
        // Item 1 is Share, and it must pass the same chooser checks as the toolbar's share item.
        shadowOf(menu).clickOnItem(1);
        assertSharedChooser(shadowOf(gallery).getNextStartedActivity(), PHOTOS + "photo3.jpg");
        assertFailedShareStartsNothing(gallery);
    }

    @Test
    public void setAsWallpaperCopiesToPicturesAndOffersTheMediaUri() throws Exception {
        // Granted before the click, so no permission request comes between the click and the copy.
        shadowOf(app).grantPermissions(WRITE);
        Gallery226983_Content gallery = open(Gallery226983_Content.class, 1).get();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // Index 1 shows photo2, so wallpaper.jpg must hold photo2's exact bytes.
        assertArrayEquals(asset(PHOTOS + "photo2.jpg"), read(new FileInputStream(picture("wallpaper.jpg"))));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attached URI is the media store's external images URI plus the id 42 the fake
        // returns, which it does only because the copy now exists.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "42"), attach.getData());
        // Both the read and the write grant must be set on the ATTACH_DATA intent.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
                attach.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // The long-press menu's wallpaper item takes the same way; the copy gets the next free name.
        image(gallery).performLongClick();
        // Item 0 is the wallpaper item; wallpaper.jpg is already taken, so this copy becomes
        // wallpaper1.jpg.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(picture("wallpaper1.jpg").exists());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void withNoAppForTheChooserTheWallpaperIsSetDirectlyOrThroughTheFallback() throws Exception {
        shadowOf(app).grantPermissions(WRITE);
        // With activity checking on, startActivity fails when nothing resolves the intent, so the
        // chooser cannot start and the gallery falls back.
        shadowOf(app).checkActivities(true);
        Gallery226983_Content gallery = open(Gallery226983_Content.class, 0).get();
        // A wallpaper-changed broadcast before the gallery has set anything must not show a toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());

        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // Nothing is started: the wallpaper is set in place, and the system wallpaper's centre
        // colour must match photo1 from page 0.
        assertNull(shadowOf(gallery).getNextStartedActivity());
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(gallery);
        assertColor(BitmapFactory.decodeByteArray(asset(PHOTOS + "photo1.jpg"), 0, asset(PHOTOS + "photo1.jpg").length),
                BitmapFactory.decodeFileDescriptor(wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_SYSTEM).getFileDescriptor()));
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // After the gallery's own set, the next wallpaper-changed broadcast shows the confirmation
        // toast.
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());

        // Where the system wallpaper picker is there, it is opened instead.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "android";
        picker.activityInfo.name = "WallpaperPicker";
        // Only ACTION_SET_WALLPAPER is made resolvable; the chooser still has no target, so the
        // fallback now finds this picker.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    @Test
    public void withoutThePermissionItIsAskedForAndTheWallpaperFollowsTheGrant() {
        Gallery226983_Content gallery = open(Gallery226983_Content.class, 0).get();
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        ShadowActivity.PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        // Request code 2 is the one that the permission result calls below use.
        assertEquals(2, asked.requestCode);
        assertArrayEquals(new String[] {WRITE}, asked.requestedPermissions);

        // With a rationale due, the click shows an explanation dialog instead of asking straight
        // away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        android.support.v7.app.AlertDialog rationale = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) rationale.findViewById(android.R.id.message)).getText().toString());
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining the rationale asks nothing: the last request is still the first one.
        assertSame(asked, shadowOf(gallery).getLastRequestedPermission());
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the rationale asks again, with the same request code 2.
        assertNotSame(asked, shadowOf(gallery).getLastRequestedPermission());
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        dropStarted(gallery); // the permission requests
        // A denied result makes no copy and starts nothing.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(picture("wallpaper.jpg").exists());
        assertNull(shadowOf(gallery).getNextStartedActivity());
        shadowOf(app).grantPermissions(WRITE);
        // The permission is granted on the app first so the copy can write; a granted result then
        // carries the wallpaper step through to the chooser.
        gallery.onRequestPermissionsResult(2, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(picture("wallpaper.jpg").exists());
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(gallery).getNextStartedActivity().getAction());
    }

    /**
     * What each gallery file writes its own way: its arrays and asset folder, its start index, its
     * share copy (and a failed one) and its wallpaper copy with the next free name.
     */
    private Activity assertOwnGallery(Class<? extends Activity> type, String title, String caption) throws Exception {
        // The folder comes from the class name: Gallery226985_Content becomes Gallery226985, and
        // substring(7) drops "Gallery" to give 226985. The photo is therefore
        // Gallery226985/gallery_1071762_893577_226985/photo3.jpg.
        String folder = type.getSimpleName().replace("_Content", "");
        String photo = folder + "/gallery_1071762_893577_" + folder.substring(7) + "/photo3.jpg";
        shadowOf(app).grantPermissions(WRITE);
        // Index 2 opens the third page, so the title, caption and photo are the third ones.
        Activity gallery = open(type, 2).get();
        View page = currentPage(gallery);
        assertEquals(title, text(page, R.id.photo_title));
        assertEquals(caption, text(page, R.id.photo_caption));
        assertPhoto(page, photo);

        shadowOf(gallery).clickMenuItem(R.id.share);
        assertSharedChooser(shadowOf(gallery).getNextStartedActivity(), photo);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        // Two clicks: the first copy takes wallpaper.jpg and the second takes wallpaper1.jpg,
        // whose bytes are checked.
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertArrayEquals(asset(photo), read(new FileInputStream(picture("wallpaper1.jpg"))));
        // The next started intent is the first wallpaper chooser, and its wrapped intent must be
        // ATTACH_DATA.
        Intent attach = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertFailedShareStartsNothing(gallery);
        return gallery;
    }

    /** Where the share copy fails, the options item starts nothing. */
    private static void assertFailedShareStartsNothing(Activity gallery) throws Exception {
        // The files folder is emptied and replaced by an empty plain file of the same name, so
        // nothing can be written beneath it and the share copy fails.
        File files = gallery.getFilesDir();
        for (File file : files.listFiles()) {
            file.delete();
        }
        files.delete();
        files.createNewFile();
        // Starting from an empty queue means the null below shows the share item started nothing.
        dropStarted(gallery);
        shadowOf(gallery).clickMenuItem(R.id.share);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void gallery226984ShowsSharesAndSetsItsOwnPhotoSharesIfRoom() throws Exception {
        Activity gallery = assertOwnGallery(Gallery226984_Content.class, "City 3", "A plain teal photo.");
        MenuItemImpl share = (MenuItemImpl) ((Toolbar) gallery.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        // requestsActionButton is true while requiresActionButton is false: this gallery's share
        // item shows in the toolbar only if there is room.
        assertTrue(share.requestsActionButton());
        assertFalse(share.requiresActionButton());
    }

    @Test
    public void gallery226985ShowsSharesAndSetsItsOwnPhoto() throws Exception {
        assertOwnGallery(Gallery226985_Content.class, "Animal 3", "A plain pink photo.");
    }

    @Test
    public void gallery226986ShowsSharesAndSetsItsOwnPhoto() throws Exception {
        assertOwnGallery(Gallery226986_Content.class, "Flower 3", "A plain deep orange photo.");
    }

    @Test
    public void gallery226987ShowsSharesAndSetsItsOwnPhoto() throws Exception {
        assertOwnGallery(Gallery226987_Content.class, "Ocean 3", "A plain slate grey photo.");
    }

    @Test
    public void gallery226988ShowsSharesAndSetsItsOwnPhoto() throws Exception {
        assertOwnGallery(Gallery226988_Content.class, "Mountain 3", "A plain amber photo.");
    }
}
