/*
 * Shows a gallery's photos, stored as app assets listed in a string-array resource, in a swipeable
 * pager, and lets the user toggle captions, share a photo or set it as wallpaper. The inner pager
 * adapter builds one viewer fragment per asset and keeps weak references to live fragments by
 * position; the caption toggle and the page-change callbacks use them to push the shared
 * captionsShown flag to each page. Sharing copies the asset into internal storage and hands it out
 * through a file provider. Setting a wallpaper first asks for storage write permission, then
 * either copies the asset into the public Pictures folder, registers it with the media store and
 * offers an attach-data chooser, or writes the asset stream straight through WallpaperManager. A
 * receiver registered in onCreate and removed in onDestroy shows a toast when a wallpaper change
 * arrives while a direct write is pending.
 */
package com.mivorio.dev893577.app1071762;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

public class Gallery226983_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Static, so all instances share it; in the code shown it is used only by isParentReachable.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Handles the wallpaper-changed broadcast registered in onCreate. It toasts only while
	 * wallpaperPending is set, which happens only on the direct WallpaperManager path, and then
	 * clears the flag so a later broadcast does not toast again.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	int startPosition = -1;

	PhotoViewPager pager;
	PhotoPagerAdapter pagerAdapter;
	private boolean readIndexFromIntent = true;
	/**
	 * Read once when the activity is constructed; it gates the options and context menu entries
	 * and both wallpaper methods.
	 */
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	private boolean captionsEnabledByDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set to true just before a direct WallpaperManager write; cleared when that write fails or
	 * when the receiver reports the change.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Starts from the default, is then overwritten from saved state in onCreate and
	 * onRestoreInstanceState, and is read by getItem whenever a new page fragment is built.
	 */
	private boolean captionsShown = captionsEnabledByDefault;

	private ContentHelper contentHelper = null;

	/**
	 * Set to 2 by requestWritePermission and used by the rationale dialog;
	 * onRequestPermissionsResult compares against the literal 2, so the two must stay equal.
	 */
	private int permissionRequestCode;

	private Uri copyPhotoToPictures(int photoIndex, boolean isForWallpaper)
	{
		String photoPath = getPhotoPath(photoIndex);
		File targetFile = null;
		if (photoPath != "")
		{
			Uri photoUri = Uri.parse(photoPath);
			if (photoUri != null)
			{
				String baseName = photoUri.getLastPathSegment();
				// Takes everything from the last dot, so an asset named "sunset.png" gives ".png".
				String extension = baseName.substring(baseName.lastIndexOf("."));
				if (isForWallpaper)
				{
					if ((baseName != null) && (!"".equals(baseName)))
					{
						extension = baseName.substring(baseName.lastIndexOf("."));
						baseName = "wallpaper";
					}
					else
					{
						baseName = "wallpaper";
						extension = ".jpg";
					}
				}
				else if ((baseName == null) || ("".equals(baseName)))
				{
					baseName = "image";
					extension = ".jpg";
				}
				File picturesDir;
				// getExternalStoragePublicDirectory exists only from API 8, so older builds put
				// the same Pictures path together by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Pokey Ball 4K");
				}
				else
				{
					picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Pokey Ball 4K");
				}
				// Builds the folder chain on first use so the copy has a place to land.
				if (!picturesDir.exists())
				{
					picturesDir.mkdirs();
				}
				String targetPath = picturesDir.getAbsolutePath();
				if (targetPath != null)
				{
					targetPath = uniqueFileUri(targetPath, baseName, extension);
				}
				Uri targetUri;
				if (targetPath != null)
				{
					targetUri = Uri.parse(targetPath);
					if (targetUri != null)
					{
						targetFile = new File(targetUri.getPath());
					}
				}
				else
				{
					targetUri = null;
				}
				if (targetFile != null)
				{
					try
					{
						// photoPath is relative to the assets folder; openFd works only on assets
						// stored without compression.
						AssetFileDescriptor assetDescriptor = getResources().getAssets().openFd(photoPath);
						copyStream(assetDescriptor, targetFile);
						// Tells the media scanner about the new file so gallery apps can list it.
						Intent scanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", targetUri);
						sendBroadcast(scanIntent);
					}
					catch (IOException copyException)
					{
						copyException.printStackTrace();
					}
				}
				return targetUri;
			}
		}
		return null;
	}

	/**
	 * Looks up the MediaStore image row whose _data column equals the file's absolute path and
	 * returns a content Uri with that row id appended, for example id 42 gives the images content
	 * Uri followed by "/42". When no row matches and the file exists, it inserts a row holding
	 * only _data and returns the new row's Uri; otherwise it returns null.
	 */
	private static Uri findOrInsertMediaUri(Context context, File file)
	{
		String absolutePath = file.getAbsolutePath();
		ContentResolver contentResolver = context.getContentResolver();
		Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] projection = { "_id" };
		String[] selectionArgs = { absolutePath };
		Cursor cursor = contentResolver.query(imagesUri, projection, "_data=? ", selectionArgs, null);
		// The cursor is closed on both the match and the no-match path before leaving the query
		// step.
		if ((cursor != null) && (cursor.moveToFirst()))
		{
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
			return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		if (cursor != null)
		{
			cursor.close();
		}
		if (file.exists())
		{
			ContentValues contentValues = new ContentValues();
			contentValues.put("_data", absolutePath);
			ContentResolver insertResolver = context.getContentResolver();
			Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			return insertResolver.insert(insertUri, contentValues);
		}
		return null;
	}

	// Appends a counter to the name until no file with that name exists in the directory.
	private static String uniqueFileUri(String directory, String baseName, String extension)
	{
		String fileName = baseName + extension;
		File candidate = new File(directory, fileName);
		int counter = 0;
		while (true)
		{
			if (!candidate.exists())
			{
				return "file://" + directory + File.separator + fileName;
			}
			// Counting starts at 1, so with image.jpg and image1.jpg already present the result
			// ends in image2.jpg; the loop has no upper bound.
			counter += 1;
			fileName = baseName + counter + extension;
			candidate = new File(directory, fileName);
		}
	}

	private void requestWritePermission()
	{
		this.permissionRequestCode = 2;
		int permissionState = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		// When the permission is already granted, the wallpaper is set right away with no prompt.
		if (permissionState != PackageManager.PERMISSION_GRANTED)
		{
			// This turns true once the user has denied the request before; then a dialog explains
			// why the permission is needed before asking again.
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE");
			if (!showRationale)
			{
				String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
				ActivityCompat.requestPermissions(this, new String[]{permission}, 2);
			}
			else
			{
				String prompt = getString(R.string.file_save_permission_request);
				showPermissionRationale(prompt, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button asks for the permission.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Gallery226983_Content.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Gallery226983_Content.this.permissionRequestCode);
						}
					}
				});
			}
		}
		else
		{
			int currentItem = this.pager.getCurrentItem();
			setWallpaper(currentItem);
		}
	}

	/**
	 * Ignores indexes outside the adapter's range. instantiateItem returns the fragment the
	 * adapter already holds for that position or builds one through getItem, and it also records
	 * the fragment in the adapter's weak-reference map.
	 */
	private void updatePhotoFragment(int index, boolean captionsShown, boolean animate)
	{
		if ((index >= 0) && (index < this.pagerAdapter.getCount()))
		{
			PhotoViewerFragment localPhotoViewerFragment = (PhotoViewerFragment) this.pagerAdapter.instantiateItem(this.pager, index);
			if (localPhotoViewerFragment != null)
			{
				localPhotoViewerFragment.setCaptionsVisible(captionsShown, animate);
			}
		}
	}

	/**
	 * Copies the asset into the file in 8192-byte chunks and closes both streams in the finally
	 * block. Any IOException, whether from the copy or from closing, is printed and rethrown, so
	 * the caller sees it.
	 */
	private static void copyStream(AssetFileDescriptor in, File out) throws IOException
	{
		InputStream assetStream = null;
		OutputStream fileStream = null;
		try
		{
			assetStream = new BufferedInputStream(in.createInputStream());
			fileStream = new BufferedOutputStream(new FileOutputStream(out));
			int read = 0;
			byte[] buffer = new byte[8192];
			while ((read = assetStream.read(buffer)) != -1)
			{
				fileStream.write(buffer, 0, read);
			}
		}
		catch (IOException io)
		{
			io.printStackTrace();
			throw io;
		}
		finally
		{
			try
			{
				if (assetStream != null)
				{
					assetStream.close();
				}
				if (fileStream != null)
				{
					fileStream.close();
				}
			}
			catch (IOException close)
			{
				close.printStackTrace();
				throw close;
			}
		}
	}

	/**
	 * The same listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showPermissionRationale(String prompt, DialogInterface.OnClickListener click)
	{
		new AlertDialog.Builder(this).setMessage(prompt).setPositiveButton(android.R.string.ok, click).setNegativeButton(android.R.string.cancel, click).create().show();
	}

	/**
	 * Builds a SEND intent for the photo at index, or returns null when sharing is off, the index
	 * has no asset, or anything in the copy or the Uri lookup throws. The asset is copied into the
	 * app's internal files directory under the current time in milliseconds plus the asset's
	 * extension, such as 12345.png, and exposed through a content Uri with authority packageName +
	 * ".provider".
	 */
	private Intent createShareIntent(int index)
	{
		if (this.shareEnabled)
		{
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("image/*");
			String photoPath = getPhotoPath(index);
			if (photoPath != "")
			{
				String extension = photoPath.substring(photoPath.lastIndexOf("."));
				long timestamp = System.currentTimeMillis();
				String shareFileName = timestamp + extension;
				File shareFile = new File(getFilesDir(), shareFileName);
				// Try-with-resources closes both streams, including on the early return and on the
				// exception path.
				try (InputStream inputStream = getAssets().open(photoPath); FileOutputStream fos = new FileOutputStream(shareFile))
				{
					byte[] buffer = new byte[1024];
					while (true)
					{
						// read returns -1 at end of stream; the loop also stops on 0.
						int read = inputStream.read(buffer, 0, 1024);
						if (read <= 0)
						{
							break;
						}
						fos.write(buffer, 0, read);
					}
					Context applicationContext = getApplicationContext();
					String authority = getPackageName() + ".provider";
					Uri contentUri = FileProviderWrapper.getUriForFile(applicationContext, authority, shareFile);
					// Lets the chosen app read the content URI.
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra("android.intent.extra.STREAM", contentUri);
					return shareIntent;
				}
				catch (Exception shareException)
				{
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wraps the share intent in a chooser titled by share_using; a null intent from
	 * createShareIntent is passed on as null.
	 */
	private Intent createShareChooser(int index)
	{
		if (this.shareEnabled)
		{
			Intent shareIntent = createShareIntent(index);
			if (shareIntent != null)
			{
				String chooserTitle = this.getString(R.string.share_using);
				return Intent.createChooser(shareIntent, chooserTitle);
			}
		}
		return null;
	}

	// Returns the "" literal when there is no photo at the index; callers compare against it by reference.
	private String getPhotoPath(int photoIndex)
	{
		Resources resources = getResources();
		String[] photoFiles = resources.getStringArray(R.array.Gallery226983_photo_files);
		String photoPath = "";
		// An index outside the array or a blank array entry both yield "".
		if ((photoIndex >= 0) && (photoIndex < photoFiles.length) && (photoFiles[photoIndex].length() > 0))
		{
			// getItem builds the same asset prefix separately, so the two must change together.
			String path = "Gallery226983/gallery_1071762_893577_226983/" + photoFiles[photoIndex];
			photoPath = path;
		}
		return photoPath;
	}

	/**
	 * On API 9 and above, or when WallpaperSupport reports chooser support, it goes through
	 * setAsWallpaper's copy-and-chooser route. Otherwise it writes the asset stream directly; a
	 * failure clears the pending flag and shows a toast.
	 */
	private void setWallpaper(int photoIndex)
	{
		if (wallpaperEnabled)
		{
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || (WallpaperSupport.isChooserSupported()))
			{
				setAsWallpaper(photoIndex);
			}
			else
			{
				String photoPath = getPhotoPath(photoIndex);
				if (photoPath != "")
				{
					try
					{
						// Set before setStream so the wallpaper-changed broadcast that follows
						// finds the flag and shows the success toast.
						wallpaperPending = true;
						InputStream inputStream = getResources().getAssets().open(photoPath);
						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(inputStream);
						inputStream.close();
						getActivityTitleForAnalytics();
					}
					catch (IOException ioException)
					{
						wallpaperPending = false;
						Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			}
		}
	}

	/**
	 * Copies the photo to public storage, gets a media-store Uri for it and starts an ATTACH_DATA
	 * chooser so another app can apply the image. If no activity can take the chooser, it launches
	 * WallpaperSupport's fallback when one exists, or else writes the asset directly through
	 * WallpaperManager.
	 */
	private void setAsWallpaper(int photoIndex)
	{
		if (wallpaperEnabled)
		{
			String photoPath = getPhotoPath(photoIndex);
			if (photoPath != "")
			{
				// wallpaperEnabled is true on this path, so the copy is named as a wallpaper file.
				Uri fileUri = copyPhotoToPictures(photoIndex, wallpaperEnabled);
				File theFile = new File(fileUri.getPath());
				Uri mediaUri = findOrInsertMediaUri(this, theFile);
				if (mediaUri != null)
				{
					Intent attachIntent = new Intent("android.intent.action.ATTACH_DATA");
					attachIntent.setDataAndType(mediaUri, "image/*");
					attachIntent.putExtra("mimeType", "image/*");
					// Grants the receiving app both read and write permission on the media URI.
					attachIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					String titleString = getString(R.string.set_as_chooser_title);
					Intent chooserIntent = Intent.createChooser(attachIntent, titleString);
					// NEW_TASK lets the chooser start in its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try
					{
						startActivity(chooserIntent);
					}
					catch (ActivityNotFoundException notFoundException)
					{
						if (WallpaperSupport.hasFallback())
						{
							WallpaperSupport.launchFallback(this);
							// Returns so the direct WallpaperManager write below runs only when no
							// fallback exists.
							return;
						}
						try
						{
							if (photoPath != "")
							{
								try
								{
									wallpaperPending = true;
									InputStream inputStream = getResources().getAssets().open(photoPath);
									WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
									wallpaperManager.setStream(inputStream);
									inputStream.close();
									getActivityTitleForAnalytics();
								}
								catch (IOException ioException)
								{
									wallpaperPending = false;
									Toast toast = Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
									toast.show();
								}
							}
						}
						catch (NullPointerException nullPointerException)
						{
							return;
						}
					}
				}
			}
		}
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{
	}

	/**
	 * Pushes the current caption flag, without animation, to the page being left and to the one
	 * sliding in. A page that was off-screen when captions were toggled then matches the flag.
	 * When position + 1 equals the page count, updatePhotoFragment's range check skips it.
	 */
	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		updatePhotoFragment(position, this.captionsShown, false);
		int nextPos = position + 1;
		boolean currShown = this.captionsShown;
		updatePhotoFragment(nextPos, currShown, false);
	}

	@Override
	public final void onPageSelected(int position)
	{
		// Clears the pager's quickReturnView each time a new page is selected.
		this.pager.quickReturnView = null;
		int currPos = position;
		boolean currShown = this.captionsShown;
		updatePhotoFragment(currPos, currShown, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery226983_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	/**
	 * Swaps each unpinned detail style for its pinned counterpart; any other style id passes
	 * through unchanged.
	 */
	@Override
	protected int getDetailOverridesResId()
	{
		int resId = super.getDetailOverridesResId();
		if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (resId == R.style.DetailOverrides_UnpinnedNoImage)
		{
			resId = R.style.DetailOverrides_PinnedNoImage;
		}
		return resId;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The group ids match those set in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
	 * is consumed with no action, and other groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int currentItem = this.pager.getCurrentItem();
		if (currentItem != -1)
		{
			switch (item.getGroupId())
			{
			case 3:
				if (shareEnabled)
				{
					Intent chooserIntent = createShareChooser(currentItem);
					if (chooserIntent != null)
					{
						startActivity(chooserIntent);
					}
				}
				break;
			case 2:
				break;
			case 1:
				if (wallpaperEnabled)
				{
					requestWritePermission();
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery226983_activity_title);
		boolean showCaptions;
		// Restores the caption flag saved under "CaptionState", with true when the key is missing;
		// a fresh start uses the default.
		if (savedInstanceState != null)
		{
			String captionState = "CaptionState";
			showCaptions = savedInstanceState.getBoolean(captionState, true);
		}
		else
		{
			showCaptions = this.captionsEnabledByDefault;
		}
		this.captionsShown = showCaptions;
		ContentHelper helper = ContentHelper.getInstance(this);
		this.contentHelper = helper;
		String wallpaperChanged = "android.intent.action.WALLPAPER_CHANGED";
		IntentFilter wallpaperFilter = new IntentFilter(wallpaperChanged);
		// Must stay paired with the unregisterReceiver call in onDestroy.
		registerReceiver(this.wallpaperReceiver, wallpaperFilter);
		FragmentManager aFragmentManager = getSupportFragmentManager();
		PhotoPagerAdapter thePagerAdapter = new PhotoPagerAdapter(aFragmentManager);
		this.pagerAdapter = thePagerAdapter;
		this.pager = (PhotoViewPager) findViewById(R.id.pager);
		Resources resources = getResources();
		// The margin is in dip, so it scales with density; for example, 16dp at density 2.0
		// becomes 32 pixels.
		float pager_margin_size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, resources.getDisplayMetrics());
		int pageMargin = (int) pager_margin_size;
		this.pager.setPageMargin(pageMargin);
		// The adapter is attached before setCurrentItem below, which needs the adapter's page
		// count.
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);
		boolean readFromIntent = this.readIndexFromIntent;
		if (readFromIntent)
		{
			Intent incomingIntent = this.getIntent();
			Bundle intentBundle = incomingIntent.getExtras();
			int startIndex = -1;
			if (intentBundle != null)
			{
				String indexPos = "index_position";
				startIndex = intentBundle.getInt(indexPos, -1);
			}
			// The "index_position" extra picks the starting page without animation; a missing
			// extra or -1 leaves the pager on page 0.
			if (startIndex != -1)
			{
				this.pager.setCurrentItem(startIndex, false);
			}
		}
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdSettings.AdPlacement placement = AdSettings.AdPlacement.CONTENT;
		AdLoader.loadAd(this, contentAdLayout, placement);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);
		int wallpaperTitle = R.string.photo_context_menu_wallpaper;
		// Group 1 is the group onContextItemSelected routes to the wallpaper permission flow.
		if (wallpaperEnabled)
		{
			menu.add(1, 0, 0, wallpaperTitle);
		}
		if (shareEnabled)
		{
			menu.add(3, 0, 0, R.string.photo_context_menu_share);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
		// Removes inflated entries whose feature is off, so the captions and wallpaper items stay
		// only when enabled.
		if (menu != null)
		{
			boolean captionsEnabled = captionsEnabledByDefault;
			if (!captionsEnabled)
			{
				int localMenuItemCaptions = R.id.captions;
				menu.removeItem(localMenuItemCaptions);
			}
			boolean wallpaperEnabled = this.wallpaperEnabled;
			if (!wallpaperEnabled)
			{
				int localMenuItemSetAsWallpaper = R.id.set_as_wallpaper;
				menu.removeItem(localMenuItemSetAsWallpaper);
			}
		}
		boolean shareEnabled = this.shareEnabled;
		if (shareEnabled)
		{
			int shareMenuItemId = R.id.share;
			int shareMenuItemTitle = R.string.options_menu_share;
			// Added in code with id R.id.share, which onOptionsItemSelected handles by opening the
			// share chooser.
			MenuItem shareMenuItem = menu.add(0, shareMenuItemId, 0, shareMenuItemTitle);
			if (shareMenuItem != null)
			{
				// Share always sits on the toolbar as an icon.
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				int shareMenuItemIcon = R.drawable.ic_share_black_24dp;
				shareMenuItem.setIcon(shareMenuItemIcon);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdSettings.AdPlacement placement = AdSettings.AdPlacement.CONTENT;
		AdLoader.loadAd(this, contentAdLayout, placement);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate.
		unregisterReceiver(this.wallpaperReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		int itemId = item.getItemId();
		switch (itemId)
		{
		// Flips the caption flag, animates the change on the visible page, then updates every
		// other live fragment without animation.
		case R.id.captions:
		{
			boolean captionsWereShown = captionsShown;
			boolean shouldShowCaptions = !captionsWereShown;

			captionsShown = shouldShowCaptions;
			int selectedPhotoIndex = pager.getCurrentItem();
			shouldShowCaptions = captionsShown;
			updatePhotoFragment(selectedPhotoIndex, shouldShowCaptions, true);
			int currPagerItemIndex = 0;

			while (currPagerItemIndex < pagerAdapter.getCount())
			{
				PhotoPagerAdapter adapter = pagerAdapter;
				Fragment fragment = null;
				// The map is keyed by boxed Integer; positions never created have no entry, and
				// references cleared by destroyItem return null.
				WeakReference<Fragment> fragmentRef = adapter.fragments.get(currPagerItemIndex);
				if (fragmentRef != null)
				{
					fragment = fragmentRef.get();
				}
				PhotoViewerFragment currFragment = (PhotoViewerFragment) fragment;

				if (currPagerItemIndex == selectedPhotoIndex)
				{
					// Ignore the currently visible photo.
				}
				else if (currFragment != null)
				{
					shouldShowCaptions = captionsShown;
					currFragment.setCaptionsVisible(shouldShowCaptions, false);
				}
				currPagerItemIndex += 1;
			}
			break;
		}
		case R.id.set_as_wallpaper:
			requestWritePermission();
			break;
		case R.id.share:
		{
			int currentItemIndex = pager.getCurrentItem();
			Intent shareIntent = createShareChooser(currentItemIndex);
			if (shareIntent != null)
			{
				startActivity(shareIntent);
			}
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override public void onRequestPermissionsResult(int rc, String[] permissions, int[] results)
	{
		// Matches request code 2 from requestWritePermission; only the first result is checked
		// because only one permission is requested.
		if (rc == 2)
		{
			// An empty results array means the request was cancelled, so nothing happens.
			if (results.length > 0)
			{
				if (results[0] == PackageManager.PERMISSION_GRANTED)
				{
					int currentItem = this.pager.getCurrentItem();
					setWallpaper(currentItem);
				}
			}
		}
		else
		{
			super.onRequestPermissionsResult(rc, permissions, results);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Reads the caption flag back under the same key and default as onCreate, before the
		// superclass restores view state.
		if (savedInstanceState != null)
		{
			boolean showCaptions;
			String captionState = "CaptionState";
			showCaptions = savedInstanceState.getBoolean(captionState, true);
			this.captionsShown = showCaptions;
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			String captionState = "CaptionState";
			boolean captionsWereShown = this.captionsShown;
			// Saved under "CaptionState", the key read back in onCreate and
			// onRestoreInstanceState.
			outState.putBoolean(captionState, captionsWereShown);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}

	/**
	 * Pager adapter whose pages come from three parallel string arrays: files, titles and
	 * captions. The page count is the file array's length, so the title and caption arrays must be
	 * at least as long. The fragments map keeps a weak reference per position; instantiateItem
	 * replaces it, and destroyItem clears the reference but keeps the key.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(FragmentManager fragmentManager)
		{
			super(fragmentManager);
		}

		@Override
		public final void destroyItem(ViewGroup aContainer, int pagerPosition, Object aFragmentObject)
		{
			super.destroyItem(aContainer, pagerPosition, aFragmentObject);
			WeakReference fragmentRef = this.fragments.get(Integer.valueOf(pagerPosition));
			if (fragmentRef != null)
			{
				fragmentRef.clear();
			}
		}

		@Override
		public final int getCount()
		{
			Resources r = Gallery226983_Content.this.getResources();
			// Reads the resource on each call; the result is the number of pages.
			return r.getStringArray(R.array.Gallery226983_photo_files).length;
		}

		@Override
		public final Fragment getItem(int pagerPosition)
		{
			Resources r = Gallery226983_Content.this.getResources();
			Fragment result = null;
			if (r != null)
			{
				String[] androidAssetSources = r.getStringArray(R.array.Gallery226983_photo_files);
				String[] titles = r.getStringArray(R.array.Gallery226983_photo_titles);
				String[] captions = r.getStringArray(R.array.Gallery226983_photo_captions);
				if ((androidAssetSources != null) && (titles != null) && (captions != null))
				{
					int currPagerPosition = pagerPosition;
					String androidAssetSource = androidAssetSources[currPagerPosition];
					// Must match the prefix used in getPhotoPath so the viewer and the share and
					// wallpaper paths open the same asset.
					String imageAssetPath = "Gallery226983/gallery_1071762_893577_226983/" + androidAssetSource;
					String androidAssetTitle = titles[currPagerPosition];
					String androidAssetCaption = captions[currPagerPosition];
					// New fragments start with the current caption state, so a page built after a
					// toggle is already correct.
					boolean showCaption = captionsShown;
					result = PhotoViewerFragment.newInstance(imageAssetPath,
							androidAssetTitle, androidAssetCaption, showCaption, contentHelper);
				}
			}
			return result;
		}

		@Override
		public final Object instantiateItem(ViewGroup aContainer, int pagerPosition)
		{
			Object o = super.instantiateItem(aContainer, pagerPosition);
			if (o != null)
			{
				PhotoViewerFragment f = (PhotoViewerFragment) o;
				// Any older reference for this position is cleared before the new one is stored.
				WeakReference fragmentRef = this.fragments.get(Integer.valueOf(pagerPosition));
				if (fragmentRef != null)
				{
					fragmentRef.clear();
				}
				this.fragments.put(Integer.valueOf(pagerPosition), new WeakReference<Fragment>(f));
			}
			return o;
		}
	}
}
