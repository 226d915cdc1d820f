/*
 * Shows a gallery of photos bundled as assets in a swipeable pager, with one fragment per entry of
 * a string-array resource, and lets the user toggle captions, share the current photo or set it as
 * wallpaper. Sharing copies the asset into the app's private files folder and hands it to other
 * apps through a file-provider Uri inside a chooser. Setting a wallpaper first passes a
 * storage-permission check. It then either exports the asset to the public Pictures folder,
 * registers it with MediaStore and offers it through ACTION_ATTACH_DATA, or streams it straight to
 * WallpaperManager. The captionsVisible flag is shared state: it is saved under "CaptionState",
 * pushed into fragments on page changes and toggles, and handed to each new fragment.
 * wallpaperPending links a direct wallpaper write to the wallpaper-changed receiver, which is
 * registered in onCreate and unregistered in onDestroy.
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
import android.util.DisplayMetrics;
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
 * Acts as its own page change listener so that swipes can push the current caption state into the
 * pages that come on screen.
 */
public class Gallery226986_Content extends MivorioActivity
		implements ViewPager.OnPageChangeListener {
	/**
	 * Static, so one helper is shared by every instance of this activity; here it is used only to
	 * check whether the parent can be reached.
	 */
	private static MivorioActivity.ActivityHelper navHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Both the adapter and the pager are assigned in onCreate, and every menu, context-menu and
	 * permission handler dereferences them without a null check.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager viewPager;

	/**
	 * Set to 2 before a permission request; onRequestPermissionsResult only resumes the wallpaper
	 * flow for request code 2.
	 */
	private int permissionRequestCode;
	int selectedIndex = -1;

	// region Config Flags
	private boolean scrollToIntentIndex = true;
	/**
	 * Read once when the activity is constructed; it hides the wallpaper menu entries and turns
	 * both wallpaper paths into no-ops.
	 */
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabled = true;
	// endregion

	private final BroadcastReceiver wallpaperChangedReceiver = new WallpaperChangeReceiver();
	/**
	 * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast,
	 * so wallpaper changes made elsewhere do not produce a success toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Only an initial value; onCreate replaces it from saved state or from captionsEnabled.
	 */
	private boolean captionsVisible = captionsEnabled;
	/**
	 * Fetched in onCreate and passed into every fragment the adapter creates.
	 */
	private ContentHelper contentHelper = null;

	private Uri exportPhoto(final int photoIndex, final boolean setAsWallpaper) {
		final String photoPath = getPhotoPath(photoIndex);
		if (photoPath != "") {
			final Uri uri = Uri.parse(photoPath);
			if (uri != null) {
				String fileName = uri.getLastPathSegment();
				// The extension keeps its dot and runs from the last dot, so "beach.jpg" gives
				// ".jpg".
				String extension = fileName.substring(fileName.lastIndexOf("."));
				if (setAsWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						extension = ".jpg";
					}
				}
				final File packageWallpaperFolder;
				// From FROYO on, the public Pictures directory comes from the platform API; older
				// builds assemble the same path by hand under the external storage root.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					packageWallpaperFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Pokey Ball 4K");
				} else {
					packageWallpaperFolder = new File(Environment.getExternalStorageDirectory() +
							File.separator + "Pictures" +
							File.separator + "Pokey Ball 4K");
				}
				// Creates the folder tree on the first export so that the copy below has a target
				// directory.
				if (!packageWallpaperFolder.exists()) {
					packageWallpaperFolder.mkdirs();
				}
				final String photoBasePath = packageWallpaperFolder.getAbsolutePath();

				String newUri = photoBasePath;
				if (photoBasePath != null) {
					// A numbered name is chosen so that earlier exports in the same folder are not
					// overwritten.
					newUri = buildUniqueFileUri(photoBasePath, fileName, extension);
				}

				Uri fileUri = null;
				if (newUri != null) {
					fileUri = Uri.parse(newUri);
				}
				File newFile = null;
				if (fileUri != null) {
					newFile = new File(fileUri.getPath());
				}
				if (newFile != null) {
					try {
						// Streams the asset through its file descriptor, then broadcasts a scan
						// request so that gallery apps can see the new file. An IOException is
						// printed and swallowed, so the caller still receives the Uri.
						copyAssetToFile(getResources().getAssets().openFd(photoPath), newFile);
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				return fileUri;
			}
		}
		return null;
	}

	/**
	 * Looks for a MediaStore image row whose DATA column equals the file's absolute path. When one
	 * is found it returns the content Uri with the row id appended, e.g. id 42 gives
	 * ".../images/media/42". Otherwise, if the file exists, it inserts a row holding only DATA and
	 * returns the insert result; in every other case it returns null.
	 */
	private static Uri findOrInsertMediaUri(Context context, File image) {
		String filePath = image.getAbsolutePath();
		Cursor cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{MediaStore.Images.Media._ID},
				MediaStore.Images.Media.DATA + "=? ",
				new String[] { filePath },
				null);

		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
		} else {
			// The cursor is closed on both branches before returning, including when it matched no
			// row.
			if (cursor != null) {
				cursor.close();
			}
			// Add a new media record
			if (image.exists()) {
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.DATA, filePath);
				return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		return null;
	}

	private static String buildUniqueFileUri(String dir, String prefix, String suffix) {
		String fileName = prefix + suffix;
		File file = new File(dir, fileName);
		int i = 0;
		while (file.exists()) {
			i++;
			fileName = prefix + i + suffix;
			file = new File(dir, fileName);
		}
		return "file://" + dir + File.separator + fileName;
	}

	/**
	 * Runs the wallpaper action through the WRITE_EXTERNAL_STORAGE runtime permission. If the
	 * permission is granted, it sets the current page as wallpaper at once. Otherwise it requests
	 * the permission with code 2, first showing a rationale when the platform asks for one, and
	 * onRequestPermissionsResult resumes the flow.
	 */
	private void saveWithPermissionCheck() {
		permissionRequestCode = 2;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why the permission is needed before asking again
				showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both dialog buttons share this listener; only OK requests the
						// permission, so Cancel ends the flow quietly.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery226986_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				});
			} else {
				// Storage permission has not been granted yet. Request it directly.
				// The wallpaper is set in the ActivityCompat result callback
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// Permission has already been granted
			setAsWallpaper(viewPager.getCurrentItem());
		}
	}

	/**
	 * Ignores indexes outside the adapter's range, which lets onPageScrolled pass position+1 on
	 * the last page. instantiateItem hands back the fragment the adapter already holds for that
	 * position when there is one, and the caption state is then applied to it.
	 */
	private void updateFragment(int index, boolean newState, boolean animate) {
		if (index >= 0 && index < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(viewPager, index);
			if (fragment != null) {
				fragment.setCaptionsVisible(newState, animate);
			}
		}
	}

	/**
	 * Copies the asset with an 8 KB buffer until read returns -1. Both streams are closed in
	 * finally, and any IOException from the copy or from closing is printed and rethrown to the
	 * caller.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File toFilePath)
			throws IOException {
		InputStream in = null;
		OutputStream out = null;

		byte[] buffer;
		try {
			buffer = new byte[8192];
			in = new BufferedInputStream(assetFileDescriptor.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(toFilePath));
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The finally block still runs after this return, so both streams are closed on
			// success too.
			return;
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
	 * Both buttons share one listener, so the listener must tell them apart by the which argument.
	 */
	private void showPermissionRationale(String message, DialogInterface.OnClickListener listener) {
		// Display the dialog
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.create()
				.show();
	}

	/**
	 * Copies the asset into the private files folder under the current time in milliseconds plus
	 * the original extension, e.g. "<millis>.png". It then exposes that file through the file
	 * provider registered as packageName + ".provider" and grants read access to the receiving
	 * app. Any exception during the copy or the Uri lookup yields null, and the callers then start
	 * nothing.
	 */
	private Intent createShareIntent(int photoIndex) {
		if (shareEnabled) {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/*");

			String photoPath = getPhotoPath(photoIndex);
			if (photoPath != "") {
				String ext = photoPath.substring(photoPath.lastIndexOf("."));
				String fileName = System.currentTimeMillis() + ext;
				File privateFile = new File(getFilesDir(), fileName);
				try (InputStream is = getAssets().open(photoPath); FileOutputStream fOutput = new FileOutputStream(privateFile)) {
					byte[] data = new byte[1024];
					int count;
					// The copy loop ends when read returns 0 or -1. Try-with-resources closes both
					// streams before the intent is returned.
					while ((count = is.read(data, 0, 1024)) > 0) {
						fOutput.write(data, 0, count);
					}
					Uri uri;
					uri = FileProviderWrapper.getUriForFile(this.getApplicationContext(), this.getPackageName() + ".provider", privateFile);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
					return shareIntent;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled from share_using; a null share intent passes
	 * through as null.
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
	 * Maps an index to a path under the gallery's asset folder. It returns "" for an out-of-range
	 * index or an empty array entry, and every caller checks for that value before using the path.
	 */
	private String getPhotoPath(int photoIndex) {
		String photoPath = "";
		String[] photoFiles = getResources().getStringArray(R.array.Gallery226986_photo_files);
		if (photoIndex >= 0 && photoIndex < photoFiles.length && photoFiles[photoIndex].length() > 0) {
			photoPath = "Gallery226986/gallery_1071762_893577_226986/" + photoFiles[photoIndex];
		}
		return photoPath;
	}

	/**
	 * Does nothing when wallpaper is disabled. On GINGERBREAD and later, or when a chooser is
	 * supported, it hands off to attachAsWallpaper. Otherwise it streams the asset into
	 * WallpaperManager and sets wallpaperPending first, so that the receiver turns the resulting
	 * broadcast into a success toast.
	 */
	private void setAsWallpaper(int photoIndex) {
		if (!wallpaperEnabled) {
			return;
		}

		// From Gingerbread on, or where a chooser is preferred, offer the image to other apps
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {
			attachAsWallpaper(photoIndex);
		} else {
			// Set as wallpaper directly
			String photoPath = getPhotoPath(photoIndex);
			if (photoPath != "") {
				try {
					wallpaperPending = true;
					InputStream is = getResources().getAssets().open(photoPath);
					WallpaperManager.getInstance(this).setStream(is);
					is.close();
					getActivityTitleForAnalytics();
				} catch (IOException e) {
					// On a failed write the flag is cleared so a later, unrelated wallpaper change
					// does not show a success toast.
					wallpaperPending = false;
					Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Exports the asset as a wallpaper-named file, resolves a MediaStore content Uri for it, and
	 * offers that Uri through ACTION_ATTACH_DATA in a chooser with read and write grants. When no
	 * activity can take the chooser, it uses WallpaperSupport's fallback if there is one, or else
	 * writes the wallpaper directly as setAsWallpaper does.
	 */
	private void attachAsWallpaper(final int photoIndex) {
		if (!wallpaperEnabled) {
			return;
		}

		String photoPath = getPhotoPath(photoIndex);
		if (photoPath != "") {
			// wallpaperEnabled is true here because of the early return above, so the export
			// always uses the "wallpaper" file name.
			Uri mediaUri = exportPhoto(photoIndex, wallpaperEnabled);
			File exportedFile = new File(mediaUri.getPath());
			mediaUri = findOrInsertMediaUri(this, exportedFile);
			if (mediaUri != null) {
				// Offer the full resolution image to apps that can use it
				Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
				attachIntent.setDataAndType(mediaUri, "image/*");
				attachIntent.putExtra("mimeType", "image/*");
				attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
				// NEW_TASK is added to the chooser intent before it is started.
				chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getActivityTitleForAnalytics();
				try {
					startActivity(chooserIntent);
				} catch (ActivityNotFoundException anfe) {
					// No activity could handle the chooser
					if (WallpaperSupport.hasFallback()) {
						WallpaperSupport.launchFallback(this);
					} else {
						// Fall back to setting the wallpaper directly
						try {
							try {
								wallpaperPending = true;
								InputStream is = getResources().getAssets().open(photoPath);
								WallpaperManager.getInstance(this).setStream(is);
								is.close();
								getActivityTitleForAnalytics();
							} catch (IOException e) {
								wallpaperPending = false;
								Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
							}
						} catch (NullPointerException npe) {
							// Ignored
						}
					}
				}
			}
		}
	}

	// region ViewPager.OnPageChangeListener Interface
	@Override
	public final void onPageScrollStateChanged(int state) {

	}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Refreshes both the page at position and the one after it, since both can be on screen
		// while swiping.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}

	@Override
	public final void onPageSelected(int position) {
		viewPager.quickReturnView = null;
		// Reapplies the caption setting to the newly selected page without animation, so the page
		// matches the current toggle.
		updateFragment(position, captionsVisible, false);
	}
	// endregion ViewPager.OnPageChangeListener Interface

	// region Parameter methods
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery226986_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected int getDetailOverridesResId() {
		// The base class's choice is kept unless it is one of the two unpinned styles.
		int detailOverridesResId = super.getDetailOverridesResId();
		// Unpinned styles are replaced by their pinned counterparts
		if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
			detailOverridesResId = R.style.DetailOverrides_PinnedNoImage;
		}
		return detailOverridesResId;
	}

	/**
	 * Indicates whether the content displayed in this Activity should be considered a detail view of
	 * the corresponding parent object.
	 *
	 * @return true, if the Activity shows a details view
	 */
	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Query whether or not the target parent activity can be found and opened.
	 *
	 * @return true if parent target activity is reachable
	 */
	@Override
	protected boolean isParentReachable() {
		return navHelper.isParentReachable(this, "material");
	}

	/**
	 * Whether or not to display a toolbar.
	 *
	 * @return true, if a toolbar will be displayed
	 */
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * @return Reference to the Parent Activity class names as an array of strings.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	// endregion

	// region MivorioActivity methods
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Context menu item selected
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// A position of -1 passes the item to the base class untouched.
		final int pos = viewPager.getCurrentItem();

		if (pos == -1) {
			return super.onContextItemSelected(item);
		}

		// Both context items use item id 0, so the group id set in onCreateContextMenu tells them
		// apart: 1 is wallpaper and 3 is share.
		switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					// The wallpaper item goes through the permission check, which ends in
					// setAsWallpaper for the current page.
					saveWithPermissionCheck();
				}
				return true;
			case 2:
				// No group 2 items are added
				break;
			case 3:
				if (shareEnabled) {
					final Intent shareIntent = createShareChooser(pos);
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Restores the caption flag before the adapter is built, so the first fragments are created
	 * with the right value. It then registers the wallpaper receiver, wires the pager and jumps to
	 * the "index_position" extra when scrollToIntentIndex is set. A missing extra leaves the pager
	 * on its first page.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set Activity title for Custom TitleBar
		setToolbarTitle(R.string.Gallery226986_activity_title);

		final Bundle savedState = savedInstanceState;
		if (savedState != null) {
			// Defaults to visible when the key is absent from the bundle.
			captionsVisible = savedState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsEnabled;
		}

		contentHelper = ContentHelper.getInstance(this);

		IntentFilter wallpaperChanged = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperChangedReceiver, wallpaperChanged);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		viewPager = (PhotoViewPager) findViewById(R.id.pager);

		//get the metrics of the current display
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		//bind the view pager's margin to 16dp
		viewPager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics));

		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);

		//get the id of the item from the intent
		//so that we can scroll to it on create
		int index = -1;
		int paramIndex = -1;
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			paramIndex = extras.getInt("index_position", -1);
			if (scrollToIntentIndex) {
				index = paramIndex;
			}
		}
		if (index != -1) {
			// Jumps without animation so that the activity opens directly on the requested photo.
			viewPager.setCurrentItem(index, false);
		}

		// Load an ad into the content ad layout
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	// Context menu creation
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Group ids 1 (wallpaper) and 3 (share) are the values onContextItemSelected switches on.
		super.onCreateContextMenu(menu, view, menuInfo);

		menu.setHeaderTitle(R.string.photo_context_menu_title);
		if (wallpaperEnabled) {
			menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
		}
		if (shareEnabled) {
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu, removes the entries that are disabled, and then adds Share in code
		// with id R.id.share, which onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

		if (menu != null) {
			if (!captionsEnabled) {
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}

		if (shareEnabled) {
			// Mark Share button to always show
			final MenuItem shareItem = menu.add(
					Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(wallpaperChangedReceiver);
	}

	/**
	 * A caption toggle flips the flag, animates the current page, and then updates every other
	 * position that still has a live fragment without animation. Positions without a reference, or
	 * whose reference was cleared, are skipped; fragments created later take the flag from
	 * getItem.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.captions: {
				captionsVisible = !captionsVisible;
				int current = viewPager.getCurrentItem();
				updateFragment(current, captionsVisible, true);
				PhotoViewerFragment frag;
				for (int i = 0; i < pagerAdapter.getCount(); i++) {
					Fragment fragment = null;
					// The reference can be missing, cleared by destroyItem, or emptied by the
					// garbage collector, and all three end up as a null fragment.
					WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.get(i);
					if (fragmentRef != null) {
						fragment = fragmentRef.get();
					}
					frag = (PhotoViewerFragment) fragment;
					if (i != current && frag != null) {
						frag.setCaptionsVisible(captionsVisible, false);
					}
				}
				return true;
			}
			case R.id.set_as_wallpaper: {
				saveWithPermissionCheck();
				return true;
			}
			case R.id.share: {
				final int pos = viewPager.getCurrentItem();
				final Intent shareIntent = createShareChooser(pos);
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			// Code 2 comes from saveWithPermissionCheck; an empty grantResults array means the
			// request was cancelled, and nothing happens then.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setAsWallpaper(viewPager.getCurrentItem());
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Defaults to visible when the key is missing, matching onCreate.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Stored under the same "CaptionState" key that onCreate and onRestoreInstanceState
			// read.
			savedInstanceState.putBoolean("CaptionState", captionsVisible);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// onCreate casts R.id.pager to PhotoViewPager and contentAdLayout to LinearLayout, so this
		// layout must supply views of those types.
		setContentView(R.layout.photo_main);
	}
	// endregion MivorioActivity methods

	final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Reacts to every wallpaper-changed broadcast but shows a toast only after a direct
			// write from this activity, and clears the flag so each write produces one toast.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	/**
	 * Builds one viewer fragment per photo from the parallel file, title and caption arrays. It
	 * keeps a weak reference per position so that the activity can reach live fragments for
	 * caption toggles without holding them in memory.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Keyed by pager position; entries are never removed, only cleared or replaced.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

		/**
		 * Constructor accepting the fragment manager
		 *
		 * @param fm parent activity fragment manager
		 */
		public PhotoPagerAdapter(final FragmentManager fm) {
			super(fm);
		}

		@Override
		public final void destroyItem(final ViewGroup container, final int position, final Object object) {
			super.destroyItem(container, position, object);
			// Clears the reference but leaves the map entry in place, so the caption loop then
			// reads a null fragment for this position.
			WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
			if (fragmentRef != null) {
				fragmentRef.clear();
			}
		}

		@Override
		public final int getCount() {
			// The page count is the length of the file array; getItem indexes the title and
			// caption arrays by the same position, so those arrays must be at least as long.
			return getResources().getStringArray(R.array.Gallery226986_photo_files).length;
		}

		@Override
		public final Fragment getItem(final int position) {
			final Resources resources = getResources();
			if (resources != null) {
				final String[] photoFiles = resources.getStringArray(R.array.Gallery226986_photo_files);
				final String[] photoTitles = resources.getStringArray(R.array.Gallery226986_photo_titles);
				final String[] photoCaptions = resources.getStringArray(R.array.Gallery226986_photo_captions);
				if (photoFiles != null && photoTitles != null && photoCaptions != null) {
					String filePath = "Gallery226986/gallery_1071762_893577_226986/" + photoFiles[position];
					return PhotoViewerFragment.newInstance(filePath,
							photoTitles[position],
							photoCaptions[position],
							captionsVisible,
							contentHelper);
				}
			}
			// Returned only when resources or one of the arrays are unavailable.
			return null;
		}

		@Override
		public final Object instantiateItem(final ViewGroup container, final int position) {
			// Save for later reference
			final Object itemObj = super.instantiateItem(container, position);
			if (itemObj != null) {
				final PhotoViewerFragment fragment = (PhotoViewerFragment) itemObj;
				// Any older reference for this position is cleared and replaced, so the map points
				// at the fragment the pager currently uses.
				final WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
				if (fragmentRef != null) {
					fragmentRef.clear();
				}
				fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			}
			return itemObj;
		}
	}
}
