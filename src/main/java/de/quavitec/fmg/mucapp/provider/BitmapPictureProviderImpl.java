package de.quavitec.fmg.mucapp.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import de.quavitec.fmg.mucapp.GlobalSettings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Implementation that caches the bitmap in a local file.
 */
public class BitmapPictureProviderImpl implements BitmapPictureProvider {

  /*
   * datastore.
   */
  private final static String PREF_DATASTORE_NAME = "de.quavitec.fmg.mucapp.preferences.bitmapPictureProvider";

  /*
   * preference key.
   */
  private final static String PREF_PRIVACY_KEY = "cacheFilesHolder";

  /*
   * application's context.
   */
  private Context mContext;

  /*
   * preferences of this provider.
   */
  private SharedPreferences mPref;

  /*
   * wraps a file.
   */
  private static class FileHolder implements Serializable {

    /**
     * The serial version UID.
     */
    private static final long serialVersionUID = -5959607525125232853L;

    /*
     * the file.
     */
    private File f = null;

    /**
     * Set the file holded within this file holder.
     *
     * @param file The new file.
     */
    public void setFile(File file) {
      this.f = file;
    }

    /**
     * Get the file.
     *
     * @return The file or null.
     */
    public File getFile() {
      return f;
    }
  }

  /*
   * holds file to provided bitmaps.
   */
  private Map<URL, FileHolder> cacheFilesHolder;

  /*
   * weak reference to avoid memory leaks (this is an instance of the "single pattern").
   */
  private static WeakReference<BitmapPictureProviderImpl> instance = null;

  /**
   * Get an instance.
   *
   * @param context The current application context (will not be saved).
   * @return the current instance.
   */
  public synchronized static BitmapPictureProviderImpl getInstance(Context context) {
    // check if the weak reference container object has not been created yet, or if it was set to
    // null
    if (instance == null) {
      // create the specific instance, and wrap it into a weak reference.
      instance = new WeakReference<BitmapPictureProviderImpl>(new BitmapPictureProviderImpl(context));
    }
    // get new impl instance.
    BitmapPictureProviderImpl provider = instance.get();
    // check if the weak reference object has a null reference to the requested inner instance
    if (provider == null) {
      // then create a new inner instance
      provider = new BitmapPictureProviderImpl(context);
      // set again the instance of the inner reference.
      instance = new WeakReference<BitmapPictureProviderImpl>(provider);
    }
    // return the weak referenced instance.
    return provider;
  }

  /**
   * Default constructor.
   *
   * @param context The application's context (will not be saved as member).
   */
  private BitmapPictureProviderImpl(Context context) {
    // save app's context.
    this.mContext = context.getApplicationContext();
    // load preferences.
    mPref = mContext.getSharedPreferences(PREF_DATASTORE_NAME, Context.MODE_PRIVATE);
    // load holder.
    loadHolder();
  }

  /**
   * Load the holder object.
   */
  private synchronized void loadHolder() {
    // get cache holder, if it has been set earlier.
    String privacyDataBase64 = mPref.getString(PREF_PRIVACY_KEY, null);
    // check if the holder is stored. If not we will take a new empty holder at the end
    // of this method.
    if (privacyDataBase64 != null) {
      // read the holder object from storage.
      try {
        byte[] bytes = Base64.decode(privacyDataBase64, Base64.NO_WRAP);
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        Object obj = ois.readObject();
        ois.close();
        // check class type of storage object.
        if (Map.class.isAssignableFrom(obj.getClass())) {
          cacheFilesHolder = (Map<URL, FileHolder>) obj;
        } else {
          throw new RuntimeException("Unexpected class type!");
        }
      } catch (Exception e) {
        // taking value from preference failed, so log it.
        Log.e(BitmapPictureProviderImpl.class.getCanonicalName(),
            "Exception during loading bitmap picture cache data holder", e);
        // create new holder object.
        cacheFilesHolder = new HashMap<URL, BitmapPictureProviderImpl.FileHolder>();
      }
    } else {
      // create new holder object.
      cacheFilesHolder = new HashMap<URL, BitmapPictureProviderImpl.FileHolder>();
    }
  }

  /**
   * Save the holder object.
   */
  private synchronized void saveHolder() throws IOException {
    SharedPreferences.Editor edit = mPref.edit();
    if (cacheFilesHolder != null) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(cacheFilesHolder);
      oos.close();
      String privacyDataBase64 = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
      edit.putString(PREF_PRIVACY_KEY, privacyDataBase64);
      edit.commit();
      Log.d(BitmapPictureProviderImpl.class.getCanonicalName(),
          "Commit: Saved bitmap picture cache data holder");
    }
  }

  /*
   * (non-Javadoc)
   * @see
   * de.quavitec.fmg.mucapp.provider.BitmapPictureProvider#getByURL(java.net.URL)
   */
  @Override
  public Bitmap getByURL(URL url) {
    Bitmap result = null;
    try {
      FileHolder holder = null;
      boolean requiredSave = false;
      // The map lock is held only for lookup and insert; download and read run under the per-URL
      // holder lock, so different URLs load in parallel while a second request for the same URL
      // waits and then finds the file already set.
      synchronized (this) {
        // try open holder.
        holder = cacheFilesHolder.get(url);
        // The holder is stored before any download, so after a failed download the entry remains
        // with no file and the next request retries.
        if (holder == null) {
          // create a new file holder for the url.
          holder = new FileHolder();
          // save the holder in map.
          cacheFilesHolder.put(url, holder);
        }
      }
      // within this synchronized block we may download a new bitmap and
      // write it to cache file.
      synchronized (holder) {
        File cacheFile = holder.getFile();
        // No file means the URL was never fetched or its last download failed.
        if (cacheFile == null) {
          // okay try the hard way, and download the picture.
          cacheFile = downloadImage(url, holder);
          requiredSave = true;
        }
        try {
          // A file that exists but cannot be decoded gives null here and is not downloaded again;
          // only a missing file triggers a new download.
          result = readFromCache(cacheFile);
        } catch (ExternallyDeleted notExisting) {
          // whops.. someone external deleted the file.
          // okay try the hard way, and download the picture.
          cacheFile = downloadImage(url, holder);
          // The holder now points to a new file, so the stored map must be written again.
          requiredSave = true;
          result = readFromCache(cacheFile);
        }
      }
      // Saved outside the holder lock; saveHolder takes the map lock itself, and the written map
      // may include holders whose download is still running.
      if (requiredSave) {
        this.saveHolder();
      }
    } catch (Throwable t) {
      // Every failure, including errors, ends here as null, so callers never get an exception.
      Log.e(BitmapPictureProviderImpl.class.getCanonicalName(),
          "Could not load/retrieve bitmap: " + url, t);
      result = null;
    }
    return result;
  }

  /**
   * Read the bitmap from cached file.
   *
   * @param cacheFile The cache file reference.
   * @return The bitmap or null if it could not be loaded.
   * @throws ExternallyDeleted If the file does not exist anymore.
   */
  private Bitmap readFromCache(File cacheFile) throws ExternallyDeleted {
    // we have a file.
    Bitmap result = null;
    if (cacheFile.exists()) {
      InputStream in = null;
      try {
        // define input stream from file.
        in = new FileInputStream(cacheFile);
        // try transform input stream to bitmap.
        result = BitmapFactory.decodeStream(in);
      } catch (Exception e) {
        // must not happen, except other application deleted file or something awful.
        Log.e(BitmapPictureProviderImpl.class.getCanonicalName(),
            "Exception during loading bitmap from cache file!", e);
      } finally {
        try {
          // If opening the file failed, in is null and the failed close is ignored.
          in.close();
        } catch (Exception ignore) {
          // ignore
        }
      }
    } else {
      // hmmm cache file is not useable, anymore.
      Log.w(BitmapPictureProviderImpl.class.getCanonicalName(),
          "Cache file does not exist anymore!");
      throw new ExternallyDeleted();
    }
    return result;
  }

  /**
   * Write download to cache.
   *
   * @param url The image url.
   * @param in The input stream.
   * @param holder The file holder to update.
   * @return The file, that was written.
   * @throws IOException Should not happen.
   */
  private File writeToCache(URL url, InputStream in, FileHolder holder) throws IOException {
    // get cache dir.
    File cacheDir = mContext.getCacheDir();
    // create new uuid.
    String uuid = UUID.randomUUID().toString();
    // get the new file.
    File cacheFile = new File(cacheDir + File.separator + uuid + ".piccache");
    // Each download gets a new random name in the app cache directory; a file the holder pointed
    // to before is not deleted here.
    OutputStream out = null;
    try {
      // write from input stream to cache file.
      out = new BufferedOutputStream(new FileOutputStream(cacheFile));
      byte[] buffer = new byte[1024];
      int c;
      while ((c = in.read(buffer)) != -1) {
        out.write(buffer, 0, c);
      }
      // update file in holder.
      synchronized (holder) {
        // The holder is updated only after the whole stream is copied, so a partly written file is
        // never recorded. The caller already holds this lock, and Java monitors are reentrant.
        holder.setFile(cacheFile);
      }
    } catch (IOException e) {
      // drop the partly written file.
      cacheFile.delete();
      // Rethrowing leaves the holder unchanged and lets getByURL log and return null.
      throw e;
    } finally {
      try {
        out.close();
      } catch (Exception ignore) {
        // ignore
      }
    }
    return cacheFile;
  }

  /**
   * Download the bitmap.
   *
   * @param url The image url.
   * @param holder The file holder.
   * @return The downloaded file if successful.
   * @throws IOException If failure.
   */
  private File downloadImage(URL url, FileHolder holder) throws IOException {
    // prepare connection.
    HttpURLConnection con = null;
    InputStream in = null;
    // Two checks after connecting: the final host after redirects must equal the requested host,
    // and the status must be 200. Either failure throws before anything is written, leaving the
    // holder unchanged.
    try {
      // try to connect.
      con = (HttpURLConnection) url.openConnection();
      // read timeout after 10s.
      con.setReadTimeout(GlobalSettings.NET_TIMEOUT_READ);
      // connect timeout after 15s.
      con.setConnectTimeout(GlobalSettings.NET_TIMEOUT_CONNECT);
      // initiate connecting.
      con.connect();
      // get the response code (follows the redirects).
      int responseCode = con.getResponseCode();
      // first of all check if we have unwanted redirects.
      if (!con.getURL().getHost().equals(url.getHost())) {
        // whops unwanted redirect.
        throw new IOException("Network Sign-On or other strange redirect");
      }
      // check the response code.
      if (responseCode != HttpURLConnection.HTTP_OK) {
        // whops unwanted error.
        throw new IOException("Unexpected status code=" + responseCode);
      }
      // create new input stream from connection.
      in = new BufferedInputStream(con.getInputStream());
      // The finally block closes the stream and disconnects only after the copy has finished.
      return writeToCache(url, in, holder);
    } finally {
      try {
        // in is still null if the connection failed before the stream was opened; that close error
        // is ignored.
        in.close();
      } catch (Exception ignore) {
        // ignore
      }
      try {
        con.disconnect();
      } catch (Exception ignore) {
        // ignore
      }
    }
  }

  /**
   * Remove the cached file of the given url.
   *
   * @param url The url to remove.
   */
  public void removeFromCache(URL url) {
    FileHolder holder = null;
    // remove url from holder, if it is there. We only want to remove the file.
    synchronized (this) {
      // Removal and save happen together under the map lock, so the save right after reflects the
      // removal.
      holder = cacheFilesHolder.remove(url);
      try {
        // okay we have removed the url from holder. So save it.
        this.saveHolder();
      } catch (Exception e) {
        Log.e(BitmapPictureProviderImpl.class.getCanonicalName(),
            "Could not save cache holder after removement!", e);
      }
    }
    if (holder != null) {
      // Waiting on the holder lock lets a download already running for this URL finish, so its new
      // file is the one deleted.
      synchronized (holder) {
        File f = holder.getFile();
        if (f != null) {
          f.delete();
        }
      }
    }
  }

  /**
   * Remove the cached files of the given urls.
   *
   * @param urlsToRemove The urls to remove.
   */
  public void removeFromCache(Set<URL> urlsToRemove) {
    FileHolder holder = null;
    // remove urls from holder, if they are there. We only want to remove the files.
    for (URL url : urlsToRemove) {
      // Each URL is removed under its own short map lock; the map is saved once after the loop,
      // even for an empty set.
      synchronized (this) {
        holder = cacheFilesHolder.remove(url);
      }
      if (holder != null) {
        synchronized (holder) {
          File f = holder.getFile();
          if (f != null) {
            f.delete();
          }
        }
      }
    }
    try {
      // okay we have removed the urls from holder. So save it.
      this.saveHolder();
    } catch (Exception e) {
      Log.e(BitmapPictureProviderImpl.class.getCanonicalName(),
          "Could not save cache holder after removement!", e);
    }
  }

  /**
   * Signals, that some external component wrongly deleted the file.
   */
  private static class ExternallyDeleted extends Exception {

    /**
     * The serial-version uid.
     */
    private static final long serialVersionUID = 3362788061777902498L;

  }

}
