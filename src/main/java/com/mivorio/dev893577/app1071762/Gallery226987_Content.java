/*
 * Shows the photos bundled as app assets in a swipeable pager and lets the user toggle captions,
 * share the current photo or set it as wallpaper. The photos are listed in a string-array
 * resource, and each page is a PhotoViewerFragment with a title and a caption. Caption visibility
 * lives in captionsShown, which is saved in the instance-state bundle and pushed to fragments
 * through refreshFragment. Wallpaper requests from either menu go through ensureStoragePermission.
 * It either asks for the write-storage permission, resuming in onRequestPermissionsResult under
 * code 2, or calls setWallpaper at once. Sharing copies the asset into the app's files directory
 * and sends it through a file-provider URI. A WALLPAPER_CHANGED receiver, registered in onCreate
 * and unregistered in onDestroy, confirms a pending direct wallpaper set with a toast.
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
import android.provider.MediaStore;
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

public class Gallery226987_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by all instances; it is used only to decide whether the parent screen can be reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Created with the activity so that the same instance is registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    private int permissionRequestCode;
    int pendingIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the launching intent's
     * "index_position" extra.
     */
    private boolean useIndexExtra = true;
    /**
     * Read once at construction; it gates the wallpaper menu items and every wallpaper path below.
     */
    private final boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Used as the caption state when nothing was saved, and to decide whether the captions menu
     * item stays in the menu.
     */
    private boolean defaultCaptionsState = true;
    /**
     * Set just before a direct WallpaperManager write and cleared by the receiver or on an
     * IOException, so only wallpaper changes made this way produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Current caption visibility; getItem reads it so that newly built pages match the latest
     * toggle.
     */
    private boolean captionsShown = defaultCaptionsState;
    private ContentHelper contentHelper = null;

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery226987_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned style for its pinned counterpart, so UnpinnedNoImage becomes
     * PinnedNoImage; any other style passes through unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId;
        if((resId = super.getDetailOverridesResId()) == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }

    /**
     * Group ids match those assigned in onCreateContextMenu: 1 starts the wallpaper flow and 3
     * shares the current page. Group 2 is consumed with no action, and a pager position of -1
     * defers to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem;
        if((currentItem = this.pager.getCurrentItem()) == -1) {
            return super.onContextItemSelected(item);
        } else {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        this.ensureStoragePermission();
                    }
                    return true;
                case 2:
                    return true;
                case 3:
                    if(this.shareEnabled) {
                        Intent chooser = this.createShareChooser(currentItem);
                        if(chooser != null) {
                            this.startActivity(chooser);
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Gallery226987_activity_title);
        // A missing "CaptionState" key in a saved bundle defaults to true; with no saved bundle
        // the default field is used.
        this.captionsShown = savedInstanceState != null?savedInstanceState.getBoolean("CaptionState", true):this.defaultCaptionsState;
        // The helper must be set before the adapter is created, since getItem passes it to
        // each new fragment.
        this.contentHelper = ContentHelper.getInstance(this);
        // Registered before the pager is built so that a wallpaper set started from this screen
        // can be confirmed; every onCreate registration is paired with the unregister in
        // onDestroy.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new Gallery226987_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.pager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts 16dp to pixels for the gap between pages; for example, a density of 2.0 gives
        // 32 px.
        int pageMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics());
        this.pager.setPageMargin(pageMargin);
        this.pager.setAdapter(this.pagerAdapter);
        this.pager.setOnPageChangeListener(this);
        if(this.useIndexExtra) {
            // Missing extras or a missing key both yield -1, which leaves the pager on page 0;
            // setCurrentItem with false jumps there without a scroll animation.
            Bundle extras = this.getIntent().getExtras();
            int startIndex;
            if(extras != null) {
                startIndex = extras.getInt("index_position", -1);
            } else {
                startIndex = -1;
            }

            if(startIndex != -1) {
                this.pager.setCurrentItem(startIndex, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    /**
     * The group ids chosen here, 1 for wallpaper and 3 for share, are what onContextItemSelected
     * switches on; item id and order are both 0.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }
        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }

    }

    /**
     * The captions item is removed when captions default to off, and the wallpaper item when
     * wallpaper is disabled. The share item is added in code and always shown in the action bar.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if(menu != null) {
            if(!this.defaultCaptionsState) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.captions:
                // XOR with true flips the flag. The current page is refreshed with animation, and
                // every other page is then updated without it.
                this.captionsShown ^= true; boolean shown = this.captionsShown;
                int currentItem = this.pager.getCurrentItem();
                this.refreshFragment(currentItem, shown, true);

                PhotoViewerFragment photoFragment;
                for(int position = 0; position < this.pagerAdapter.getCount(); ++position) {
                    Fragment fragment = null;

                    WeakReference fragRef;
                    // Entries exist only for positions the adapter has instantiated, and their
                    // referents may have been cleared or collected, so a null fragment is skipped.
                    if((fragRef = this.pagerAdapter.fragmentRefs.get(Integer.valueOf(position))) != null) {
                        fragment = (Fragment)fragRef.get();
                    }

                    photoFragment = (PhotoViewerFragment)fragment;
                    if(position != currentItem) {
                        if(photoFragment != null) {
                            photoFragment.setCaptionsVisible(shown, false);
                        }
                    }
                }

                return true;
            case R.id.set_as_wallpaper:
                this.ensureStoragePermission();
                return true;
            case R.id.share:
                Intent chooser = this.createShareChooser(this.pager.getCurrentItem());
                if(chooser != null) {
                    this.startActivity(chooser);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the caption toggle under the same key that onCreate and onRestoreInstanceState read
     * back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            outState.putBoolean("CaptionState", this.captionsShown);
        }

    }

    /**
     * Restored before the superclass call, so any fragment state restored afterwards sees the
     * saved caption setting.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.captionsShown = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void setContentView() {
        this.setContentView(R.layout.photo_main);
    }

    public void onStart() {
        super.onStart();
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Refreshes both the page being left and the page sliding in, so the incoming page already
     * shows the current caption state; refreshFragment ignores position + 1 past the last page.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.refreshFragment(position, this.captionsShown, false);
        this.refreshFragment(position + 1, this.captionsShown, false);
    }

    public void onPageSelected(int position) {
        this.pager.quickReturnView = null;
        this.refreshFragment(position, this.captionsShown, false);
    }

    /**
     * Looks up the MediaStore image row whose _data column equals the file's absolute path and
     * returns its content URI with the row id appended. With no row, it returns null if the file
     * is absent, or inserts a new row holding only the path. The cursor is closed after the result
     * is chosen in every branch.
     */
    private static Uri findOrInsertMediaUri(Context context, File finalOutputFile) {
        String finalOutputPath = finalOutputFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_id"}, "_data=? ", new String[] {finalOutputPath}, null);
        Uri result;
        if(cursor != null && cursor.moveToFirst()) {
            int imageId = cursor.getInt(cursor.getColumnIndex("_id"));
            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
        } else if(!finalOutputFile.exists()) {
            result = null;
        } else {
            ContentValues extContentValues = new ContentValues();
            extContentValues.put("_data", finalOutputPath);
            result = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, extContentValues);
        }
        if(cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Copies the asset into getFilesDir under a name built from the current millisecond count plus
     * the asset's extension; for example, "sunset.png" at 12345 ms becomes "12345.png". The copy
     * is then exposed through a provider URI whose authority is the package name plus ".provider".
     * The read-grant flag lets the receiving app open that URI.
     */
    private Intent createShareIntent(int index) {
        Intent result = null;
        if(this.shareEnabled) {
            Intent sendIntent = new Intent("android.intent.action.SEND");
            sendIntent.setType("image/*");
            String photoPath = this.getPhotoPath(index);

            if(photoPath != "") {
                // A path without a dot makes substring(-1) throw to the caller. The catch below
                // turns any copy failure into a null result.
                String ext = photoPath.substring(photoPath.lastIndexOf("."));
                String fileName = System.currentTimeMillis() + ext;
                File cacheFile = new File(this.getFilesDir(), fileName);

                try (InputStream input = this.getAssets().open(photoPath); FileOutputStream fos = new FileOutputStream(cacheFile)) {
                    byte[] buffer = new byte[1024];

                    int readlen;
                    // read returns -1 at end of stream, so the loop stops there; it also stops on
                    // a zero-length read.
                    while((readlen = input.read(buffer, 0, 1024)) > 0) {
                        fos.write(buffer, 0, readlen);
                    }

                    Uri photoUri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", cacheFile);
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    sendIntent.putExtra("android.intent.extra.STREAM", photoUri);
                    result = sendIntent;
                } catch (Exception ex) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Returns null when sharing is off or the copy failed; both callers then skip startActivity.
     */
    private Intent createShareChooser(int index) {
        Intent chooser = null;
        if(this.shareEnabled) {
            Intent sendIntent = this.createShareIntent(index);
            if(sendIntent != null) {
                chooser = Intent.createChooser(sendIntent, this.getString(R.string.share_using));
            }
        }

        return chooser;
    }

    /**
     * The direct WallpaperManager path runs only below API 9 and when WallpaperSupport reports no
     * chooser support; in every other case the ATTACH_DATA chooser path is used.
     */
    private void setWallpaper(int index) {
        if(this.wallpaperEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperSupport.isChooserSupported()) {
                String photoPath = this.getPhotoPath(index);

                if(photoPath != "") {
                    try {
                        // Set before the stream is written so that the WALLPAPER_CHANGED broadcast
                        // that follows finds it and shows the success toast.
                        this.wallpaperPending = true;
                        InputStream input = this.getResources().getAssets().open(photoPath);
                        WallpaperManager.getInstance(this).setStream(input);
                        input.close();
                        this.getActivityTitleForAnalytics();
                    } catch (IOException ex) {
                        this.wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                this.chooseSetAsWallpaper(index);
            }
        }

    }

    /**
     * Code 2 is the code ensureStoragePermission requests with. Only the first result is checked
     * because one permission is requested, and a denial does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setWallpaper(this.pager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    /**
     * Copies the photo into a subfolder of the public Pictures directory, resolves a MediaStore
     * URI for the copy, and offers an ATTACH_DATA chooser with read and write grants. If no
     * activity can handle the chooser, WallpaperSupport's fallback is launched if one exists;
     * otherwise the asset is written straight to WallpaperManager.
     */
    private void chooseSetAsWallpaper(int index) {
        if(this.wallpaperEnabled) {
            String photoPath = this.getPhotoPath(index);

            if(photoPath != "") {
                Uri tempFileUri = this.saveImageToGallery(index, this.wallpaperEnabled);
                File tempFile = new File(tempFileUri.getPath());

                Uri contentUri;
                if((contentUri = findOrInsertMediaUri(this, tempFile)) != null) {
                    Intent intent;
                    (intent = new Intent("android.intent.action.ATTACH_DATA")).setDataAndType(contentUri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                    // NEW_TASK is added to the chooser intent itself, not to the wrapped
                    // ATTACH_DATA intent.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();

                    try {
                        this.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException notFound) {
                        if(WallpaperSupport.hasFallback()) {
                            WallpaperSupport.launchFallback(this);
                            return;
                        }

                        // no chooser available: set the wallpaper directly
                        try {
                            if(photoPath != "") {
                                try {
                                    this.wallpaperPending = true;
                                    InputStream input = this.getResources().getAssets().open(photoPath);
                                    WallpaperManager.getInstance(this).setStream(input);
                                    input.close();
                                    this.getActivityTitleForAnalytics();
                                } catch (IOException ex) {
                                    this.wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                            ;
                        }
                    }
                }
            }
        }

    }

    private Uri saveImageToGallery(int photoIndex, boolean isWallpaper) {
        String sourceUriString = this.getPhotoPath(photoIndex);
        Uri result = null;
        if(sourceUriString != "") {
            Uri sourceUri;
            if((sourceUri = Uri.parse(sourceUriString)) != null) {
                String tempFileName = sourceUri.getLastPathSegment();
                String tempFileExtension = tempFileName.substring(tempFileName.lastIndexOf("."));
                String outputFileName;
                String outputFileExtension;
                if(isWallpaper) {
                    if(tempFileName != null && !"".equals(tempFileName)) {
                        outputFileExtension = tempFileName.substring(tempFileName.lastIndexOf("."));
                        outputFileName = "wallpaper";
                    } else {
                        outputFileExtension = ".jpg";
                        outputFileName = "wallpaper";
                    }
                } else if(tempFileName != null && !"".equals(tempFileName)) {
                    outputFileName = tempFileName;
                    outputFileExtension = tempFileExtension;
                } else {
                    outputFileName = "image";
                    outputFileExtension = ".jpg";
                }

                File outputDir;
                // From API 8 the public Pictures directory comes from Environment; earlier
                // versions build the same "Pictures" path under external storage by hand.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    outputDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Pokey Ball 4K");
                } else {
                    outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Pokey Ball 4K");
                }

                if(!outputDir.exists()) {
                    // mkdirs also creates any missing parent directories.
                    outputDir.mkdirs();
                }

                String finalOutputPath = outputDir.getAbsolutePath();
                if(finalOutputPath != null) {
                    finalOutputPath = uniqueFileUri(finalOutputPath, outputFileName, outputFileExtension);
                }

                File finalOutputFile = null;
                Uri finalOutputUri = null;
                if(finalOutputPath != null) {
                    finalOutputUri = Uri.parse(finalOutputPath);
                    if(finalOutputUri != null) {
                        finalOutputFile = new File(finalOutputUri.getPath());
                    }
                }

                if(finalOutputFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package;
                        // otherwise it throws an IOException. That exception, like any copy
                        // failure, is printed, and the URI is still returned.
                        copyAssetToFile(this.getResources().getAssets().openFd(sourceUriString), finalOutputFile);
                        // Asks the media scanner to index the new file so that gallery apps can
                        // see it.
                        this.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", finalOutputUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                result = finalOutputUri;
            }
        }

        return result;
    }

    /**
     * Copies through buffered streams in 8 KB chunks until read returns -1. Errors are printed and
     * rethrown, and the finally block closes both streams, rethrowing a close failure as well.
     */
    private static void copyAssetToFile(AssetFileDescriptor srcAssetFD, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(srcAssetFD.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));

            int readlen;
            while ((readlen = is.read(buffer)) != -1) {
                os.write(buffer, 0, readlen);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(is != null)
                    is.close();
                if(os != null)
                    os.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    private static String uniqueFileUri(String containingDirectoryPath, String fileNameWithoutExtension, String fileExtension) {
        File testFile = null;
        int suffixVal = 0;
        String testName = fileNameWithoutExtension + fileExtension;

        for(testFile = new File(containingDirectoryPath, testName); testFile.exists(); testFile = new File(containingDirectoryPath, testName)) {
            testName = fileNameWithoutExtension + ++suffixVal + fileExtension;
        }

        return "file://" + containingDirectoryPath + File.separator + testName;
    }

    /**
     * Stores code 2 for the dialog listener. If the permission is already granted, the current
     * page goes straight to setWallpaper. Otherwise a rationale dialog is shown first when Android
     * asks for one, or the permission is requested directly with the same code, and
     * onRequestPermissionsResult continues the flow.
     */
    private void ensureStoragePermission() {
        this.permissionRequestCode = 2;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both dialog buttons share this listener; only the positive button goes
                        // on to request the permission.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Gallery226987_Content.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery226987_Content.this.permissionRequestCode);
                        }
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
            }
        } else {
            this.setWallpaper(this.pager.getCurrentItem());
        }

    }

    /**
     * Builds and shows a message dialog with OK and Cancel buttons; the which argument passed to
     * the listener tells the two apart.
     */
    private void showPermissionRationale(String rationale, DialogInterface.OnClickListener listener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
    }

    /**
     * Returns "" for an index outside the array or a blank entry; callers check for "" before
     * using the result. Otherwise the entry is prefixed with the gallery's asset folder, so an
     * entry "a.jpg" becomes that folder plus "/a.jpg".
     */
    private String getPhotoPath(int index) {
        String path = "";
        String[] photoFiles = this.getResources().getStringArray(R.array.Gallery226987_photo_files);
        if(index >= 0 && index < photoFiles.length && photoFiles[index].length() > 0) {
            path = "Gallery226987/gallery_1071762_893577_226987/" + photoFiles[index];
        }

        return path;
    }

    /**
     * Toasts only while a direct wallpaper set from this activity is pending, so wallpaper changes
     * made by other apps, or through the chooser, stay silent.
     */
    private final class WallpaperReceiver extends android.content.BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if(Gallery226987_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery226987_Content.this.wallpaperPending = false;
            }

        }
    }

    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps pager positions to weak references, so the activity can reach live fragments
         * without keeping destroyed ones in memory.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count is re-read from the files array on each call.
         */
        public final int getCount() {
            String[] photoFiles = Gallery226987_Content.this.getResources().getStringArray(R.array.Gallery226987_photo_files);
            return photoFiles.length;
        }

        /**
         * Assumes the titles and captions arrays are at least as long as the files array, since
         * all three are indexed by the same position. captionsShown is read at creation time.
         */
        public final Fragment getItem(int position) {
            Fragment result = null;
            Resources r = Gallery226987_Content.this.getResources();
            if(r == null) {
                return result;
            } else {
                String[] files = r.getStringArray(R.array.Gallery226987_photo_files);
                String[] titles = r.getStringArray(R.array.Gallery226987_photo_titles);
                String[] captions = r.getStringArray(R.array.Gallery226987_photo_captions);
                if(files != null && titles != null && captions != null) {
                    result = PhotoViewerFragment.newInstance("Gallery226987/gallery_1071762_893577_226987/" + files[position], titles[position], captions[position], Gallery226987_Content.this.captionsShown, Gallery226987_Content.this.contentHelper);
                }

                return result;
            }
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment it already holds for this position, or builds
            // one through getItem; any previous reference is cleared and replaced, so the map
            // always points at the latest instance.
            final Object ret = super.instantiateItem(container, position);
            if(ret != null) {
                PhotoViewerFragment frag = (PhotoViewerFragment)ret;
                WeakReference fragRef = this.fragmentRefs.get(Integer.valueOf(position));
                if(fragRef != null) {
                    fragRef.clear();
                }

                this.fragmentRefs.put(Integer.valueOf(position), new WeakReference(frag));
            }

            return ret;
        }

        /**
         * Clears the referent but keeps the map entry, so the caption loop in
         * onOptionsItemSelected later finds null and skips that position.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            WeakReference fragRef = this.fragmentRefs.get(Integer.valueOf(position));
            if(fragRef != null) {
                fragRef.clear();
            }

        }
    }

    /**
     * Positions outside 0 to getCount() - 1 are ignored. instantiateItem hands back the fragment
     * the adapter holds for the position, or builds one, so the caption change reaches the visible
     * page.
     */
    private void refreshFragment(int position, boolean captionsShown, boolean animateTransition) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment frag = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.pager, position);
            if(frag != null) {
                frag.setCaptionsVisible(captionsShown, animateTransition);
            }
        }
    }
}
