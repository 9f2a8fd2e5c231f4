package com.cyvafen.draw.artist.screen;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;

/**
 * Plain screen shown while the AssetManager loads; MiniArtist switches to the canvas once loading
 * is done.
 */
public class LoadingScreen extends ScreenAdapter {

    @Override
    public void render(float delta) {
        // Clears to opaque white every frame; this screen draws nothing else.
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
    }
}
