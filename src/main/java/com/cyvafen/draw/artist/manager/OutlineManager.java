/*
 * Serves as the ContentUpdateHandler for Outline content and keeps the map of outlines shown to
 * the user. init registers this object with the loader, keeps the loader as the updater, and seeds
 * three local default outlines. Each content delivery rebuilds the map as defaults plus the
 * delivered items, while a locked signal substitutes six locked placeholders. outlinesUpdated is a
 * dirty flag: rebuilds set it, getOutlines clears it, so a caller polling isOutlinesUpdated picks
 * up each change once.
 */
package com.cyvafen.draw.artist.manager;

import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.platform.ContentLoader;
import com.cyvafen.draw.artist.platform.ContentUpdater;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class OutlineManager implements ContentUpdateHandler<Outline>{

    private static OutlineManager ourInstance = new OutlineManager();
    private ContentUpdater<Outline> updater;

    /**
     * LinkedHashMap keeps insertion order, so defaults are listed before delivered content.
     */
    private HashMap<String, Outline> outlines = new LinkedHashMap<String, Outline>();
    /**
     * Starts true so the first poll reads the initial defaults.
     */
    private boolean outlinesUpdated = true;

    public static OutlineManager getInstance() {
        return ourInstance;
    }

    private OutlineManager() {
    }

    public void init(ContentLoader<Outline> contentLoader) {
        contentLoader.setUpdateHandler(Outline.class, this);
        updater = contentLoader;
        outlines.putAll(getDefaults());
    }

    public void updateOutline(Outline outline) {
        // Uses the loader stored by init; calling this before init throws a NullPointerException.
        updater.update(outline);
    }

    public HashMap<String, Outline> getOutlines() {
        outlinesUpdated = false;
        // Returns the live map itself, so later rebuilds change what the caller holds.
        return outlines;
    }

    public HashMap<String, Outline> getDefaults() {
        // Builds new Outline objects on every call, so each rebuild loads the default icons again.
        HashMap<String, Outline> outlines = new HashMap<String, Outline>();

        Outline outline1 = new Outline("o1");
        outline1.isLocal = true;
        outline1.loadIcon();
        outlines.put(outline1.getId(), outline1);

        Outline outline2 = new Outline("o2");
        outline2.isLocal = true;
        outline2.loadIcon();
        outlines.put(outline2.getId(), outline2);

        Outline outline3 = new Outline("o3");
        outline3.isLocal = true;
        outline3.loadIcon();
        outlines.put(outline3.getId(), outline3);

        return outlines;
    }

    @Override
    public void onContentUpdated(HashMap<String, Outline> content) {
        outlines.clear();
        outlines.putAll(getDefaults());
        // Delivered entries whose id equals a default id replace that default.
        outlines.putAll(content);
        outlinesUpdated = true;
    }

    @Override
    public void onContentLocked() {
        HashMap<String, Outline> lockedOutlines = new HashMap<String, Outline>();
        // Produces ids "locked0" through "locked5", marked locked and with no icon loaded.
        for (int i = 0; i < 6; i++) {
            String id = "locked"+i;
            Outline outline = new Outline(id);
            outline.isLocked = true;
            lockedOutlines.put(id, outline);
        }
        onContentUpdated(lockedOutlines);
    }

    public boolean isOutlinesUpdated() {
        return outlinesUpdated;
    }
}
