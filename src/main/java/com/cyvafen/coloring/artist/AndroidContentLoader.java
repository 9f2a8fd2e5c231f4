/*
 * Bridges the Parse backend and the drawing game by building Outline lists from two sources:
 * objects pinned in the local datastore and enabled "ColoringItem" records on the server.
 * updateOutlines starts both queries, and each result funnels into addObjects. A shared pending
 * counter holds the merge until both results are in. The merge then drops pinned entries the
 * server no longer lists, reuses up-to-date pinned entries, and downloads the three images for
 * stale or unknown ones. Each batch is pushed to the handler registered for Outline, and update
 * later writes a single outline's "is_new" flag back to its pinned object.
 */
package com.cyvafen.coloring.artist;

import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.ContentUpdateHandler;
import com.cyvafen.draw.artist.platform.ContentLoader;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AndroidContentLoader implements ContentLoader<Outline> {
	
	/**
	 * Keyed by content class, but only the Outline entry is ever looked up; without it, the lists
	 * are built but never delivered.
	 */
	private HashMap<Class, ContentUpdateHandler<Outline>> handlers = new HashMap<>();

    /**
     * Pinned objects keyed by their "remoteObjectId" field, so the key matches the server objectId
     * used in remoteObjects.
     */
    private HashMap<String, ParseObject> localObjects = new HashMap<>();
    /**
     * Server objects keyed by objectId. The map is never cleared, so entries from an earlier
     * remote load stay for later merges.
     */
    private HashMap<String, ParseObject> remoteObjects = new HashMap<>();
    /**
     * Number of addObjects calls still expected; updateOutlines adds 2 per run and each addObjects
     * call subtracts 1.
     */
    private volatile int objectsLoading = 0;

    /**
     * Load modes for updateOutlines, read through an instance as loader.LOAD_FROM_REMOTE and so
     * on.
     */
    public final int LOAD_FROM_REMOTE = 1;
    public final int LOAD_FROM_LOCAL = 2;
    public final int DONT_LOAD = 3;

	@Override
	public void setUpdateHandler(Class<Outline> contentClass,
                                 ContentUpdateHandler<Outline> handler) {
		handlers.put(contentClass, handler);
	}

	/**
	 * Handles one query result. A local result is shown at once, and the full merge runs only when
	 * this is the last pending result and the server has supplied at least one object.
	 */
	private void addObjects(List<ParseObject> objects, boolean fromLocal) {
        // Cached outlines are reported right away, before the server answers, so the list is not
        // empty while the remote query runs.
        if (fromLocal) {
            final HashMap<String, Outline> outlines = new HashMap<>();
            for (final ParseObject object : objects) {
                Outline outline = new Outline(object.getString("remoteObjectId"));
                outline.isNew = object.getBoolean("is_new");

                AssetManager.getLocalInstance().load(
                        "outlines/" + object.getString("remoteObjectId") + "_icon.png",
                        Texture.class,
                        AssetManager.getInstance().params);
                Log.i("MINI_ARTIST_LOG", "Local loaded " + object.getString("remoteObjectId"));

                outlines.put(object.getString("remoteObjectId"), outline);
            }

            if (handlers.containsKey(Outline.class)) {
                handlers.get(Outline.class).onContentUpdated(outlines);
            }
        }

        // Decrementing before the merge check lets the local and remote results arrive in either
        // order; whichever arrives second performs the merge.
        objectsLoading--;
		if (objects != null) {
			for (final ParseObject object : objects) {
                if (fromLocal) {
                    localObjects.put(object.getString("remoteObjectId"), object);
                } else {
                    remoteObjects.put(object.getObjectId(), object);
                }
            }
		}

        if (objectsLoading == 0 && remoteObjects.size() > 0) {
            final HashMap<String, Outline> outlines = new HashMap<>();
            // Pinned entries the server no longer lists are unpinned and removed, so they stop
            // appearing in the next list.
            final Iterator<Map.Entry<String, ParseObject>> localObjectIter = localObjects.entrySet().iterator();
            while (localObjectIter.hasNext()) {
                Map.Entry<String, ParseObject> entry = localObjectIter.next();
                if (!remoteObjects.containsKey(entry.getKey())) {
                    entry.getValue().unpinInBackground();
                    localObjectIter.remove();
                }
            }

            for (final ParseObject object : remoteObjects.values()) {
                final Outline outline = new Outline(object.getObjectId());
                ParseObject localObject;
                // A pinned copy is reused only if its stored "updatedAt" is the same as or newer
                // than the server's, and its three images finished downloading ("loaded" true).
                if (localObjects.containsKey(object.getObjectId()) &&
                        localObjects.get(object.getObjectId()).getDate("updatedAt").compareTo(object.getUpdatedAt()) >= 0 &&
                        localObjects.get(object.getObjectId()).getBoolean("loaded")) {
                    outline.isNew = localObjects.get(object.getObjectId()).getBoolean("is_new");
                    AssetManager.getLocalInstance().load(
                            "outlines/" + object.getObjectId() + "_icon.png",
                            Texture.class,
                            AssetManager.getInstance().params);

                    Log.i("MINI_ARTIST_LOG", "Updated " + object.getObjectId());
                } else {
                    // Unknown or stale outlines are marked loading and new, and a local object is
                    // created or reused to track the download.
                    Log.i("MINI_ARTIST_LOG", "Updating " + object.getObjectId());
                    outline.isLoading = true;
                    outline.isNew = true;
                    if (!localObjects.containsKey(object.getObjectId())) {
                        localObject = new ParseObject(Outline.class.getName());
                        localObject.put("remoteObjectId", object.getObjectId());
                    } else {
                        localObject = localObjects.get(object.getObjectId());
                        Log.i("MINI_ARTIST_LOG", object.getUpdatedAt() + " after " + localObjects.get(object.getObjectId()).getDate("updatedAt"));
                    }

                    // "loaded" is cleared before pinning, so a download that never completes is
                    // detected as stale on the next merge and retried.
                    localObject.put("is_new", true);
                    localObject.put("loaded", false);
                    localObject.put("updatedAt", object.getUpdatedAt());

                    downloadOutlines(localObject, object, outline);

                    // Pinned now with "loaded" false; the download callbacks pin it again once all
                    // three images are saved.
                    localObject.pinInBackground();
                }

                outlines.put(object.getObjectId(), outline);
            }

            if (handlers.containsKey(Outline.class)) {
                handlers.get(Outline.class).onContentUpdated(outlines);
            }
        }
	}

    /**
     * Starts three parallel downloads (icon, mask, outline image), each saved under
     * outlines/<remoteObjectId>_<kind>.png. The outline counts as loaded only after all three
     * succeed.
     */
    private void downloadOutlines(final ParseObject localObject, final ParseObject remoteObject, final Outline outline) {
        localObject.put("icon", false);
        remoteObject.getParseFile("icon").getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                // A failed download returns without counting, so loadedPics never reaches 3 and
                // the object stays unloaded for a retry.
                if (e != null) {
                    return;
                }
                FileHandle file = Gdx.files.local("outlines/" + localObject.getString("remoteObjectId") + "_icon.png");
                file.writeBytes(data, false);

                AssetManager.getLocalInstance().load(
                        "outlines/" + localObject.getString("remoteObjectId") + "_icon.png",
                        Texture.class,
                        AssetManager.getInstance().params);

                outline.loadedPics++;
                // The third successful callback, in whatever order they finish, clears isLoading
                // and marks the pinned object loaded.
                if (outline.loadedPics == 3) {
                    outline.isLoading = false;
                    localObject.put("loaded", true);
                    localObject.pinInBackground();
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                // downloadProgress packs three tenths-of-percent values into one int: icon in the
                // units digit, mask at 100s, outline at 10000s. Icon 50% keeps the upper digits
                // and sets the units digit to 5.
                outline.downloadProgress = 10 * (outline.downloadProgress / 10) + (percentDone / 10);
            }
        });

        localObject.put("mask", false);
        remoteObject.getParseFile("mask").getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e != null) {
                    return;
                }
                FileHandle file = Gdx.files.local("outlines/" + localObject.getString("remoteObjectId") + "_mask.png");
                file.writeBytes(data, false);

                outline.loadedPics++;
                if (outline.loadedPics == 3) {
                    outline.isLoading = false;
                    localObject.put("loaded", true);
                    localObject.pinInBackground();
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                int pos = outline.downloadProgress % 100;
                // Keeps the outline part (/10000) and the icon part (%100) and replaces the
                // hundreds place. With mask at 30%, 70005 becomes 70305.
                outline.downloadProgress = 10000 * (outline.downloadProgress / 10000) + 100 * (percentDone / 10) + pos;
            }
        });

        localObject.put("outline", false);
        remoteObject.getParseFile("outline").getDataInBackground(new GetDataCallback() {
            @Override
            public void done(byte[] data, ParseException e) {
                if (e != null) {
                    return;
                }
                FileHandle file = Gdx.files.local("outlines/" + localObject.getString("remoteObjectId") + "_outline.png");
                file.writeBytes(data, false);

                outline.loadedPics++;
                if (outline.loadedPics == 3) {
                    outline.isLoading = false;
                    localObject.put("loaded", true);
                    localObject.pinInBackground();
                }
            }
        }, new ProgressCallback() {
            @Override
            public void done(Integer percentDone) {
                int pos = outline.downloadProgress % 10000;
                // Replaces the top part and keeps the lower four digits. Outline at 70% with 305
                // below gives 70305.
                outline.downloadProgress = 10000 * (percentDone / 10) + pos;
            }
        });
    }

	/**
	 * Begins a refresh. Remote mode queries the server, and the other modes feed an empty remote
	 * list so the counter still reaches zero.
	 */
	public void updateOutlines(int loadFrom) {
        // DONT_LOAD locks content only when a handler is already registered. Before registration
        // it falls through and loads, like local mode.
        if (loadFrom != DONT_LOAD || !handlers.containsKey(Outline.class)) {
            objectsLoading += 2;
            ParseQuery query = ParseQuery.getQuery(Outline.class.getName());
            query.fromLocalDatastore();
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    if (e != null) {
                        // A failed local query counts as an empty cache, so the counter is still
                        // decremented.
                        objects = new ArrayList<>();
                    }
                    Log.i("MINI_ARTIST_LOG", objects.toString());
                    addObjects(objects, true);
                }
            });

            if (loadFrom == LOAD_FROM_REMOTE) {
                query = ParseQuery.getQuery("ColoringItem").whereEqualTo("enabled", true);
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(final List<ParseObject> objects, ParseException e) {
                        addObjects(objects, false);
                    }
                });
            } else {
                // Called synchronously to account for the second of the two pending results. The
                // merge then runs only if remoteObjects kept entries from an earlier remote load.
                addObjects(new ArrayList<ParseObject>(), false);
            }
        } else {
            handlers.get(Outline.class).onContentLocked();
        }
	}

	@Override
	public void update(final Outline content) {
        ParseQuery query = ParseQuery.getQuery(Outline.class.getName());
        query.fromLocalDatastore();
        query.whereEqualTo("remoteObjectId", content.getId()).findInBackground(
                new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> objects, ParseException e) {
                        if (e == null && objects.size() > 0) {
                            objects.get(0).put("is_new", content.isNew);
                            objects.get(0).pinInBackground();
                        }
                    }
                });
	}
}
