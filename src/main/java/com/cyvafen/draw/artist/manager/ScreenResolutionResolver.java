/*
 * Resolves asset names to internal files, inserting a quality subfolder for names starting with
 * "icons".
 */
package com.cyvafen.draw.artist.manager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.files.FileHandle;

public class ScreenResolutionResolver implements FileHandleResolver {

    private String quality = "128";

    @Override
    public FileHandle resolve(String fileName) {
        if (fileName.startsWith("icons")) {
            // For example "icons/menu_icon.png" becomes "icons/128/menu_icon.png" with the default
            // quality.
            String resIconName = "icons/" + quality + fileName.replace("icons", "");
            return Gdx.files.internal(resIconName);
        }
        return Gdx.files.internal(fileName);
    }

    /**
     * Affects only names resolved afterwards; assets already loaded keep their paths.
     */
    public void setQuality(String quality) {
        this.quality = quality;
    }
}
