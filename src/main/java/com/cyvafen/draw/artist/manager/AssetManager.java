/*
 * Extends the libGDX asset manager and hands out two lazily created instances: one resolves names
 * through ScreenResolutionResolver, the other through LocalFileHandleResolver, and each keeps its
 * own cache. init registers the FreeType loaders, then queues three sizes of one font and a long
 * list of textures. The load calls here only queue work; assets become usable after the manager is
 * updated or finishes loading. Font sizes come from SizeManager.getMultipliedSize, so
 * SizeManager.init must run before init, or every size is computed as 0.
 */
package com.cyvafen.draw.artist.manager;

import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.assets.loaders.resolvers.LocalFileHandleResolver;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;

public class AssetManager extends com.badlogic.gdx.assets.AssetManager {

    /**
     * Public, mutable and static, so any code can read or change these design dimensions; this
     * class does not read them itself.
     */
    public static int VIEWPORT_WIDTH = 640;
    public static int VIEWPORT_HEIGHT = 358;

    /**
     * Created on first getInstance call and then reused; getLocalInstance keeps a separate
     * manager, so an asset loaded through both is held twice.
     */
    private static AssetManager instance;
    private static AssetManager localInstance;

    /**
     * A single parameter object passed to every texture load below, so a change to it reaches all
     * textures queued with it.
     */
    public TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();

    private AssetManager(FileHandleResolver resolver) {
        super(resolver);
        // Linear filtering on both minification and magnification smooths textures drawn at sizes
        // other than their pixel size.
        params.minFilter = Texture.TextureFilter.Linear;
        params.magFilter = Texture.TextureFilter.Linear;
    }

    public static AssetManager getInstance() {
        if (instance == null) {
            ScreenResolutionResolver resolver = new ScreenResolutionResolver();
            instance = new AssetManager(resolver);
        }
        return instance;
    }

    public static AssetManager getLocalInstance() {
        if (localInstance == null) {
            localInstance = new AssetManager(new LocalFileHandleResolver());
        }
        return localInstance;
    }

    public void init(String localeCharacters) {
        // FreetypeFontLoader asks for the font file as a FreeTypeFontGenerator dependency, so this
        // loader must be registered first or font loading cannot resolve that dependency.
        setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(getFileHandleResolver()));
        // Registered only for the ".ttf" suffix, which is why the font keys below end in ".ttf";
        // both loaders share this manager's resolver.
        setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(getFileHandleResolver()));
        loadResources(localeCharacters);
    }

    private void loadResources(String localeCharacters) {
        //fonts
        FreetypeFontLoader.FreeTypeFontLoaderParameter size24Params = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        // The load key such as "prehist24.ttf" is only a name for the cached font; the actual file
        // comes from fontFileName, so all three fonts are generated from one file at different
        // sizes.
        size24Params.fontFileName = "fonts/Prehist-Regular.ttf";
        // Scales from the 960-pixel design width, for example a 1920-pixel-wide screen gives
        // multiplier 2.0, so size 48 and spaceY 16.
        size24Params.fontParameters.size = SizeManager.getMultipliedSize(24);
        size24Params.fontParameters.spaceY = SizeManager.getMultipliedSize(8);
        // Only the characters in this string get glyphs in the generated font, so text containing
        // other characters cannot be drawn with it.
        size24Params.fontParameters.characters = localeCharacters;
        // Fetch the result later with get("prehist24.ttf", BitmapFont.class); the same key is
        // needed for unloading.
        load("prehist24.ttf", BitmapFont.class, size24Params);

        FreetypeFontLoader.FreeTypeFontLoaderParameter size14Params = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        size14Params.fontFileName = "fonts/Prehist-Regular.ttf";
        size14Params.fontParameters.size = SizeManager.getMultipliedSize(14);
        size14Params.fontParameters.characters = localeCharacters;
        load("prehist14.ttf", BitmapFont.class, size14Params);

        FreetypeFontLoader.FreeTypeFontLoaderParameter size28Params = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        size28Params.fontFileName = "fonts/Prehist-Regular.ttf";
        size28Params.fontParameters.size = SizeManager.getMultipliedSize(28);
        size28Params.fontParameters.characters = localeCharacters;
        // The 14 and 28 sizes set no spaceY, so only the 24-size font gets the extra line spacing.
        load("prehist28.ttf", BitmapFont.class, size28Params);

        //icons
        load("icons/icon.png", Texture.class, params);
        // Through getInstance, names starting with "icons" are redirected to a quality subfolder,
        // for example "icons/size_icon.png" becomes "icons/128/size_icon.png".
        load("icons/opacity_icon.png", Texture.class, params);
        load("icons/size_icon.png", Texture.class, params);
        // Names not starting with "icons", like this one and "transparent32.png", resolve to the
        // internal path unchanged.
        load("backgrounds/startscreen_back.png", Texture.class, params);

        load("icons/green_long_button.png", Texture.class, params);
        load("icons/green_long_button_push.png", Texture.class, params);
        load("icons/blue_long_button.png", Texture.class, params);
        load("icons/blue_long_button_push.png", Texture.class, params);
        load("icons/gold_long_button.png", Texture.class, params);
        load("icons/gold_long_button_push.png", Texture.class, params);
        load("icons/blue_button.png", Texture.class, params);
        load("icons/blue_button_push.png", Texture.class, params);
        load("icons/blue_button_push_select.png", Texture.class, params);
        load("icons/green_button.png", Texture.class, params);
        load("icons/green_button_push.png", Texture.class, params);
        load("icons/green_button_push_select.png", Texture.class, params);
        load("icons/frame.png", Texture.class, params);

        load("icons/painting_icon.png", Texture.class, params);
        load("icons/background_icon.png", Texture.class, params);
        load("icons/outline_icon.png", Texture.class, params);
        load("icons/outline_download.png", Texture.class, params);
        load("icons/outline_locked.png", Texture.class, params);
        load("icons/menu_icon.png", Texture.class, params);
        load("icons/new.png", Texture.class, params);
        load("transparent32.png", Texture.class, params);

        load("brushes/brush_01.png", Texture.class, params);
        load("brushes/brush_icon_01.png", Texture.class, params);
        load("brushes/brush_02.png", Texture.class, params);
        load("brushes/brush_icon_02.png", Texture.class, params);
        load("brushes/brush_03.png", Texture.class, params);
        load("brushes/brush_icon_03.png", Texture.class, params);
        load("brushes/brush_04.png", Texture.class, params);
        load("brushes/brush_icon_04.png", Texture.class, params);
        load("brushes/brush_05.png", Texture.class, params);
        load("brushes/brush_icon_05.png", Texture.class, params);
        load("icons/eraser.png", Texture.class, params);
        load("icons/offer.png", Texture.class, params);

        load("brushes/brush_colors_01.png", Texture.class, params);
        load("brushes/brush_colors_02.png", Texture.class, params);
        load("brushes/brush_colors_03.png", Texture.class, params);
        load("brushes/brush_colors_04.png", Texture.class, params);
        load("brushes/brush_colors_05.png", Texture.class, params);

        load("icons/progress_size.png", Texture.class, params);
        load("icons/progress_alpha.png", Texture.class, params);
        load("icons/progress_back.png", Texture.class, params);
        load("icons/progress.png", Texture.class, params);

        // A different key and file from "icons/frame.png" above; the two are cached separately.
        load("backgrounds/frame.png", Texture.class, params);
        load("backgrounds/background_01_icon.png", Texture.class, params);
        load("backgrounds/background_01.png", Texture.class, params);
        load("backgrounds/background_03_icon.png", Texture.class, params);
        load("backgrounds/background_06_icon.png", Texture.class, params);
        load("backgrounds/background_08_icon.png", Texture.class, params);
        load("backgrounds/background_09_icon.png", Texture.class, params);
        load("backgrounds/background_10_icon.png", Texture.class, params);

        load("backgrounds/picture_back_icon.png", Texture.class, params);
        load("backgrounds/field_back_icon.png", Texture.class, params);
        load("backgrounds/sea_back_icon.png", Texture.class, params);
        load("backgrounds/space_back_icon.png", Texture.class, params);
        load("backgrounds/table_back_icon.png", Texture.class, params);
        load("backgrounds/window_back_icon.png", Texture.class, params);

        load("icons/share_icon.png", Texture.class, params);
        load("icons/rate_icon.png", Texture.class, params);
        load("icons/watermark.png", Texture.class, params);
    }
}
