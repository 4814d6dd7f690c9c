/*
 * Locates game resources in the APK assets, in external storage and in a mounted OBB expansion
 * file. mountObb finds the newest main OBB for this package, starts mounting it through
 * StorageManager and registers ObbStateListener, which later fills obbPath with the mount point.
 * Until that callback runs, obbPath is empty and OBB reads yield null. openStream tries the
 * requested source first and then a fixed fallback chain. openAssetFd and loadSound read from
 * assets only.
 */
package jp.dranobex.rreplay.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.storage.StorageManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import jp.dranobex.rreplay.LayoutRects;
import jp.dranobex.rreplay.MainActivity;
import jp.dranobex.rreplay.StorageType;

@SuppressWarnings({"deprecation", "unused"})
public final class ExpansionFileLoader
  implements LayoutRects
{
  MainActivity activity;
  private Map cache;
  // Keeps the mount listener referenced while the mount started by mountObb is pending.
  private ObbStateListener obbListener;
  private boolean obbMounted = false;
  // Mount point reported by ObbStateListener. An empty string means not mounted yet, which
  // openObbFile treats as no stream.
  public String obbPath = "";
  public boolean useObb = false;

  public ExpansionFileLoader(MainActivity activity)
  {
    this.activity = activity;
    this.cache = new HashMap();
  }

  // Returns "" if the package lookup fails or the version code is 0. Otherwise it counts down and
  // returns the first main OBB path that exists. Example: with versionCode 5 and only the
  // version-3 file present, it tries 5, 4 and 3 and returns the version-3 path. If no file exists,
  // it returns the version-1 path, which mountObb rejects with its exists check.
  private String findObbFile()
  {
    PackageManager packageManager = this.activity.getPackageManager();
    String path;
    int versionCode;
    try
    {
      versionCode = packageManager.getPackageInfo(this.activity.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
      path = "";
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      return "";
    }
    // Walk back from the installed version code until a main OBB file exists
    while (versionCode != 0)
    {
      path = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/jp.dranobex.rreplay/" + Helpers.getExpansionAPKFileName(this.activity, true, versionCode);
      if (new File(path).exists())
        break;
      versionCode--;
    }
    return path;
  }

  private InputStream openAsset(String name)
    throws IOException
  {
    return this.activity.getAssets().open(name);
  }

  // Returns null without throwing while obbPath is empty. Otherwise it opens obbPath/name and
  // throws FileNotFoundException if that file is absent.
  private InputStream openObbFile(String name)
    throws FileNotFoundException
  {
    FileInputStream stream;
    if (this.obbPath.length() == 0)
    {
      stream = null;
    }
    else
    {
      new File(this.obbPath + "/BGM").listFiles();
      stream = new FileInputStream(this.obbPath + "/" + name);
    }
    return stream;
  }

  // Loads the asset from the SE/ folder into the pool with priority 0. On an IOException it prints
  // the trace and returns 0 instead of throwing.
  public final int loadSound(SoundPool soundPool, String name)
  {
    int soundId = 0;
    AssetManager assetManager = this.activity.getAssets();
    try
    {
      AssetFileDescriptor afd = assetManager.openFd("SE/" + name);
      soundId = soundPool.load(afd, 0);
      afd.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return soundId;
  }

  // Prefers the OBB source. Any exception yields null, including a fallback stream that is not a
  // FileInputStream.
  public final FileDescriptor getObbFileDescriptor(String name)
  {
    FileDescriptor descriptor = null;
    try
    {
      descriptor = ((FileInputStream)openStream(name, StorageType.OBB)).getFD();
    }
    catch (Exception e)
    {
    }
    return descriptor;
  }

  // Never throws and returns null only if every source fails. A type other than ASSETS or OBB goes
  // straight to the fallback chain. Example: an OBB request with an empty obbPath gets null from
  // openObbFile, then tries assets, assets under OBB/, external storage, and finally openObbFile
  // again.
  public final InputStream openStream(String name, StorageType type)
  {
    InputStream stream;
    try
    {
      if (type == StorageType.ASSETS)
        stream = openAsset(name);
      else
        stream = null;
      if (type == StorageType.OBB)
        stream = openObbFile(name);
    }
    catch (IOException e)
    {
      stream = null;
    }
    // Fall back to assets, bundled OBB assets, external storage, then the mounted OBB
    if (stream == null)
    {
      try
      {
        stream = openAsset(name);
      }
      catch (IOException e)
      {
        try
        {
          stream = openAsset("OBB/" + name);
        }
        catch (IOException e1)
        {
          try
          {
            stream = new FileInputStream(Environment.getExternalStorageDirectory() + "/dranobex/rreplay/" + name);
          }
          catch (IOException e2)
          {
            try
            {
              stream = openObbFile(name);
            }
            catch (IOException e3)
            {
              stream = null;
            }
          }
        }
      }
    }
    return stream;
  }

  // Returns false when no OBB file is found. Otherwise it starts the mount and returns true before
  // the mount completes, so obbPath may still be empty when notifyObbState runs here. The listener
  // calls notifyObbState again once the path is known.
  public final boolean mountObb()
  {
    boolean mounted = false;
    StorageManager storageManager = (StorageManager)this.activity.getSystemService(Context.STORAGE_SERVICE);
    String path = findObbFile();
    if (!new File(path).exists())
      return mounted;
    this.obbListener = new ObbStateListener(this);
    storageManager.mountObb(path, null, this.obbListener);
    this.activity.notifyObbState();
    return true;
  }

  // Tries the OBB/ asset folder first and the bare name second, which is the reverse of
  // openStream's order. Returns null if neither opens.
  public final AssetFileDescriptor openAssetFd(String name)
  {
    AssetManager assetManager = this.activity.getAssets();
    AssetFileDescriptor descriptor;
    try
    {
      descriptor = assetManager.openFd("OBB/" + name);
    }
    catch (Exception e)
    {
      try
      {
        descriptor = assetManager.openFd(name);
      }
      catch (Exception e1)
      {
        descriptor = null;
      }
    }
    return descriptor;
  }
}
