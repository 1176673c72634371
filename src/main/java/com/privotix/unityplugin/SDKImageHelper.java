/*
 * Lets a Unity game get a square image from the camera or gallery, cropped and saved as JPEG
 * files, and sends their paths back by message. TakePhoto or OpenAlbum stores the save settings in
 * static fields and starts a chooser with request code 11 or 12. The host activity must forward
 * results to onActivityResult, which writes backup JPEGs and then starts a crop with request code
 * 13 via startPhotoZoom. The crop result is decoded or copied into the save directory, and its
 * path goes to the named Unity object as OnGetImage, plus OnGetHDImage when HD cropping is on. All
 * state is static, so Init or SetImageHelper must run first, and only one pick at a time is
 * tracked.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SDKImageHelper
{
    private static String TAG = "SDKImageHelper";
    /**
     * Final images whose paths are sent to Unity; the HD name is written only when HD cropping is
     * on.
     */
    private static final String SAVE_FILE_NAME = "sdk_image.jpg";
    private static final String SAVE_HDFILE_NAME = "sdk_image_hd.jpg";

	/**
	 * Backups written from the camera or gallery image before cropping; no message is sent for
	 * them.
	 */
	private static final String SAVE_BACKUP_FILE_NAME = "sdk_backup_image.jpg";
	private static final String SAVE_BACKUP_HDFILE_NAME = "sdk_backup_image_hd.jpg";

    /**
     * Crop output side in pixels. It starts at 150 and is replaced only by a call that asks for
     * HD, so a later non-HD call keeps the last HD size.
     */
    private static int mCropSize = 150;
    /**
     * Held without a trailing separator, because the paths sent to Unity are built as mSaveDir +
     * "/" + name.
     */
    private static String mSaveDir = "";
    private static String mGameObjectName = "SDKImageHelper";
    private static boolean mCropHDImage;

    /**
     * Camera target. On API 29+ the camera writes through mTempUri, a new MediaStore entry, so
     * mTempFile is read back only below API 29.
     */
    private static File mTempFile;
    private static Uri mTempUri;
    /**
     * Crop output, set by startPhotoZoom and read when request 13 returns; mCropFileUri is also
     * the fallback when the crop result carries no URI.
     */
    private static File mCropFile;
    private static Uri mCropFileUri;

    /**
     * Used for every intent, content query and permission grant, so Init or SetImageHelper must
     * set it before any picking call.
     */
    private static Activity mActivity;

    public static void Init(Activity activity, String gameObjectName)
    {
        mActivity = activity;
        mGameObjectName = gameObjectName;
    }

    /**
     * Same as Init, but takes the activity Unity is running, so script code only has to pass the
     * receiver name.
     */
    public static void SetImageHelper(String gameObjectName)
    {
        mActivity = UnityPlayer.currentActivity;
        mGameObjectName = gameObjectName;
    }

    // TAKE PHOTO FUNCTION
    public static void TakePhoto(String saveDir, boolean cropHDImage, int hdCropSize)
    {
        // These settings stay in effect through the camera or gallery step and the crop step that
        // follow.
        mSaveDir = saveDir;
        mCropHDImage = cropHDImage;

        if (mCropHDImage)
        {
            mCropSize = hdCropSize;
        }

        // Strips one trailing separator, e.g. "/sdcard/imgs/" becomes "/sdcard/imgs", so the built
        // paths get a single slash.
        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
        {
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }

        try
        {
			// The temp file and its URI are made first so the camera has a target; see
			// getUriFromFile for the API 29+ case.
			mTempFile = createNewFile(mSaveDir, "temp_image.jpg");
			mTempUri = getUriFromFile(mTempFile);

            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            intent.putExtra("output", mTempUri);
            // Lets the camera app write into mTempUri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 11 routes the result to the camera branch of onActivityResult.
            mActivity.startActivityForResult(Intent.createChooser(intent, "Take Picture"), 11);
        }
        catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "TakePhoto, error: " + th.toString());
            }
        }
    }

    /**
     * Same setup as TakePhoto, but no temp file is made, because the gallery returns the URI of
     * the chosen image; request code 12 routes the result.
     */
    public static void OpenAlbum(String saveDir, boolean cropHDImage, int hdCropSize)
    {
        mSaveDir = saveDir;
        mCropHDImage = cropHDImage;

        if (mCropHDImage)
        {
            mCropSize = hdCropSize;
        }

        if (mSaveDir.endsWith("/") || mSaveDir.endsWith("\\"))
        {
            mSaveDir = mSaveDir.substring(0, mSaveDir.length() - 1);
        }

        try
        {
            Intent intent = new Intent("android.intent.action.PICK", null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
            mActivity.startActivityForResult(Intent.createChooser(intent, "Phone Gallery"), 12);
        }
        catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "OpenAlbum, error: " + th.toString());
            }
        }
    }

    /**
     * Codes 11 and 12 save backups and start the crop, code 13 stores the crop and notifies Unity,
     * and other codes are ignored. An exception outside the inner catches is logged, and no
     * message is sent.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            if (Utile.isDebug())
            {
                Utile.LogDebug(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
            }

            // A cancelled step returns here without any message to Unity.
            if (resultCode == Activity.RESULT_CANCELED)
            {
                return;
            }

            if (requestCode == 11)
            {
                if (Utile.isDebug())
                {
                    Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOHRAPH");
                }
				
				// On API 29+ the photo lives in the MediaStore entry behind mTempUri; below that
				// the crop gets the URI that AndroidUtile makes for mTempFile, while decoding
				// reads the file path.
				Uri cameraUri = (Build.VERSION.SDK_INT >= 29) ? mTempUri : AndroidUtile.GetFileUri(mActivity, mTempFile);

				try
				{
					Bitmap backupBitmap;
					Bitmap hdBackupBitmap;
					// With HD on, two backups are kept, e.g. with hdCropSize 512 the photo is
					// decoded once for 150 and once for 512. A null decode makes SaveBitmap throw;
					// the catch below logs it, and the crop still starts.
					if (mCropHDImage)
					{
						if(Build.VERSION.SDK_INT >= 29)
						{
							backupBitmap = GetBitmapFromUri(cameraUri, 150, 150);
							hdBackupBitmap = GetBitmapFromUri(cameraUri, mCropSize, mCropSize);
						}
						else
						{
							backupBitmap = SDKImageHelper.GetBitmapFromPath(mTempFile.getAbsolutePath(), 150, 150);
							hdBackupBitmap = SDKImageHelper.GetBitmapFromPath(mTempFile.getAbsolutePath(), mCropSize, mCropSize);
						}					
						File targetBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
						SaveBitmap(backupBitmap, targetBackupFile);

						File targetHDBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_HDFILE_NAME);
						SaveBitmap(hdBackupBitmap, targetHDBackupFile);
					}
					else
					{
						if(Build.VERSION.SDK_INT >= 29)
						{					
							cameraUri = mTempUri;
							backupBitmap = GetBitmapFromUri(cameraUri, mCropSize, mCropSize);
						}
						else
						{
							backupBitmap = SDKImageHelper.GetBitmapFromPath(mTempFile.getAbsolutePath(), mCropSize, mCropSize);
						}					
					
						File targetBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
						SaveBitmap(backupBitmap, targetBackupFile);
					}
				}
				catch(Exception e)
				{
					if (Utile.isDebug())
					{
						Utile.LogDebug(TAG, "onActivityResult, Utile.PHOTOHRAPH, Exception: " + e);
					}
				}

                // Runs even when the backups failed.
                startPhotoZoom(cameraUri);
            }
            else if (requestCode == 12)
            {
                if (data != null)
                {
					if (Utile.isDebug())
					{
						Utile.LogDebug(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM");
					}

					// When getData is empty, the action string is parsed as the URI.
					Uri albumUri = data.getData();
					if (albumUri == null)
					{
						albumUri = Uri.parse(data.getAction());
					}

					try
					{
						// Same backup rule as the camera branch, but it always decodes through the
						// content URI, whatever the API level.
						if (mCropHDImage)
						{
							Bitmap backupBitmap = GetBitmapFromUri(albumUri, 150, 150);
							Bitmap hdBackupBitmap = GetBitmapFromUri(albumUri, mCropSize, mCropSize);

							File targetBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
							SaveBitmap(backupBitmap, targetBackupFile);

							File targetHDBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_HDFILE_NAME);
							SaveBitmap(hdBackupBitmap, targetHDBackupFile);
						}
						else
						{
							Bitmap backupBitmap = GetBitmapFromUri(albumUri, mCropSize, mCropSize);
							File targetBackupFile = createNewFile(mSaveDir, SAVE_BACKUP_FILE_NAME);
							SaveBitmap(backupBitmap, targetBackupFile);
						}
					}
					catch(Exception e)
					{
						if (Utile.isDebug())
						{
							Utile.LogDebug(TAG, "onActivityResult, Utile.PHOTOZOOM, Exception: " + e);
						}
					}
					startPhotoZoom(albumUri);
                }
                else
                {
                    if (Utile.isDebug())
                    {
                        Utile.LogError(TAG, "onActivityResult, requestCode: Utile.PHOTOZOOM, data is null");
                    }
                }
            }
            else if (requestCode == 13)
            {
                // The result URI comes from the data, then from a non-empty action string, then
                // from mCropFileUri, the output target given to the crop app.
                Uri takeUri = (data != null) ? data.getData() : null;
                if (takeUri == null && data != null)
                {
					String dataAction = data.getAction();
					if(dataAction != null && !dataAction.isEmpty())
					{
						takeUri = Uri.parse(dataAction);
					}
                }

				if(takeUri == null)
				{
					takeUri = mCropFileUri;
				}

                if (mCropHDImage)
                {
                    File targetLocalFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
                    File targetLocalFileHD = createNewFile(mSaveDir, SAVE_HDFILE_NAME);

					// The small image is always decoded at 150 pixels, from the result URI on API
					// 29+ or from mCropFile below.
					Bitmap localBitmap = (Build.VERSION.SDK_INT >= 29) ? 
						GetBitmapFromUri(takeUri, 150, 150) : 
						SDKImageHelper.GetBitmapFromPath(mCropFile.getAbsolutePath(), 150, 150);

					SaveBitmap(localBitmap, targetLocalFile);
					String local_image_path = mSaveDir + "/" + SAVE_FILE_NAME;
					// OnGetImage is sent before the HD step, so Unity gets the small image even if
					// the HD decode or copy then fails.
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", local_image_path);

					if(Build.VERSION.SDK_INT >= 29)
					{
						// A null decode here makes SaveBitmap throw; the outer catch logs it, and
						// OnGetHDImage is not sent.
						Bitmap hdBitmap = GetBitmapFromUri(takeUri, mCropSize, mCropSize);
						SaveBitmap(hdBitmap, targetLocalFileHD);
					}
					else
					{
						// Below API 29 the crop app wrote straight into mCropFile at the requested
						// outputX/outputY, so the file is copied without re-decoding. A failed copy
						// sends nothing, as a failed decode does.
						if (!copyFile(mCropFile, targetLocalFileHD)) return;
					}

					String local_hdimage_path = mSaveDir + "/" + SAVE_HDFILE_NAME;
					UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetHDImage", local_hdimage_path);
                }
                else
                {
                    File targetLocalFile = createNewFile(mSaveDir, SAVE_FILE_NAME);
					
					// On API 29+ the crop result is decoded and re-encoded at mCropSize; below
					// that the crop file is copied unchanged.
					if(Build.VERSION.SDK_INT >= 29)
					{
						Bitmap localBitmap = GetBitmapFromUri(takeUri, mCropSize, mCropSize);
						SaveBitmap(localBitmap, targetLocalFile);
					}
					else
					{
						if (!copyFile(mCropFile, targetLocalFile)) return;
					}
					
                    String local_image_path = mSaveDir + "/" + SAVE_FILE_NAME;
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnGetImage", local_image_path);
                }
            }
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "onActivityResult, Exception: " + e);
            }
        }
    }

    // ====================================private===================================== //
    private static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Makes a fresh crop target and starts a square crop of uri with request code 13. It sizes the
     * output to mCropSize and asks for it in that file, not in the result intent. Errors are
     * logged, and then nothing comes back to onActivityResult.
     */
    private static void startPhotoZoom(Uri uri)
    {
        try
		{			
			mCropFile = createNewFile(mSaveDir, "crop_image.jpg");	
			mCropFileUri = getUriFromFile(mCropFile);

			Intent intent = new Intent("com.android.camera.action.CROP");			
			if (Build.VERSION.SDK_INT >= 24)
			{
				// Gives the crop app read access to the source URI set as the intent data below.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
			intent.putExtra("output", mCropFileUri);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", mCropSize);
			intent.putExtra("outputY", mCropSize);
			intent.putExtra("return-data", false);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);

			// Intent flags cover only the data URI, so write access to the output URI is granted
			// to each activity that can handle the crop intent.
			List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				mActivity.grantUriPermission(packageName, mCropFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}
			
			if(Utile.isDebug())
			{
				Utile.LogDebug(TAG, "startPhotoZoom, mCropFileUri: " + mCropFileUri);
			}
		
			mActivity.startActivityForResult(Intent.createChooser(intent, "Crop"), 13);
        }
        catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "startPhotoZoom, error: " + th.toString());
            }
        }
    }

    /**
     * Picks a sample size from the longer side divided by the requested size, using integer
     * division. E.g. a 4000x3000 image with 150 requested gives 4000 / 150 = 26; a 1000x1000
     * square gives 1000 / 150 = 6; an image no larger than the request gives 1. The callers shown
     * pass equal width and height.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth)
    {
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;
        if (width > height)
        {
            if (width > reqWidth)
            {
                inSampleSize = width / reqWidth;
            }
        }
        else if (width < height)
        {
            if (height > reqHeight)
            {
                inSampleSize = height / reqHeight;
            }
        }
        else
        {
            if (width > reqWidth)
            {
                inSampleSize = height / reqHeight;
            }
        }

        // Keeps the result at least 1, e.g. for a negative requested size. A zero requested size
        // with a larger image throws ArithmeticException in the division above.
        if (inSampleSize <= 0)
        {
            inSampleSize = 1;
        }

        return inSampleSize;
    }

    /**
     * Runs a bounds-only decode of the file to read its size without loading pixels, then clears
     * inJustDecodeBounds so the same options can drive the real decode.
     */
    public static BitmapFactory.Options GetBitmapOptions(String pathName, int reqWidth, int reqHeight)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Two-pass decode of a file path, downsampled toward the requested size.
     */
    public static Bitmap GetBitmapFromPath(String pathName, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = GetBitmapOptions(pathName, reqWidth, reqHeight);
        return BitmapFactory.decodeFile(pathName, options);
    }

    /**
     * Opens uri read-only and decodes it, downsampled, returning null on any failure or when no
     * descriptor opens. The descriptor is closed in the finally block whether or not decoding
     * succeeds.
     */
    private static Bitmap GetBitmapFromUri(Uri uri, int reqWidth, int reqHeight)
    {
		ParcelFileDescriptor parcelFileDescriptor = null;
        try
        {
			Bitmap image = null;
        
			try
            {
				parcelFileDescriptor = mActivity.getContentResolver().openFileDescriptor(uri, "r");
				if (parcelFileDescriptor != null && parcelFileDescriptor.getFileDescriptor() != null)
				{
					// Bounds come from the file path found by getRealFilePath, and pixels come
					// from the opened descriptor.
					String pathName = getRealFilePath(uri);
					BitmapFactory.Options options = GetBitmapOptions(pathName, reqWidth, reqHeight);
					image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor(), null, options);
				}
            }
            catch (Exception e)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "GetBitmapFromUri, Exception: " + e.toString());
                }
                return null;
            }
            finally
            {
                try
                {
					if(parcelFileDescriptor != null)
					{
						parcelFileDescriptor.close();
					}
                }
                catch (IOException ioException)
                {
                    if (Utile.isDebug())
                    {
                        Utile.LogError(TAG, "GetBitmapFromUri, IOException: " + ioException.toString());
                    }

                }
            }

			return image;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Maps a URI to a file path. A URI without a scheme or with the file scheme gives its path, a
     * content URI gives its "_data" column, and any other scheme or null gives null.
     */
    public static String getRealFilePath(Uri uri)
    {
        if (uri == null)
        {
            return null;
        }
        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null)
        {
            path = uri.getPath();
        }
        else if ("file".equals(scheme))
        {
            path = uri.getPath();
        }
        else if ("content".equals(scheme))
        {
            // If the query returns no row or no "_data" column, the path stays null; the cursor is
            // closed either way.
            String[] projection = {"_data"};
            Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    int columnIndex = cursor.getColumnIndex("_data");
                    if (columnIndex > -1)
                    {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
            }
        }
        return path;
    }

    /**
     * Writes bitmap as JPEG to targetFile, overwriting it. If compress returns false, no exception
     * is raised, and the file may be left empty. A null bitmap throws NullPointerException, which
     * callers catch.
     */
    private static void SaveBitmap(Bitmap bitmap, File targetFile) throws IOException
    {
        try
        {
            FileOutputStream out = new FileOutputStream(targetFile);
            // Quality 100. The stream is closed whether or not compress succeeds.
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
            {
                out.flush();
            }
            out.close();

            // The bitmap is recycled after writing, so callers must not use it again.
            if (!bitmap.isRecycled())
            {
                bitmap.recycle(); //回收图片所占的地位
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Makes the directory tree if needed and returns the File even when creation fails, after
     * logging the error.
     */
    private static File createNewFile(String saveDir, String fileName)
    {
		File dirFile = new File(saveDir);
		if (!dirFile.exists())
		{
			dirFile.mkdirs();
		}
		
        File f = new File(saveDir, fileName);

        try
        {
            // Returns false when the file exists; the file is then reused, and a later
            // FileOutputStream truncates it.
            f.createNewFile();
        }
        catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "createNewFile, error: " + th.toString());
            }
        }
        return f;
    }
	
	/**
	 * Copies sourceFile to targetFile in 1 KB chunks. It returns true only when every byte was
	 * written and flushed. Close errors are logged and don't change the result.
	 */
	private static boolean copyFile(File sourceFile, File targetFile)
	{
		FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;

        boolean copyResult = false;

        try
        {
            fileInputStream = new FileInputStream(sourceFile);
            fileOutputStream = new FileOutputStream(targetFile);
            byte[] bytes = new byte[1024];
            int len = 0;
            while ((len = fileInputStream.read(bytes)) != -1)
            {
                fileOutputStream.write(bytes, 0, len);
            }
            fileOutputStream.flush();
            copyResult = true;
        }
        catch (Throwable th)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "copyFile, error: " + th.toString());
            }
        }
		
		if(fileOutputStream != null)
		{
			try
			{
				fileOutputStream.close();
			}
			catch (Throwable th)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "copyFile, close error: " + th.toString());
                }
            }
		}

        if (fileInputStream != null)
        {
            try
            {
				fileInputStream.close();
            }
            catch (Throwable th)
            {
                if (Utile.isDebug())
                {
                    Utile.LogError(TAG, "copyFile, close error: " + th.toString());
                }
            }
        }
		
		return copyResult;
	}

    /**
     * True only when external storage is mounted read-write.
     */
    public static boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /**
     * True when external storage is mounted, read-write or read-only.
     */
    public static boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }
	
	/**
	 * Gives a URI that an external app can write a picture to, or null on failure. On API 29+
	 * picFile is not used, and a new MediaStore image row is made instead. Below API 29 the URI
	 * comes from AndroidUtile for picFile.
	 */
	private static Uri getUriFromFile(File picFile)
	{
		Uri fileUri = null;
        try
		{
			if (Build.VERSION.SDK_INT >= 29)
			{
				// Uses the external image collection when external storage is mounted, else the
				// internal one.
				Uri savedUri = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI : 
					MediaStore.Images.Media.INTERNAL_CONTENT_URI;
			
				ContentResolver resolver = mActivity.getContentResolver();
				ContentValues values = new ContentValues();			
								
				values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/MobileLegends");
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/JPEG");			
								
				// insert returns null when no row can be made, and that null is returned as is.
				fileUri = resolver.insert(savedUri, values);
			}
			else
			{
				fileUri = AndroidUtile.GetFileUri(mActivity, picFile);
			}
        }
        catch (Exception e)
        {
            if (Utile.isDebug())
            {
                Utile.LogError(TAG, "getUriFromFile, error: " + e.toString());
            }
        }
		
		if(Utile.isDebug())
		{
			Utile.LogDebug(TAG, "getUriFromFile, uri: " + fileUri);
		}
		
		return fileUri;
	}
}
