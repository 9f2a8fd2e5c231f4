/*
 * Platform hook to share a file and to check permissions, with grant or denial callbacks.
 */
package com.cyvafen.draw.artist.platform;

import java.io.File;

public interface Sharer {

    void share(File file);

    void checkPermissions(Runnable onGranted, Runnable onDenied);
}
