/*
 * Shows the gallery's bundled asset photos in a ViewPager, with one PhotoViewerFragment for each
 * entry of the photo file array, and lets the user toggle captions, share the current photo or set
 * it as wallpaper from the options or context menu. Caption state lives in captionsOn and survives
 * recreation through the "CaptionState" bundle key. It is pushed to the fragments the adapter
 * tracks by position. Sharing copies the asset into internal storage and sends a file provider
 * URI. Setting wallpaper first asks for external storage write permission, then either copies the
 * asset to a public Pictures folder and opens an "attach data" chooser, or streams the asset
 * straight to WallpaperManager. A wallpaper-changed receiver lives from onCreate to onDestroy and
 * shows a success toast only while wallpaperPending is set.
 */
package com.mivorio.dev893577.app1071762;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/*
 *	Displays the photos of this gallery in a swipeable pager, with options to
 *	toggle captions, share a photo or set it as wallpaper.
 */
public class Gallery226985_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {

    /**
     * Created in onCreate; toggleCaptions also reads its weak fragment map directly.
     */
    PhotoPagerAdapter adapter;
    PhotoViewPager pager;
    int lastPosition = -1;

    /**
     * When true, onCreate jumps to the page named by the "index_position" intent extra.
     */
    private boolean restorePosition = true;
    /**
     * Decided once, when the activity is constructed; it gates the wallpaper menu items and both
     * wallpaper paths.
     */
    private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    /**
     * Set just before a direct WallpaperManager stream set, and cleared on failure or once
     * WallpaperReceiver shows its toast. Wallpaper changes made elsewhere therefore produce no
     * toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Field initializers run in declaration order, so this copies captionsDefault after it has
     * been set.
     */
    private boolean captionsOn = captionsDefault;

    private ContentHelper contentHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery226985_activity_title);

        // A saved bundle wins over captionsDefault; a bundle without the key falls back to true.
        captionsOn = savedInstanceState != null ? savedInstanceState.getBoolean("CaptionState", true) : captionsDefault;

        contentHelper = ContentHelper.getInstance(this);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(wallpaperReceiver, filter);

        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);

        float dpMargin = 16.0f;
        // Converts the 16dp gap between pages into pixels for the screen density; at density 2.0
        // this gives 32 px, with the cast truncating any fraction.
        int pixelsMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpMargin, getResources().getDisplayMetrics());
        pager.setPageMargin(pixelsMargin);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        if (restorePosition) {
            Bundle extras = getIntent().getExtras();
            // -1 means no intent extras or no index; the jump is then skipped and the pager opens
            // on page 0.
            int index = extras != null ? extras.getInt("index_position", -1) : -1;
            if (index != -1) {
                // Passing false jumps without the swipe animation.
                pager.setCurrentItem(index, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * The bounds check keeps instantiateItem from being asked for a page that does not exist.
     * instantiateItem returns the page's existing fragment or builds one through getItem, and also
     * records it in the adapter's weak map.
     */
    private void updatePhotoCaptions(int position, boolean showCaptions, boolean useAnimation) {
        if (position >= 0 && position < adapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) adapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(showCaptions, useAnimation);
            }
        }
    }

    /**
     * Copies the asset in 8 KB chunks. Any IOException is logged and rethrown to the caller, and
     * the finally block closes whichever streams were opened.
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file) throws IOException {
        InputStream in = null;
        OutputStream out = null;

        try {
            byte[] buffer = new byte[8192];
            int count;
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(file));
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Finds the MediaStore image row whose DATA column equals the file's absolute path and returns
     * its content URI with the row ID appended. If there is no row but the file exists, it inserts
     * a new row with that path. Otherwise it returns null.
     */
    private static Uri insertImageUri(Context context, File saveFile) {
        Uri uri = null;

        //Check to see if the image is already in the Gallery
        String saveFilePath = saveFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[]{saveFilePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
            int fileId = cursor.getInt(idIndex);
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(fileId));
        } else if (saveFile.exists()) {
            //The image is not yet in the gallery, so add it by first creating a ContentValues to put in ContentResolver
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, saveFilePath);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // The cursor is closed whichever branch ran above.
        if (cursor != null) {
            cursor.close();
        }

        return uri;
    }

    private Uri copyPhotoToGallery(int photoIndex, boolean forWallpaperTarget) {
        String photoPath = photoPath(photoIndex);
        Uri uri;
        File saveFile = null;

        if (photoPath == "") {
            return null;
        }
        uri = Uri.parse(photoPath);
        if (uri == null) {
            return null;
        }

        // Parsed from a relative asset path, so the last segment is the photo's file name with its
        // extension.
        String name = uri.getLastPathSegment();
        String extension = name.substring(name.lastIndexOf("."));
        if (forWallpaperTarget) {
            if (name == null || "".equals(name)) {
                name = "wallpaper";
                extension = ".jpg";
            } else {
                extension = name.substring(name.lastIndexOf("."));
                name = "wallpaper";
            }
        } else {
            if (name == null || "".equals(name)) {
                name = "image";
                extension = ".jpg";
            }
        }

        File dir;
        // FROYO and later use the public Pictures directory API; older releases build the same
        // location by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Pokey Ball 4K");
        } else {
            dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Pokey Ball 4K");
        }

        if (!dir.exists()) {
            // Creates the folder and any missing parent folders before the file is written into
            // it.
            dir.mkdirs();
        }

        String filePath = dir.getAbsolutePath();
        if (filePath != null) {
            filePath = uniqueFilePath(filePath, name, extension);
        }
        if (filePath != null) {
            uri = Uri.parse(filePath);
            if (uri != null) {
                saveFile = new File(uri.getPath());
            }
        } else {
            uri = null;
        }
        if (saveFile != null) {
            try {
                AssetFileDescriptor assetFileDescriptor = getResources().getAssets().openFd(photoPath);
                copyAssetToFile(assetFileDescriptor, saveFile);
                //Make sure Gallery Application realizes the image is now available
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                sendBroadcast(intent);
            } catch (IOException e) {
                // Copy errors are only logged, so the computed URI is still returned to the
                // caller.
                e.printStackTrace();
            }
        }

        return uri;
    }

    private static String uniqueFilePath(String dirPath, String filename, String extension) {
        String name = filename + extension;
        File f = new File(dirPath, name);
        for (int i = 1; f.exists(); i++) {
            name = filename + i + extension;
            f = new File(dirPath, name);
        }
        return "file://" + dirPath + File.separator + name;
    }

    private void showPermissionRationale(String message, DialogInterface.OnClickListener action) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument.
        AlertDialog dialog = alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .create();
        dialog.show();
    }

    /**
     * Returns null when sharing is off, when the page has no asset, or when the copy or URI step
     * throws. Otherwise the asset is copied into the app's files directory, named with the current
     * time in milliseconds plus the asset's extension, so each share gets a new file.
     */
    private Intent createShareIntent(int photoIndex) {
        Uri uri = null;

        if (!shareEnabled) {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");


        String filePath = photoPath(photoIndex);
        String fileExt;
        if (filePath != "") {
            fileExt = filePath.substring(filePath.lastIndexOf("."));
        } else {
            return null;
        }

        // Copy the asset to a temporary file in internal storage
        String fileName = System.currentTimeMillis() + fileExt;
        File file = new File(getFilesDir(), fileName);
        // try-with-resources closes both streams even when reading or writing fails.
        try (InputStream is = getAssets().open(filePath); FileOutputStream fos = new FileOutputStream(file)) {
            int size = 1024;
            byte b[] = new byte[size];

            int read;
            while ((read = is.read(b, 0, size)) > 0) {
                fos.write(b, 0, read);
            }

            // The provider authority is the package name followed by ".provider".
            uri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);

        } catch (Exception e) {
            // ignore
            return null;
        }

        // Let the receiving app read the shared file
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        return shareIntent;
    }

    /**
     * Wraps the share intent in a chooser titled with the share_using string. A null result tells
     * callers to start nothing.
     */
    private Intent createShareChooser(int photoIndex) {
        if (shareEnabled) {
            Intent shareIntent = createShareIntent(photoIndex);
            if (shareIntent != null) {
                return Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return null;
    }

    /**
     * Returns an empty string when the position is out of range or the array entry is empty;
     * otherwise it returns the file name under this gallery's asset folder.
     */
    private String photoPath(int position) {
        String path = "";
        Resources resources = getResources();
        String[] filenames = resources.getStringArray(R.array.Gallery226985_photo_files);
        if (position >= 0 && position < filenames.length && filenames[position].length() > 0) {
            path = "Gallery226985/gallery_" + "1071762_" + "893577_" + "226985" + "/" + filenames[position];
        }
        return path;
    }

    /**
     * The direct path below runs only before GINGERBREAD, and only when WallpaperSupport reports
     * no chooser support. It sets wallpaperPending before setStream, so the wallpaper-changed
     * broadcast that follows shows the success toast.
     */
    private void setWallpaper(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        // On GINGERBREAD and later, or when WallpaperSupport.isChooserSupported() is true, the wallpaper
        // is offered through a chooser. Only older releases set it directly from the asset stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
            setWallpaperWithChooser(position);
            return;
        }
        String assetPath = photoPath(position);
        if (assetPath != "") {
            try {
                wallpaperPending = true;
                InputStream inputStream = getResources().getAssets().open(assetPath);
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                wallpaperManager.setStream(inputStream);
                inputStream.close();
                getActivityTitleForAnalytics();
            } catch (IOException e) {
                // On failure the flag is cleared so a later, unrelated wallpaper change shows no
                // toast, and the user gets a failure toast instead.
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Stores request code 2 in a field so the rationale's click listener and
     * onRequestPermissionsResult agree on it. If permission is already granted, it goes straight
     * to setWallpaper for the current page. Otherwise it shows the rationale dialog when the
     * system asks for one, or requests the permission at once; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void setWallpaperWithPermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String alertText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery226985_Content.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                        }
                    }
                };
                showPermissionRationale(alertText, clickListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            setWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * Copies the photo into the public Pictures folder, gets its MediaStore content URI, and
     * offers it through an ACTION_ATTACH_DATA chooser with read and write grants, so the user can
     * pick a wallpaper setter.
     */
    private void setWallpaperWithChooser(int position) {
        if (!wallpaperEnabled) {
            return;
        }
        String assetPath = photoPath(position);
        if (assetPath == "") {
            return;
        }
        //First, we need to copy the photo to the Gallery
        Uri assetPhotoUri = copyPhotoToGallery(position, wallpaperEnabled);
        File file = new File(assetPhotoUri.getPath());
        // The file's absolute path is what insertImageUri matches against the DATA column.
        Uri uri = insertImageUri(this, file);

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("mimeType", "image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK lets the chooser start as its own task.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            getActivityTitleForAnalytics();

            try {
                this.startActivity(chooserIntent);
            } catch (ActivityNotFoundException e) {
                if (WallpaperSupport.hasFallback()) {
                    WallpaperSupport.launchFallback(this);
                } else {
                    // No chooser could be started, so set the wallpaper directly
                    try {
                        if (assetPath != "") {
                            try {
                                wallpaperPending = true;
                                InputStream inputStream = getResources().getAssets().open(assetPath);
                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                wallpaperManager.setStream(inputStream);
                                inputStream.close();
                                getActivityTitleForAnalytics();
                            } catch (IOException e2) {
                                wallpaperPending = false;
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    } catch (NullPointerException e2) {
                    }
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Reads the same key that onSaveInstanceState writes; true is the default when the key is
        // absent.
        if (savedInstanceState != null) {
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Saves the current caption toggle so onCreate and onRestoreInstanceState can restore
            // it after recreation.
            outState.putBoolean("CaptionState", captionsOn);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe, both the page at position and the next one are partly on screen, so both
        // get the current caption state without animation.
        updatePhotoCaptions(position, captionsOn, false);
        updatePhotoCaptions(position + 1, captionsOn, false);
    }

    @Override
    public final void onPageSelected(int position) {
        pager.quickReturnView = null;
        // Reapplies the caption state to the newly selected page, in case the fragment was created
        // before the last toggle.
        updatePhotoCaptions(position, captionsOn, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery226985_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps the two unpinned detail styles for their pinned versions and returns any other style
     * unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
            detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
        }
        return detailOverridesResId;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Repeats the content ad load from onCreate when the base class triggers a delayed load.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * Serves one PhotoViewerFragment per entry in the photo file array. The title and caption
     * arrays are read at the same position, so they need at least as many entries. The weak map
     * lets toggleCaptions reach live fragments by position without keeping them from being
     * collected.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The count is read from resources on every call, so it follows the file array's
            // length.
            Resources resources = getResources();
            String[] filenames = resources.getStringArray(R.array.Gallery226985_photo_files);
            return filenames.length;
        }

        @Override
        public Fragment getItem(int position) {
            Resources resources = getResources();
            if (resources != null) {
                String[] filenames = resources.getStringArray(R.array.Gallery226985_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery226985_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery226985_photo_captions);
                if (filenames != null && titles != null && captions != null) {
                    // captionsOn is passed in so a newly created page starts with the current
                    // caption state.
                    return PhotoViewerFragment.newInstance("Gallery226985/gallery_" + "1071762_" + "893577_" + "226985" + "/" + filenames[position], titles[position], captions[position], captionsOn, contentHelper);
                }
            }
            // Null is returned when resources or any of the three arrays are unavailable.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the page's existing fragment or creates one through getItem.
            // Any older weak reference for the position is cleared before it is replaced.
            Object item = super.instantiateItem(container, position);
            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;
                WeakReference<Fragment> oldFragmentRef = fragments.get(position);
                if (oldFragmentRef != null) {
                    oldFragmentRef.clear();
                }
                fragments.put(position, new WeakReference<Fragment>(fragment));
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing empties the reference but leaves the map entry, so toggleCaptions gets null
            // from it and skips that position.
            WeakReference<Fragment> oldFragmentRef = fragments.get(position);
            if (oldFragmentRef != null) {
                oldFragmentRef.clear();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        // Handled items return true to consume the event; any other item falls through to the
        // superclass.
        switch (mi.getItemId()) {
            case R.id.captions: {
                return toggleCaptions();
            }
            case R.id.set_as_wallpaper: {
                setWallpaperWithPermission();
                return true;
            }
            case R.id.share: {
                // createShareChooser returns null when sharing is off or the copy failed, and then
                // nothing is started.
                Intent shareIntent = createShareChooser(pager.getCurrentItem());
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(mi);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            // The caption toggle is removed when captions are off by default, and the wallpaper
            // item is removed when wallpaper is disabled.
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if (shareEnabled) {
            // The share item is added in code rather than inflated, and is shown as an action with
            // an icon.
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Menu group IDs identify the actions: 1 for wallpaper and 3 for share. Every item has ID
        // 0, so onContextItemSelected switches on the group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();
        // -1 is treated as no current page, and the event is handed to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (wallpaperEnabled) {
                    setWallpaperWithPermission();
                }
                return true;
            }
            // Group 2 is consumed without doing anything.
            case 2: {
                return true;
            }
            case 3: {
                if (shareEnabled) {
                    Intent shareIntent = createShareChooser(position);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Flips captionsOn and animates the change on the current page. It then applies the new state
     * without animation to every other page whose fragment is still reachable through the
     * adapter's weak map. Returning true consumes the menu event.
     */
    private boolean toggleCaptions() {
        captionsOn = !captionsOn;

        int selectedPosition = pager.getCurrentItem();
        updatePhotoCaptions(selectedPosition, captionsOn, true);

        for (int index = 0; index < adapter.getCount(); index++) {
            PhotoViewerFragment photoViewerFragment = null;
            WeakReference<Fragment> fragmentWeakReference = adapter.fragments.get(index);
            if (fragmentWeakReference != null) {
                photoViewerFragment = (PhotoViewerFragment) fragmentWeakReference.get();
            }
            if (index != selectedPosition && photoViewerFragment != null) {
                photoViewerFragment.setCaptionsVisible(captionsOn, false);
            }
        }

        return true;
    }

    /**
     * Set to 2 in setWallpaperWithPermission, which matches the case handled in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // An empty result array, as when the request is interrupted, counts as denial. The
                // wallpaper uses the page showing when the result arrives, not the page from the
                // time of the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setWallpaper(pager.getCurrentItem());
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    /**
     * An inner class so it can read and clear the activity's wallpaperPending flag; it only shows
     * a toast after a direct stream set.
     */
    final class WallpaperReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
