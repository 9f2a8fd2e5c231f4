/*
 * Entry game class. Its constructor passes the platform services to the analytics, locale, outline
 * and subscription singletons before libGDX calls create. create sets up the screen and size
 * managers, sets the asset resolver's quality, and starts loading assets with the locale's
 * characters before showing the loading screen. render lets the current screen draw, then polls
 * AssetManager.update each frame until loading completes. When it completes, render switches once
 * to the canvas screen, passing it the sharer and rater.
 */
package com.cyvafen.draw.artist;

import com.badlogic.gdx.Game;
import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.manager.AssetManager;
import com.cyvafen.draw.artist.manager.LocaleManager;
import com.cyvafen.draw.artist.manager.OutlineManager;
import com.cyvafen.draw.artist.manager.ScreenManager;
import com.cyvafen.draw.artist.manager.ScreenResolutionResolver;
import com.cyvafen.draw.artist.manager.SizeManager;
import com.cyvafen.draw.artist.manager.SubscriptionManager;
import com.cyvafen.draw.artist.platform.Analytics;
import com.cyvafen.draw.artist.platform.ContentLoader;
import com.cyvafen.draw.artist.platform.IABInterface;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;

public class MiniArtist extends Game {

    private boolean loading = true;
    private Sharer sharer;
    private Rater rater;

    private ContentLoader<Outline> contentLoader;

    public MiniArtist(Sharer sharer, Rater rater, Analytics analytics, ContentLoader<Outline> contentLoader,
                      String locale, IABInterface iabInterface) {
        this.sharer = sharer;
        this.rater = rater;
        this.contentLoader = contentLoader;
        // These singletons are filled before create runs, so create and the screens can use them.
        AnalyticsLogger.getInstance().init(analytics);
        LocaleManager.getInstance().init(locale);
        OutlineManager.getInstance().init(contentLoader);
        SubscriptionManager.getInstance().init(iabInterface);
    }

    @Override
    public void create() {
        ScreenManager.getInstance().init(this);

        SizeManager.getInstance().init();
        ((ScreenResolutionResolver) AssetManager.getInstance().getFileHandleResolver()).setQuality("128");

        // Depends on LocaleManager having been initialised in the constructor, since its
        // characters are passed here.
        AssetManager.getInstance().init(LocaleManager.getInstance().getCharacters());
        ScreenManager.getInstance().show(ScreenManager.CustomScreen.LOADING_SCREEN);
    }

    @Override
    public void render() {
        super.render();
        // The flag lets the switch happen only once; after that, the short-circuit skips the
        // update call.
        if (loading && AssetManager.getInstance().update()) {
            ScreenManager.getInstance().show(ScreenManager.CustomScreen.CANVAS_SCREEN, sharer, rater);
            loading = false;
        }
    }
}
