/*
 * Keeps one Screen per CustomScreen constant, cached in an IntMap keyed by the constant's ordinal,
 * and switches the libGDX Game between them. The first show for a constant builds the screen from
 * the given args; later calls reuse it and ignore args. show does nothing until init supplies the
 * Game. dispose() disposes every cached screen and drops the singleton, so the next getInstance
 * returns a fresh manager that needs init again.
 */
package com.cyvafen.draw.artist.manager;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.utils.IntMap;
import com.cyvafen.draw.artist.platform.Rater;
import com.cyvafen.draw.artist.platform.Sharer;
import com.cyvafen.draw.artist.screen.CanvasScreen;
import com.cyvafen.draw.artist.screen.LoadingScreen;
import com.cyvafen.draw.artist.screen.MenuScreen;

public class ScreenManager {

    public enum CustomScreen {
        CANVAS_SCREEN() {
            @Override
            protected Screen getScreenInstance(Object... args) {
                // Expects args[0] to be a Sharer and args[1] a Rater; fewer arguments throw
                // ArrayIndexOutOfBoundsException and other types throw ClassCastException.
                return new CanvasScreen((Sharer) args[0], (Rater) args[1]);
            }
        },
        LOADING_SCREEN() {
            @Override
            protected Screen getScreenInstance(Object... args) {
                return new LoadingScreen();
            }
        },
        MENU_SCREEN() {
            @Override
            protected Screen getScreenInstance(Object... args) {
                return new MenuScreen((Sharer) args[0], (Rater) args[1]);
            }
        };

        protected abstract Screen getScreenInstance(Object... args);
    }

    private static ScreenManager instance;
    private Game game;
    private IntMap<Screen> screens = new IntMap<Screen>();

    private ScreenManager() {}

    public static ScreenManager getInstance() {
        if (instance == null) {
            instance = new ScreenManager();
        }
        return instance;
    }

    public void init(Game game) {
        this.game = game;
    }

    public void show(CustomScreen screen, Object... args) {
        if (game != null) {
            if (!screens.containsKey(screen.ordinal())) {
                screens.put(screen.ordinal(), screen.getScreenInstance(args));
            }
            game.setScreen(screens.get(screen.ordinal()));
        }
    }

    public void dispose(CustomScreen screen) {
        if (screens.containsKey(screen.ordinal())) {
            // Removing before disposing means a later show builds a new instance of this screen.
            screens.remove(screen.ordinal()).dispose();
        }
    }

    public void dispose() {
        for (Screen screen: screens.values()) {
            screen.dispose();
        }
        screens.clear();
        // Clearing the static reference makes getInstance create a new manager with no Game set.
        instance = null;
    }
}
