/*
 * Tracks one outline's download and display flags and reaches its three textures (icon, mask and
 * outline) through paths built from its id. Each check and getter goes through an AssetManager
 * chosen by isLocal. loadIcon and load queue the files, and the readiness checks call update() to
 * advance that queue before testing isLoaded.
 */
package com.cyvafen.draw.artist.brush;

import com.badlogic.gdx.graphics.Texture;
import com.cyvafen.draw.artist.manager.AssetManager;

public class Outline {
    public boolean isLoading = false;
    public boolean isDisplayed = false;
    public int loadedPics = 0;
    public boolean isLocked = false;
    public int downloadProgress = 0;
    public boolean isLocal = false;
    public boolean isNew = false;

    private String id;

    public Outline(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean isIconReady() {
        // isLoaded is only consulted when update() returns true, because && short-circuits.
        return
                getAssetManager().update() &&
                getAssetManager().isLoaded("outlines/" + getId() + "_icon.png", Texture.class)
                ;
    }

    public void loadIcon() {
        getAssetManager().load("outlines/" + getId() + "_icon.png", Texture.class, getAssetManager().params);
    }

    public boolean isReady() {
        return
               getAssetManager().update() &&
               getAssetManager().isLoaded("outlines/" + getId() + "_icon.png", Texture.class) &&
               getAssetManager().isLoaded("outlines/" + getId() + "_mask.png", Texture.class) &&
               getAssetManager().isLoaded("outlines/" + getId() + "_outline.png", Texture.class);
    }

    private AssetManager getAssetManager() {
        return isLocal
                ? AssetManager.getInstance()
                : AssetManager.getLocalInstance();
    }

    public Texture getIcon() {
        // Placeholder icons always come from getInstance(), whatever isLocal is. isIconReady also
        // advances loading each time the icon is requested.
        return isLocked
                ? AssetManager.getInstance().get("icons/outline_locked.png", Texture.class)
                : isLoading || !isIconReady()
                    ? AssetManager.getInstance().get("icons/outline_download.png", Texture.class)
                    : getAssetManager().get("outlines/"+getId()+"_icon.png", Texture.class);
    }

    public Texture getMask() {
        return getAssetManager().get("outlines/"+getId()+"_mask.png", Texture.class);
    }

    public Texture getOutline() {
        return getAssetManager().get("outlines/"+getId()+"_outline.png", Texture.class);
    }

    public void load() {
        // The mask is queued without the manager's params, unlike the icon and the outline.
        getAssetManager().load("outlines/" + getId() + "_mask.png", Texture.class);
        getAssetManager().load("outlines/" + getId() + "_outline.png", Texture.class, getAssetManager().params);
    }
}
