/*
 * Decides at start-up whether the packaged native game library fits the device. It looks for
 * per-ABI library files among the APK assets and reads the CPU type from the ELF header of the
 * system C library. IsApkValidate combines these checks and, when none passes, shows an alert and
 * returns false. The asset lookups use the static AssetManager that IsApkValidate stores, so
 * IsFileExist returns false until that manager is set.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Environment;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class CPUChecker
{  
	public final static String META_DATA_LIB_NAME = "android.app.lib_name";
	private static AssetManager mAssetManager = null;

	public static boolean IsX86 ()
	{
		try
		{
			File libc = new File(Environment.getRootDirectory(), "lib/libc.so");
			RandomAccessFile raf = new RandomAccessFile(libc, "r");
			// e_machine field of the ELF header (3 = x86, 62 = x86-64)
			raf.seek(18);

			byte[] b = new byte[2];
			raf.readFully(b);
			// The two bytes are read little-endian, so 0x3E followed by 0x00 gives 62.
			int type = (b[0] & 0xff) | (b[1] & 0xff) << 8;

			raf.close();
			if (type == 3 || type == 62)
				return true;
		}
		catch (Throwable e)
		{}
		// Any failure while reading, such as a missing file, counts as not x86.
		return false;
	}

	public static boolean IsFileExist (String path)
	{
		if (mAssetManager == null)
		{
			return false;
		}

		boolean ret = false;
		InputStream is = null;
		try
		{
			is = mAssetManager.open(path);
		}
		catch (Throwable e1)
		{
			return false;
		}

		if (is == null)
		{
			return false;
		}

		if (is != null)
		{
			try
			{
				// A file counts as present only when available() reports more than zero bytes, so
				// an empty asset reads as missing.
				ret = is.available() > 0 ? true : false;

			}
			catch (Throwable e)
			{
				return false;
			}

			try
			{
				is.close();
			}
			catch (Throwable e)
			{
			}
		}

		return ret;
	}

	public static boolean HasX86SO()
	{
		return IsFileExist("comlibs/x86/libmoba.bytes");
	}

	public static boolean HasArmSO()
	{
		return IsFileExist("comlibs/armeabi-v7a/libmoba.bytes");
	}

	public static boolean IsApkValidate (final Activity kActivity, final AssetManager assetManager)
	{
		// HasArmSO is tried before the asset manager is stored. On the first call it therefore
		// sees no manager, returns false, and the check continues.
		if (HasArmSO()) 
		{
			return true;
		}

		mAssetManager = assetManager;

		boolean isX86 = IsX86();
		if (isX86 && HasX86SO()) 
		{
			return true;
		}

		if (isX86)
		{
			try
			{
				// On x86 without the packaged x86 asset, the check falls back to the native
				// library named by the activity's lib_name meta-data, or "main" when unset. It
				// passes if the class loader can locate that library.
				ActivityInfo ai = kActivity.getPackageManager().getActivityInfo(kActivity.getIntent().getComponent(), PackageManager.GET_META_DATA);
				String libName = "main";
				if (null != ai.metaData)
				{
					String ln = ai.metaData.getString(META_DATA_LIB_NAME);
					if (ln != null)
					{
						libName = ln;
					}
				}
				BaseDexClassLoader classLoader = (BaseDexClassLoader)kActivity.getClassLoader();
				if (null != classLoader.findLibrary(libName))
				{
					return true;
				}
			}
			catch (PackageManager.NameNotFoundException ex)
			{
			}
		}
		else if (!isX86 && HasArmSO() )
		{
			return true;
		}

		// The Exit button reruns IsApkValidate, which may show the alert again. This call itself
		// returns false immediately without waiting for the button.
		new AlertDialog.Builder(kActivity).setTitle("oops")
			.setMessage("Please download game from store again!!!")
			.setPositiveButton("Exit", new DialogInterface.OnClickListener()
			{
				public void onClick (DialogInterface dialog, int which)
				{
					IsApkValidate(kActivity, assetManager);
				}
			}).show();

		return false;
	}
}
