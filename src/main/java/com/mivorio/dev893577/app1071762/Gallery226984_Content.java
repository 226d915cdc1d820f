/*
 * Shows the photos bundled in the app's assets as swipeable pages, one PhotoViewerFragment per
 * page. Each page is built from three parallel string-array resources: files, titles and captions.
 * The activity keeps a single caption-visibility flag, saves it across recreation, and pushes it
 * into live pages through updateFragment and the adapter's weak-reference map. The menus lead to
 * share, which copies the asset into private storage and hands it out through a FileProvider Uri.
 * They also lead to set-as-wallpaper, which asks for storage write permission first, then either
 * saves a public copy and offers a set-as chooser or streams the asset straight into
 * WallpaperManager.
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

/**
 * Listens to its own pager so that scrolling and page selection keep the visible pages' captions
 * in step with captionsVisible.
 */
public class Gallery226984_Content extends MivorioActivity implements ViewPager.OnPageChangeListener
{
	/**
	 * Both are assigned in onCreate; the menu, permission and page callbacks dereference them, so
	 * none of those paths may run before onCreate.
	 */
	PhotoPagerAdapter pagerAdapter;
	PhotoViewPager   pager;
	/**
	 * Static, so one helper serves every instance of this activity; only isParentReachable uses
	 * it.
	 */
	private static MivorioActivity.ActivityHelper sharedHelper = new MivorioActivity.ActivityHelper();
	int selectedPosition = -1;
	/**
	 * When true, onCreate opens the page given by the "index_position" intent extra.
	 */
	private boolean restorePosition = true;
	/**
	 * Read once when the activity is constructed; it gates the wallpaper menu and context items
	 * and both wallpaper paths.
	 */
	private boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
	private boolean shareEnabled = true;
	/**
	 * Fresh-start caption state, and when false the captions toggle is removed from the options
	 * menu.
	 */
	private boolean captionsDefault = true;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Set just before a direct WallpaperManager set and cleared by the receiver or on an
	 * IOException, so the success toast appears once per direct set and not for wallpaper changes
	 * made elsewhere.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Written by onCreate, onRestoreInstanceState and the captions toggle; read when pages are
	 * built and on every scroll.
	 */
	private boolean captionsVisible = captionsDefault;
	/**
	 * Null until onCreate; each fragment built by getItem gets this instance.
	 */
	private ContentHelper helper = null;
	
	private Uri saveImage(int index, boolean isWallpaper)
	{
		File dest = null;
		String path = getPhotoPath(index);
		Uri source = null;
		Uri tmp = null;

		if (path != "") {
			source = Uri.parse(path);
		}
		
		if (source != null) {
			String destfileName = source.getLastPathSegment();
			String ext = destfileName.substring(destfileName.lastIndexOf("."));
			
			// For a wallpaper the base name becomes "wallpaper" and the asset's extension is kept,
			// so "sunset.jpg" is saved as wallpaper.jpg, or wallpaper1.jpg if that exists.
			if (isWallpaper) {
				if (destfileName != null && !"".equals(destfileName)) {
					ext = destfileName.substring(destfileName.lastIndexOf("."));
					destfileName = "wallpaper";
				} else {
					destfileName = "wallpaper";
					ext = ".jpg";
				}
			} else {
				if (destfileName == null || "".equals(destfileName)) {
					destfileName = "image";
					ext = ".jpg";
				}
			}
			
			File dir;
			// API 8 and up ask the platform for the public Pictures folder; older builds assemble
			// the same location from the storage root.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Pokey Ball 4K");
			else
				dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Pokey Ball 4K");
			if (!dir.exists()) {
				// Creates the folder and any missing parents on the first save.
				dir.mkdirs();
			}
			String destPath = dir.getAbsolutePath();
			if (destPath != null) {
				destPath = uniqueFilePath(destPath, destfileName, ext);
			}
			if (destPath != null) {
				tmp = Uri.parse(destPath);
				if (tmp != null) {
					dest = new File(tmp.getPath());
				}
			}
			if (dest != null) {
				try {
					// openFd takes the asset-relative path; AssetManager throws for assets stored
					// compressed, which lands in the catch.
					AssetFileDescriptor assetfd = getResources().getAssets().openFd(path);
					copyAssetToFile(assetfd, dest);
					
					// Asks the media scanner to index the new file so other apps can list it.
					Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					mediaScanIntent.setData(tmp);
					this.sendBroadcast(mediaScanIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return tmp;
	}
	
    /**
     * Returns a content Uri for file in the external images table. It reuses a row whose DATA
     * column equals the absolute path, inserts a row with only DATA when the file exists, and
     * otherwise returns null. A matching row with id 42 gives EXTERNAL_CONTENT_URI plus "/42".
     */
    private static Uri insertMediaUri(Context context, File file) {
        String path = file.getAbsolutePath();

        // Check to see if image already exists
        Cursor c = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.ImageColumns.DATA + "=? ",
                new String[] { path }, null);

        // An empty cursor fails moveToFirst; the cursor is closed on both branches.
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            c.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(id));
        }
        if (c != null) {
            c.close();
        }
        if (file.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        return null;
    }

	private static String uniqueFilePath(String path, String name, String ext)
	{
		String fileName = name + ext;
		File file = new File(path, fileName);
		int count = 0;
		
		while (file.exists()) {
			count++;
			fileName = name + count + ext;
			file = new File(path, fileName);
		}
		
		path = "file://" + path + File.separator + fileName;
				
		return path;
	}
	/**
	 * Matched in onRequestPermissionsResult to resume the wallpaper flow.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS_SAVE_IMAGE = 2;
	private int permissionRequestCode;
	/**
	 * Entry point for both wallpaper menu items. With WRITE_EXTERNAL_STORAGE already granted,
	 * setWallpaper runs at once; otherwise it runs later from onRequestPermissionsResult. When the
	 * system says a rationale is due, the request is only made after the user taps OK.
	 */
	private void requestStoragePermission()
	{
		// Check if we have write permission
		permissionRequestCode = 	REQUEST_CODE_ASK_PERMISSIONS_SAVE_IMAGE;
		int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (writePermission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show Rationale
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The same listener serves both buttons, so only the positive one triggers
						// the request; cancel does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Gallery226984_Content.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						}
					}
				};
				showRationaleDialog(message, listener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_ASK_PERMISSIONS_SAVE_IMAGE);
			}
		} else {
			setWallpaper(pager.getCurrentItem());
		}
	}
	
	/**
	 * instantiateItem hands back the fragment the adapter already holds for position, or builds
	 * one through getItem. The bounds check stops onPageScrolled's position + 1 from reaching past
	 * the last page. apply is passed to the fragment unchanged.
	 */
	private void updateFragment(int position, boolean captions, boolean apply)
	{
		if (position >= 0 && position < pagerAdapter.getCount()) {
			PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
			if (fragment != null) {
				fragment.setCaptionsVisible(captions, apply);
			}
		}
		
	}

	/**
	 * Streams the asset in 8 KB chunks. Errors are printed and rethrown so saveImage skips the
	 * media scan. Both streams are closed in finally, and closing the buffered output flushes it.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetfd, File dest) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try {
			byte[] buffer = new byte[8192];
			int read;
			is = new BufferedInputStream(assetfd.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(dest));

			while ((read = is.read(buffer)) != -1) {
				os.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
		
	}

	/**
	 * Receives every ACTION_WALLPAPER_CHANGED broadcast, but only toasts when wallpaperPending
	 * shows this activity set the wallpaper directly.
	 */
	final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast toast = Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG);
				toast.show();
				wallpaperPending = false;
			}
			
		}
	};
	
	/**
	 * Builds pages from the resource arrays and remembers the fragment last instantiated at each
	 * position.
	 */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references let the caption toggle reach pages still alive without keeping destroyed
		 * pages in memory; destroyItem clears the reference but keeps the key.
		 */
		Map<Integer, WeakReference<Fragment>> fragments = new HashMap<Integer, WeakReference<Fragment>>();
		
		public PhotoPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override 
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			super.destroyItem(container, position, object);
		
			WeakReference<Fragment> fragRef = fragments.get(position);
			if (fragRef != null) {
				fragRef.clear();
			}
		}
		
		/**
		 * The page count is the number of photo file entries; the titles and captions arrays must
		 * be at least as long, or getItem indexes past their end.
		 */
		@Override
		public int getCount()
		{
		    Resources res = getResources();
			String[] photos = res.getStringArray(R.array.Gallery226984_photo_files);
			return photos.length;
		}
		
		@Override
		public Fragment getItem(int position)
		{
			Resources res = getResources();
			if (res != null) {
				String[] photos = res.getStringArray(R.array.Gallery226984_photo_files);
				if (photos != null) {
					String[] titles = res.getStringArray(R.array.Gallery226984_photo_titles);
					if (titles != null) {
						String[] captions = res.getStringArray(R.array.Gallery226984_photo_captions);
						if (captions != null) {
							// Uses the same asset folder prefix as getPhotoPath, and the caption
							// flag current at the moment the page is built.
							return PhotoViewerFragment.newInstance("Gallery226984/gallery_1071762_893577_226984/" + photos[position], titles[position], captions[position], captionsVisible, helper);
						}
					}
				}
			}
			
			return null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			Object obj = super.instantiateItem(container, position);
			if (obj != null) {
				PhotoViewerFragment fragment = (PhotoViewerFragment) obj;
				WeakReference<Fragment> fragRef = fragments.get(position);
				if (fragRef != null) {
					fragRef.clear();
				}
				
				// Replaces any older reference for this position, so the map holds only the latest
				// fragment per page.
				fragments.put(position, new WeakReference<Fragment>(fragment));
			}
			return obj;
		}
		
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null) {
			// onCreate and onRestoreInstanceState read this key back with true as the default.
			outState.putBoolean("CaptionState", captionsVisible);
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null) {
			// Runs after onCreate, which has already read the same key.
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery226984_activity_title);
		
		// Caption state is settled before the adapter exists so the first pages are built with it.
		if (savedInstanceState != null) {
			captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
		} else {
			captionsVisible = captionsDefault;
		}
		
		helper = ContentHelper.getInstance(this);
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(wallpaperReceiver, filter);
		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
		// The cast requires the pager view in photo_main to be a PhotoViewPager.
		pager = (PhotoViewPager) findViewById(R.id.pager);
       // Set a 16dp margin between pages
       pager.setPageMargin((int) TypedValue.applyDimension(
    	       TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
       pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(this);
		if (restorePosition) {
			Bundle savedState = getIntent().getExtras();
			int curItem = -1;
			if (savedState != null) {
				curItem = savedState.getInt("index_position", -1);
			}
			// A missing extra or -1 leaves the pager on its first page; otherwise it jumps there
			// without animation.
			if (curItem != -1) {
				pager.setCurrentItem(curItem, false);
			}
		}
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad loads into the same layout again.
		AdLoader.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
		
	}

	// Page scroll state changed
	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	// Page scrolled
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
		// While dragging, the current page and the one to its right can both be on screen, so both
		// are synced without applying.
		updateFragment(position, captionsVisible, false);
		updateFragment(position + 1, captionsVisible, false);
	}

	// Page selected
	@Override
	public void onPageSelected(int position)
	{
		pager.quickReturnView = null;
		
		// The newly selected page picks up the current caption state.
		updateFragment(position, captionsVisible, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null) {
			// Items are removed after inflation, so the menu resource must define both ids.
			if (!captionsDefault) {
				menu.removeItem(R.id.captions);
			}

			if (!wallpaperEnabled) {
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		
		if (shareEnabled) {
			// Share is added in code rather than from the menu resource and is shown in the
			// toolbar when there is room.
			MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	


	@Override
	protected int getDetailOverridesResId()
	{
		int themeId = super.getDetailOverridesResId();
		
		// Maps the two unpinned styles to their pinned counterparts; any other style id is
		// returned unchanged.
		if (themeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
			return R.style.DetailOverrides_PinnedWithBackgroundImage;
		} else if (themeId == R.style.DetailOverrides_UnpinnedNoImage) {
			return R.style.DetailOverrides_PinnedNoImage;
		} else {
			return themeId;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.captions:
			captionsVisible = !captionsVisible;
			int curPosition = pager.getCurrentItem();
			// The visible page gets apply true; other pages still alive are updated with false
			// below, and pages rebuilt later read captionsVisible in getItem.
			updateFragment(curPosition, captionsVisible, true);
			for (int i = 0; i < pagerAdapter.getCount(); i++) {
				Fragment cached = null;
				WeakReference<Fragment> fragRef = pagerAdapter.fragments.get(i);
				if (fragRef != null) {
					// A cleared reference yields null, which the check below skips.
					cached = fragRef.get();
				}
				PhotoViewerFragment fragment = (PhotoViewerFragment) cached;
				if (i != curPosition && fragment != null) {
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}
			handled = true;
			break;
		case R.id.set_as_wallpaper:
			// Goes through the permission check, which calls setWallpaper once writing is allowed.
			requestStoragePermission();
			handled = true;
			break;
		case R.id.share:
			Intent shareChooser = createShareChooser(pager.getCurrentItem());
			// A null chooser means sharing is off or the copy failed, and nothing is started.
			if (shareChooser != null) {
				startActivity(shareChooser);
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		
		return handled;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adLayout, AdSettings.AdPlacement.CONTENT);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
		super.onCreateContextMenu(menu, v, menuInfo);
    	// Items are told apart by group id: 1 is wallpaper and 3 is share.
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
       // Acts on the page currently shown by the pager.
       int curItem = pager.getCurrentItem();
       
       if (curItem != -1) {

	       switch(item.getGroupId()) {
	          case 1:
	          {
	        	  if (wallpaperEnabled) {
	        		  requestStoragePermission();
				  }
	 	          break;
	          }
	          // No item is added in group 2, so this case only returns true.
	          case 2:
	          {
	    	      break;
	          }
	          case 3:
	          {
	        	  if (shareEnabled) {
	        		  Intent shareIntent = createShareChooser(curItem);
	        		  if (shareIntent != null) {
	        			  startActivity(shareIntent);
					  }
	        		  
	    		  }
	    	      break;
	          }
	          default:
	          {
	        	 return super.onContextItemSelected(item);
	          }
	       }
       }
	   else {
		   return super.onContextItemSelected(item);
	   }
       
       return true;
    }
	
	/**
	 * One listener handles both buttons; it tells them apart by the which argument.
	 */
	private void showRationaleDialog(String message, DialogInterface.OnClickListener okListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener)
		.setNegativeButton(android.R.string.cancel, okListener)
		.create()
		.show();
	}
	
	/**
	 * Copies the asset into private storage under the current time in milliseconds plus the
	 * asset's extension, such as "<millis>.png". It then shares that copy through
	 * FileProviderWrapper with authority package name + ".provider" and a read grant. Any
	 * exception, and an empty path, returns null.
	 */
	private Intent createShareIntent(int position)
	{
		Intent intent = null;
		
		if (shareEnabled) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/*");
			String path = getPhotoPath(position);
			 
			if (path != "") {
				 String ext = path.substring(path.lastIndexOf("."));
				 String destPath = System.currentTimeMillis() + ext;
				 File  file = new File(getFilesDir(),destPath);
				 
				 try (InputStream inputStream = getAssets().open(path); FileOutputStream fileOutputStream = new FileOutputStream(file)) {
					byte[] buffer = new byte[1024];
	                 
					int count = 0;
					// Copies in 1 KB chunks until read reports no more bytes.
					while ((count = inputStream.read(buffer, 0, 1024)) > 0) {
						fileOutputStream.write(buffer, 0, count);
					}

					 Uri newUri=FileProviderWrapper.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file);
					
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.putExtra(Intent.EXTRA_STREAM, newUri);
						
				} catch (Exception e) {
					intent = null;
				}
				 
			} else {
				intent = null;
			}
			
		}
		
		return intent;
	}
	
	/**
	 * Wraps the share intent in a chooser titled share_using; returns null when sharing is off or
	 * the intent could not be built.
	 */
	private Intent createShareChooser(int position)
	{
		Intent chooser = null;

		if (shareEnabled) {
			Intent intent = createShareIntent(position);
			if (intent != null) {
				chooser = Intent.createChooser(intent, getString(R.string.share_using));
			}

		}

		return chooser;
	}

	/**
	 * Returns the asset-relative path of the photo at position, or an empty string when position
	 * is out of range or the entry is empty; callers test for that empty string.
	 */
	private String getPhotoPath(int position)
	{
		String path = "";
		
		Resources res = getResources();
		
	    String[] photos = res.getStringArray(R.array.Gallery226984_photo_files);;
		if (position >= 0 &&  position < photos.length) {
			if (photos[position].length() > 0) {
				path = "Gallery226984/gallery_1071762_893577_226984/" + photos[position];
			}
		}
		
		return path;
	}
	
	/**
	 * On API 9 and up, or when WallpaperSupport reports chooser support, the image goes through the
	 * system set-as chooser. Otherwise it is set directly with WallpaperManager.
	 */
	private void setWallpaper(int position)
	{
		if (wallpaperEnabled) {

			 // The chooser path also needs the storage permission, because setImageAs writes a
			 // public copy first.
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperSupport.isChooserSupported()) {

				 setImageAs(position);
			 } else {

				 String path = getPhotoPath(position);
			
				if (path != "") {
					try {
						// Set before setStream so the receiver can toast when the change broadcast
						// arrives; the catch resets it.
						wallpaperPending = true;
						InputStream imageStream = getResources().getAssets().open(path);
						
						WallpaperManager wpm = WallpaperManager.getInstance(Gallery226984_Content.this);
						wpm.setStream(imageStream);
						imageStream.close();
						getActivityTitleForAnalytics();
						
					} catch (IOException e) {
						wallpaperPending = false;
						Toast toast = Toast.makeText(Gallery226984_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
						toast.show();
					}
				}
			 }

		}
	}
	
	/**
	 * Saves a public copy, registers it in MediaStore, and offers ACTION_ATTACH_DATA on the
	 * content Uri so the user picks an app. If no activity handles it, WallpaperSupport's
	 * fallback is used when present, else WallpaperManager directly.
	 */
	private void setImageAs(int position)
	{
		if (wallpaperEnabled) {

			String path = getPhotoPath(position);
			if (path != "") {
				// wallpaperEnabled is true inside this branch, so the copy is saved under the
				// "wallpaper" base name.
				Uri destUri = saveImage(position, wallpaperEnabled);
				Uri mediaUri = insertMediaUri(this, new File(destUri.getPath()));
				if (mediaUri != null) {
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					setAsIntent.setDataAndType(mediaUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					// Lets the chosen app read and write the MediaStore row through the content
					// Uri.
					setAsIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = null;
					chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					// Needed because the chooser is launched with its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException ex) {
						if (WallpaperSupport.hasFallback()) {
							WallpaperSupport.launchFallback(this);
						} else {
							try {
								if (path != "") {
									try {
										// Same direct WallpaperManager path as setWallpaper's
										// pre-chooser branch, used when no activity handles the
										// set-as intent and WallpaperSupport has no fallback.
										wallpaperPending = true;
										InputStream imageStream = getResources().getAssets().open(path);
										
										WallpaperManager wpm = WallpaperManager.getInstance(Gallery226984_Content.this);
										wpm.setStream(imageStream);
										imageStream.close();
										getActivityTitleForAnalytics();
										
									} catch (IOException e) {
										wallpaperPending = false;
										Toast toast = Toast.makeText(Gallery226984_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG);
										toast.show();
									}
								}
							} catch (NullPointerException npe) {
								
							}
						}
					}
				}
			}

		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_SAVE_IMAGE:
				// Denial or an empty result array, as from a canceled request, does nothing; on a
				// grant the page shown when the result arrives is used.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pager.getCurrentItem());
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	
	@Override
	public void onResume()
	{
		super.onResume();

	}
	
	@Override
	public void onPause()
	{
		super.onPause();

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
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
	    // Also called, with its result unused, after each wallpaper attempt.
	    return getString(R.string.Gallery226984_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
	    return "Photo";
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
		
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static helper with this activity and the literal "material".
		return sharedHelper.isParentReachable(this, "material");
	}
	
}
