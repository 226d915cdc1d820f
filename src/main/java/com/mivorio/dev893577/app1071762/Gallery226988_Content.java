/*
 * Shows a set of bundled photo assets in a swipeable pager, one fragment per photo, with the file,
 * title and caption for each page taken from parallel string arrays at the same index. The adapter
 * keeps weak references to the fragments it has instantiated, so a caption toggle can be pushed to
 * every page that still exists without keeping destroyed pages alive. From the options or context
 * menu the current photo can be shared or set as wallpaper. Sharing copies the asset into private
 * files and passes a provider URI to a chooser. Setting a wallpaper first checks the storage
 * permission, then either copies the photo into the public pictures folder, registers it with the
 * media store and sends an attach-data chooser, or streams the asset straight to the wallpaper
 * manager. A receiver registered in onCreate and unregistered in onDestroy shows a success toast
 * after a direct wallpaper write.
 */
package com.mivorio.dev893577.app1071762;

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
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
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

/**
 * Acts as its own page change listener, so every swipe and page selection feeds the caption state
 * into the pages involved.
 */
public class Gallery226988_Content extends MivorioActivity
    implements ViewPager.OnPageChangeListener
{
    /**
     * Builds a PhotoViewerFragment for a position from the resource arrays, and records the
     * fragment attached at each position so the activity can reach live pages.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        /**
         * Maps page position to a weak reference to the last fragment instantiated there. When a
         * page is destroyed its reference is cleared but its key stays, so get() on a stored
         * reference can return null.
         */
        Map<Integer, WeakReference<Fragment> > photoFragments;
        
        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
            photoFragments = new HashMap<Integer, WeakReference<Fragment>>();
        }

        public final void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);
            // Only the weak reference is cleared here; the next instantiateItem at this position
            // puts in a new one.
            WeakReference<Fragment> weakReferenceForRemoval = photoFragments.get(Integer.valueOf(position));
            if(weakReferenceForRemoval != null)
                weakReferenceForRemoval.clear();
        }

        public final int getCount()
        {
            // The page count is the length of the file array. getItem indexes the title and
            // caption arrays by the same position, so those arrays must be at least this long.
            return getResources().getStringArray(R.array.Gallery226988_photo_files).length;
        }

        public final Fragment getItem(int position)
        {
            Fragment photoItem = null;
            Resources resources = getResources();
            // When resources or any array is missing, no fragment is built and null is returned.
            if(resources != null) 
            {
                String photoFiles[] = resources.getStringArray(R.array.Gallery226988_photo_files);
                String photoTitles[] = resources.getStringArray(R.array.Gallery226988_photo_titles);
                String photoCaptions[] = resources.getStringArray(R.array.Gallery226988_photo_captions);
                if((photoFiles != null) && (photoTitles != null) && (photoCaptions != null)) 
                {
                    // The asset path is the fixed gallery folder plus the file name, the same path
                    // getPhotoAssetPath builds. captionsShown is read when the fragment is
                    // created, so a page built after a toggle starts in the current state.
                    // pageLoader is already set, because onCreate assigns it before it creates
                    // this adapter.
                    photoItem = PhotoViewerFragment.newInstance("Gallery226988/gallery_1071762_893577_226988/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsShown, pageLoader);
                }
            }
            return photoItem;
        }

        public final Object instantiateItem(ViewGroup container, int position)
        {
            // FragmentStatePagerAdapter returns the fragment it already holds for this position,
            // or calls getItem to create one; updatePageFragment relies on this to fetch a page.
            Object object = super.instantiateItem(container, position);
            if(object != null) {
                // The cast holds because getItem only ever creates PhotoViewerFragment instances.
                PhotoViewerFragment photoFragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> weakReferenceForRemoval = photoFragments.get(Integer.valueOf(position));
                if(weakReferenceForRemoval != null)
                    weakReferenceForRemoval.clear();
                // Registering on every call keeps the map pointing at the instance now attached at
                // this position, which the captions toggle loop reads.
                photoFragments.put(Integer.valueOf(position), new WeakReference<Fragment>(photoFragment));
            }
            return object;
        }
    }

    /**
     * Reacts to the system wallpaper-changed broadcast. The toast appears only when
     * wallpaperChangePending was set by a direct setStream call, so a change made through the
     * chooser or by another app stays silent.
     */
    final class WallpaperReceiver
        extends BroadcastReceiver
    {

        public final void onReceive(Context context, Intent intent)
        {
            if(wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                // Clearing the flag limits each direct change to one toast, even if the broadcast
                // repeats.
                wallpaperChangePending = false;
            }
        }

        private WallpaperReceiver()
        {
            super();
        }

    }


    private Uri saveToPictures(int position, boolean forWallpaper)
    {
        String extension = "";
        String fileName = "";
        String assetPath = getPhotoAssetPath(position);
        String photoAssetFullPath = "";
        Uri outputFileUri = null;
        if(assetPath != "") 
        {
            Uri uri = Uri.parse(assetPath);
            File outputFile = null;
            if(uri != null) 
            {
                String assetFileName = uri.getLastPathSegment();
                fileName = assetFileName;
                // The extension keeps its leading dot, so "a.jpg" gives ".jpg", which
                // buildUniqueFileUri appends after the name and any counter.
                extension = assetFileName.substring(assetFileName.lastIndexOf("."));
                if(forWallpaper)
                {
                    if(assetFileName != null && !"".equals(assetFileName)) 
                    {
                        extension = assetFileName.substring(assetFileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    } else {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if(assetFileName == null || "".equals(assetFileName)) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                File dir;
                // From API 8 the platform's public pictures directory is used; older versions
                // build the same Pictures path by hand from the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Pokey Ball 4K");
                } else {
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Pokey Ball 4K");
                }

                if(!dir.exists()) {
                    // Creates the folder and any missing parents before the first save into it.
                    dir.mkdirs();
                }

                photoAssetFullPath = dir.getAbsolutePath();
                if(photoAssetFullPath != null) {
                    photoAssetFullPath = buildUniqueFileUri(photoAssetFullPath, fileName, extension);
                }

                if(photoAssetFullPath != null) {
                    outputFileUri = Uri.parse(photoAssetFullPath);
                    if(outputFileUri != null) {
                        outputFile = new File(outputFileUri.getPath());
                    }
                }

                if(outputFile != null) 
                {
                    try {
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, outputFile);

                        // Sent only after the copy has finished, so the scanner indexes a complete
                        // file and gallery apps can see it.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", outputFileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return outputFileUri;
    }

    /**
     * Returns the media store entry of the file, registering the file there if it has none yet.
     */
    private static Uri findOrInsertMediaUri(Context context, File file)
    {
        // The lookup matches the _data column against the absolute path, which is the column the
        // insert below fills.
        String absolutePath = file.getAbsolutePath();
        Uri contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String projection[] = new String[1];
        projection[0] = "_id";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = absolutePath;
        Cursor cursor = context.getContentResolver().query(contentUri, projection, "_data=? ", selectionArgs, null);
        Uri mediaUri;
        if(cursor != null && cursor.moveToFirst())
            mediaUri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getInt(cursor.getColumnIndex("_id"))));
        else
        if(file.exists())
        {
            // Only a file that exists is inserted, with its path as the only value; a missing file
            // yields null.
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("_data", absolutePath);
            mediaUri = context.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
        } else
        {
            mediaUri = null;
        }
        // The cursor is closed after the result is chosen, on each branch.
        if(cursor != null)
            cursor.close();
        return mediaUri;
    }

    private static String buildUniqueFileUri(String outputDir, String fileName, String extension)
    {
        int fileIndex = 0;
        String uniqueFileUri = "";
        String name = fileName + extension;

        File outputFile;
        for(outputFile = new File(outputDir, name); outputFile.exists(); outputFile = new File(outputDir, name)) 
        {
            fileIndex++;
            name = fileName + fileIndex + extension;
        }

        if(name != null) {
            uniqueFileUri = "file://" + outputDir + File.separator + name;
        }

        return uniqueFileUri;
    }
    
    /**
     * Read by the rationale dialog's listener when the user confirms, which happens after
     * checkAndSetWallpaper has returned.
     */
    private int permissionRequestCode;
    /**
     * Its value matches the literal case 2 in onRequestPermissionsResult, which is where a granted
     * request goes on to set the wallpaper.
     */
    private final int WALLPAPER_PERMISSION_REQUEST_CODE = 2;

        /**
         * When write access is already granted, the current page is applied at once. Otherwise
         * the permission is requested, through a rationale dialog when one should be shown. The
         * wallpaper is then applied from onRequestPermissionsResult.
         */
        private void checkAndSetWallpaper()
    {
        // Assigned before the dialog is shown so that the listener, which runs later, passes the
        // wallpaper code.
        permissionRequestCode = WALLPAPER_PERMISSION_REQUEST_CODE;
        if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) 
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionRationale(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int button)
                            {
                                switch(button) {
                                // Cancel closes the dialog without requesting.
                                case DialogInterface.BUTTON_POSITIVE: 
                                    ActivityCompat.requestPermissions(Gallery226988_Content.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                    break;
                                }
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, WALLPAPER_PERMISSION_REQUEST_CODE);
            }
        } else {
            // Uses whichever page is current at the moment permission is already held.
            applyWallpaper(viewPager.getCurrentItem());
        }
    }

    public final void onPageScrollStateChanged(int state)
    {
    }

    /**
     * During a drag, both the page on the left and the page sliding in get the current caption
     * state, so a page created or kept off-screen during a toggle matches when it appears.
     * position + 1 past the last page is dropped by the bounds check in updatePageFragment.
     */
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        updatePageFragment(position, captionsShown, false);
        updatePageFragment(position + 1, captionsShown, false);
    }

    public final void onPageSelected(int position)
    {
        viewPager.quickReturnView = null;
        updatePageFragment(position, captionsShown, false);
    }

    /**
     * Obtained in onCreate and handed to every fragment the adapter creates.
     */
    private ContentHelper pageLoader;
    /**
     * Fetches the page through instantiateItem, which returns the existing fragment or creates
     * one, and applies the caption state to it. userInitiated is passed on to the fragment; only
     * the captions menu toggle passes true. Positions outside 0 to count - 1 are ignored.
     */
    private void updatePageFragment(int position, boolean showCaptions, boolean userInitiated)
    {
        if(position >= 0 && position < pagerAdapter.getCount()) 
        {
            PhotoViewerFragment f = (PhotoViewerFragment)pagerAdapter.instantiateItem(viewPager, position);
            if(f != null)
                f.setCaptionsVisible(showCaptions, userInitiated);
        }
    }

    /**
     * Copies the asset behind the given descriptor into the given file.
     *
     * @param assetFd descriptor of the asset to copy
     * @param destFile file to write the copy to
     */
    private static final void copyAssetToFile(AssetFileDescriptor assetFd, File destFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            // The copy moves through an 8192-byte buffer.
            byte[] buffer = new byte[8192];
            int len;
            in = new BufferedInputStream(assetFd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));
            // read returns -1 at the end of the stream, and only len bytes are written each time,
            // so a short last chunk is copied exactly.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer,0,len);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is printed and then rethrown, so saveToPictures sees the failure and
            // skips the media scanner broadcast.
            throw e;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(out != null) {
                    // Closing the buffered output stream flushes its remaining bytes, so the file
                    // is complete only after this call.
                    out.close();
                }

            } catch(IOException ioe) {
                ioe.printStackTrace();
                throw ioe;
            }
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery226988_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Photo";
    }

        protected int getDetailOverridesResId()
    {
        // Swaps an unpinned detail style for its pinned counterpart and keeps the with-image or
        // no-image choice. Any other style passes through unchanged.
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        else
        if(resId == R.style.DetailOverrides_UnpinnedNoImage)
            resId = R.style.DetailOverrides_PinnedNoImage;
        return resId;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

        protected boolean isDetailActivity()
    {
        return true;
    }

        protected boolean isToolbarEnabled()
    {
        return true;
    }

    
    /**
     * Both buttons share one listener, which tells them apart by the button id it receives; only
     * the positive button goes on to request permission.
     */
    private void showPermissionRationale(String displayMessage, android.content.DialogInterface.OnClickListener onClickListener)
    {
        (new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(displayMessage))
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .create()
            .show();
    }

    /**
     * Assigned only here. It decides whether the share entries are added to both menus and whether
     * the share builders produce an intent.
     */
    private boolean canShare = true;

    /**
     * Copies the asset into the app's private files folder under the current time in milliseconds
     * plus the asset's extension, e.g. a name like 1234.png, then attaches a content URI for that
     * file, from the provider whose authority is the package name plus ".provider", as the stream
     * extra. Any exception during the copy or the URI lookup returns null. It also returns null
     * when the position has no asset, and when sharing is turned off.
     */
    private Intent buildShareIntent(int index)
    {
        Intent shareIntent = null;
        if(canShare) {
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("image/*");
            String assetPath = getPhotoAssetPath(index);
            if(assetPath != "") {
                String extension = assetPath.substring(assetPath.lastIndexOf("."));
                String tempImageFileName = System.currentTimeMillis() + extension;
                File tempImageFile = new File(getFilesDir(), tempImageFileName);

                // try-with-resources closes both streams, whether the copy succeeds or throws.
                try(InputStream ins = getAssets().open(assetPath); FileOutputStream fos = new FileOutputStream(tempImageFile)) {
                    byte buffer[] = new byte[1024];
                    int length;
                    // Reads 1024-byte chunks until read returns 0 or -1.
                    while((length = ins.read(buffer, 0, 1024)) > 0)
                        fos.write(buffer, 0, length);
                    Uri ctUri = FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", tempImageFile);
                    // Lets the receiving app read the provider URI without its own storage
                    // permission.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra("android.intent.extra.STREAM", ctUri);
                } catch(Exception e) {
                    shareIntent = null;
                }
            } else {
                shareIntent = null;
            }
        }
        return shareIntent;
    }

    /**
     * Wraps the send intent in a chooser titled from share_using. It returns null when sharing is
     * off or the intent could not be built, and both callers skip startActivity on null.
     */
    private Intent createShareChooser(int index)
    {
        Intent shareIntent = null;
        if(canShare) {
            shareIntent = buildShareIntent(index);
            if(shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            } else {
                shareIntent = null;
            }
        }

        return shareIntent;
    }

    
    /**
     * Returns the gallery folder prefix plus the file name at the position. It returns an empty
     * string for a position outside the array or for an empty file name.
     */
    private String getPhotoAssetPath(int position)
    {
        String assetPath = "";
        String photoFileNames[] = getResources().getStringArray(R.array.Gallery226988_photo_files);
        if(position >= 0 && position < photoFileNames.length && photoFileNames[position].length() > 0) 
            assetPath = "Gallery226988/gallery_1071762_893577_226988/" + photoFileNames[position];
        return assetPath;
    }

        /**
         * Read once, when the activity is constructed. It decides whether the wallpaper menu
         * entries are shown and whether either wallpaper method does anything.
         */
        private boolean canSetWallpaper = (!FeatureFlags.isWallpaperDisabled());
    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set just before a direct setStream call and cleared by the receiver's toast or by a failed
     * write, so only a change this activity made itself is announced.
     */
    private boolean wallpaperChangePending;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    
    /**
     * On API 9 and above, or when WallpaperSupport reports chooser support, the work goes to
     * setWallpaperViaIntent. Otherwise the asset stream is written straight to the
     * WallpaperManager.
     */
    private void applyWallpaper(int index)
    {
        if(canSetWallpaper) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
                setWallpaperViaIntent(index);
            } else {
                String assetPath = getPhotoAssetPath(index);
                if(assetPath != "") {
                    try {
                        // Set before setStream so the wallpaper-changed broadcast, which arrives
                        // after the write, finds the flag and shows the success toast.
                        wallpaperChangePending = true;
                        InputStream ins = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(ins);
                        ins.close();
                        getActivityTitleForAnalytics();
                    } catch(IOException e) {
                        // Clearing the flag on failure keeps a later, unrelated wallpaper change
                        // from showing a success toast.
                        wallpaperChangePending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Saves a copy named "wallpaper" in the public pictures folder (canSetWallpaper, which is true
     * inside this branch, is passed as forWallpaper), looks up or creates its media store entry,
     * and sends an attach-data chooser so the user picks the app that applies it. Nothing happens
     * when no media store entry can be found or made.
     */
    private void setWallpaperViaIntent(int index)
    {
        if(canSetWallpaper) {
            String assetPath = getPhotoAssetPath(index);
            if(assetPath != "") {
                Uri tempImageFileUri = saveToPictures(index, canSetWallpaper);
                Uri data = findOrInsertMediaUri(this, new File(tempImageFileUri.getPath()));
                if(data != null) {
                    Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                    intent.setDataAndType(data, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Grants the chosen app read and write access to the media store URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // The chooser starts in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    try {
                        startActivity(chooser);
                    } catch(ActivityNotFoundException e) {
                        // When no activity can handle the chooser, WallpaperSupport's fallback is
                        // launched if it has one. Otherwise the asset is written straight to the
                        // WallpaperManager, with the same pending-flag handling as in
                        // applyWallpaper.
                        if(WallpaperSupport.hasFallback()) {
                            WallpaperSupport.launchFallback(this);
                        }
                        else {
                            try {
                                if(assetPath != "") 
                                {
                                    try {
                                        wallpaperChangePending = true;
                                        InputStream ins = getResources().getAssets().open(assetPath);
                                        WallpaperManager.getInstance(this).setStream(ins);
                                        ins.close();
                                        getActivityTitleForAnalytics();
                                    }
                                    catch(IOException ioe) {
                                        wallpaperChangePending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                            catch(NullPointerException npe) {

                            }
                        }
                    }
                }
            }
        }
    }

    protected boolean isParentReachable()
    {
        return activityHelper.isParentReachable(this, "material");
    }

    /**
     * Runs before onCreate. restorePosition set to true makes onCreate honour the index extra.
     */
    public Gallery226988_Content()
    {
        lastPosition = -1;
        restorePosition = true;
        // Field initializers run before the constructor body, so captionsDefault is already true
        // here and captions start shown.
        captionsShown = captionsDefault;
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

        public boolean onContextItemSelected(MenuItem item)
    {
        int index = viewPager.getCurrentItem();
        if(index != -1) {
            // Group ids match those used in onCreateContextMenu: 1 sets the wallpaper and 3
            // shares. Group 2 is consumed without doing anything.
            switch(item.getGroupId()) {
            default:
                return super.onContextItemSelected(item);

            case 3:
                if(canShare) {
                    Intent shareIntent = createShareChooser(index);
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                // Returns true even when no share intent was built, so the selection still counts
                // as handled.
                return true;

            case 1:
                if(canSetWallpaper) {
                    checkAndSetWallpaper();
                }
                return true;
            case 2:
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

        public void onCreate(Bundle savedInstanceState)
    {
        // Order matters here: caption state and pageLoader are set and the receiver is registered
        // before the adapter is attached. Fragments created while the adapter is attached
        // therefore see both values.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery226988_activity_title);
        if(savedInstanceState != null)
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        else
            captionsShown = captionsDefault;
        pageLoader = ContentHelper.getInstance(this);
        IntentFilter wallpaperFilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        int index = -1;
        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        viewPager = (PhotoViewPager)findViewById(R.id.pager);
        // The 16dp gap between pages is converted to pixels for this screen, e.g. 32 px at a
        // density of 2.0.
        viewPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16F, getResources().getDisplayMetrics()));
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        if(restorePosition)
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
                index = extras.getInt("index_position", -1);
            if(index != -1)
                viewPager.setCurrentItem(index, false);
        }
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev893577.app1071762.AdSettings.AdPlacement.CONTENT);
    }

        public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Entries use group ids 1 and 3, each with item id 0, so onContextItemSelected tells them
        // apart by group.
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(canSetWallpaper) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(canShare) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

        public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null)
        {
            // With captionsDefault false the captions toggle is removed, and the wallpaper entry
            // goes when wallpapers are disabled.
            if(!captionsDefault)
                menu.removeItem(R.id.captions);
            if(!canSetWallpaper)
                menu.removeItem(R.id.set_as_wallpaper);
        }

            if(canShare) {
                // Added in code rather than from the menu resource.
                MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if(shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the ad into the same layout that onCreate used.
        AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), com.mivorio.dev893577.app1071762.AdSettings.AdPlacement.CONTENT);
    }

    public void onDestroy()
    {
        super.onDestroy();
            // Pairs with the registration in onCreate, so the receiver does not outlive the
            // activity.
            unregisterReceiver(wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
        case R.id.captions:
            // Flips the shared state that getItem, page scrolls and page selection all read.
            captionsShown = !captionsShown;
            int index = viewPager.getCurrentItem();
            // Only the visible page is told the change was user-initiated; the other live pages
            // get false in the loop below.
            updatePageFragment(index, captionsShown, true);
            // Walks every position, but only pages whose weak reference still resolves are
            // updated. The rest pick up the new state when getItem creates them or when they
            // scroll into view.
            for(int i = 0; i < pagerAdapter.getCount(); i++) 
            {
                Fragment fragment = null;
                WeakReference<Fragment> fragmentReference = pagerAdapter.photoFragments.get(Integer.valueOf(i));
                if(fragmentReference != null)
                    fragment = fragmentReference.get();
                PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                // Skips the current page, which was already updated above.
                if(i != index && photoFragment != null)
                    photoFragment.setCaptionsVisible(captionsShown, false);
            }

            return true;

        case R.id.set_as_wallpaper:
            checkAndSetWallpaper();
            return true;
        case R.id.share:
            Intent shareIntent = createShareChooser(viewPager.getCurrentItem());
            if(shareIntent != null) {
                startActivity(shareIntent);
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public void onPause()
    {
        super.onPause();
    }

    
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        // Matches WALLPAPER_PERMISSION_REQUEST_CODE, the code used by both permission request
        // paths.
        case 2:
            // A denial or an empty result does nothing.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                applyWallpaper(viewPager.getCurrentItem());
            break;
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Reads the caption state again, defaulting to shown, before the superclass restores the
        // view state.
        if(savedInstanceState != null)
            captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

        public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate and onRestoreInstanceState read back.
        if(outState != null)
            outState.putBoolean("CaptionState", captionsShown);
    }

        public void onStart()
    {
        super.onStart();
    }

        public void onStop()
    {
        super.onStop();
    }
    /**
     * Uses the photo viewer layout as the content view.
     */
    protected void setContentView()
    {
        setContentView(R.layout.photo_main);
    }

    int lastPosition;
    private boolean restorePosition;
    /**
     * Besides being the starting caption state, it decides whether the captions toggle stays in
     * the options menu.
     */
    private boolean captionsDefault = true;
    private boolean captionsShown;
    /**
     * Assigned in onCreate. The menu, page and permission callbacks use them without null checks,
     * so they rely on onCreate having run first.
     */
    PhotoViewPager viewPager;
    PhotoPagerAdapter pagerAdapter;
}
