/*
 * Keeps named resources as files in app storage and serves each one from disk, then from bundled
 * assets, then from the server. Each request also moves its tag to the front of a recently-used
 * list, kept as JSON in shared preferences, and deletes the files of tags that fall off its end. A
 * lock shared by all instances guards that list and the writes of downloaded files.
 */
package com.cytavex.cdmwizard.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.cytavex.cdmwizard.util.Arrays;
import com.cytavex.cdmwizard.util.Throwables;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Source;

import rx.Observable;

public class ApiResourceManager {
  /**
   * Static, so every instance in the process shares it; it serialises changes to the recently-used
   * list and the writes of downloaded files.
   */
  private static final Lock GLOBAL_LOCK = new ReentrantLock();
  private static final String PREF_FILE = "api_resource_manager_release";

  private static final String BUNDLED_RESOURCE_ASSET_FOLDER_NAME = "bundled_resources_release";
  private static final String RESOURCE_FOLDER_NAME = "api_resources_release";
  private static final String KEY_LRU = "lru_db";

  private static final int MAX_LRU_ELEMENTS = 100;

  private final Context context;
  private final CitbApi api;
  private final File resourceFolder;

  public ApiResourceManager(Context context, CitbApi api) {
    this.context = context;
    this.api = api;
    // Created once if absent; every cached resource is a file in this folder named by its tag.
    this.resourceFolder = new File(context.getFilesDir(), RESOURCE_FOLDER_NAME);
    if (!resourceFolder.exists()) {
      resourceFolder.mkdir();
    }
  }

  /**
   * Moves the tag to the front, so the last entry is the one used longest ago; with 100 tags
   * stored, a new 101st pushes out the oldest and deletes its file.
   */
  private void updateLruCache(String resourceTag) {
    GLOBAL_LOCK.lock();
    SharedPreferences preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    List<String> lruDb = loadLruDb(preferences);

    lruDb.remove(resourceTag); // remove dupes
    lruDb.add(0, resourceTag); // insert at beginning

    // Remove resources after MAX_LRU_ELEMENTS
    if (lruDb.size() > MAX_LRU_ELEMENTS) {
      String removedTag = lruDb.remove(lruDb.size() - 1);
      File resourceFile = fileForResource(removedTag);
      resourceFile.delete();
    }

    String json = GsonProvider.gson().toJson(lruDb);
    preferences.edit().putString(KEY_LRU, json).apply();
    GLOBAL_LOCK.unlock();
  }

  /**
   * Returns an empty list when nothing has been saved yet; otherwise parses the stored JSON array
   * of tags.
   */
  private static List<String> loadLruDb(SharedPreferences preferences) {
    List<String> lruDb;
    String json = preferences.getString(KEY_LRU, null);
    if (json == null) {
      lruDb = new ArrayList<>(1);
    } else {
      Type tokenType = new TypeToken<List<String>>() {}.getType();
      lruDb = GsonProvider.gson().fromJson(json, tokenType);
    }
    return lruDb;
  }

  /**
   * Writes the downloaded body into the tag's file and returns it; on an I/O failure the
   * half-written file is removed and the exception is rethrown unchecked, reaching the subscriber
   * as an error.
   */
  private File cacheResource(String resourceTag, BufferedSource update) {
    File targetFile = fileForResource(resourceTag);

    GLOBAL_LOCK.lock();
    try (BufferedSource source = update) {
      // Checked under the lock, so a second download of the same tag keeps the first one's file.
      if (targetFile.exists()) return targetFile;
      if (!targetFile.createNewFile()) {
        throw new IOException("Couldn't create file " + targetFile);
      }

      try (BufferedSink targetFileSink = Okio.buffer(Okio.sink(targetFile))) {
        //noinspection ResultOfMethodCallIgnored
        targetFileSink.writeAll(source);
      }
    } catch (IOException e) {
      targetFile.delete();
      throw Throwables.sneaky(e);
    } finally {
      GLOBAL_LOCK.unlock();
    }

    return targetFile;
  }

  /**
   * Checks in order: an existing file is emitted at once, a bundled asset is copied when
   * subscribed, otherwise the server copy is downloaded; a failed download is logged and the
   * stream completes with no item.
   */
  public Observable<File> resource(String resourceTag) {
    updateLruCache(resourceTag);
    File targetFile = fileForResource(resourceTag);

    if (targetFile.exists()) return Observable.just(targetFile);
    if (isResourceBundled(resourceTag)) {
      return Observable.fromCallable(() -> {
        try (Source source =
                 Okio.source(context.getAssets().open(BUNDLED_RESOURCE_ASSET_FOLDER_NAME + "/" + resourceTag));
             BufferedSource update = Okio.buffer(source);
             BufferedSink targetFileSink = Okio.buffer(Okio.sink(targetFile))) {

          //noinspection ResultOfMethodCallIgnored
          targetFileSink.writeAll(update);

          return targetFile;
        } catch (IOException e) {
          // A partial copy would later pass for the cached resource.
          targetFile.delete();
          throw new AssertionError(e);
        }
      });
    } else {
      return api.resource(resourceTag)
          .map(r -> Okio.buffer(Okio.source(r.byteStream())))
          .map(update -> cacheResource(resourceTag, update))
          .doOnError(new RetrofitDebugErrorLogger())
          .onErrorResumeNext(Observable.empty());
    }
  }

  /**
   * Lists the bundled asset folder on each call and looks for an exact match of the tag.
   */
  private boolean isResourceBundled(String tag) {
    try {
      return Arrays.contains(context.getAssets().list(BUNDLED_RESOURCE_ASSET_FOLDER_NAME), tag);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @NonNull private File fileForResource(String resourceTag) {
    return new File(resourceFolder, resourceTag);
  }
}
