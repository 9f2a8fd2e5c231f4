/*
 * Drives the OutlineManager singleton through a stub ContentLoader, pushing server content into
 * onContentUpdated and locked content into onContentLocked. It checks the one-shot "updated" flag
 * that getOutlines clears, and it checks that each update replaces the outline set rather than
 * merging into it.
 */
package com.cyvafen.draw.artist.manager;

import com.cyvafen.draw.artist.brush.Outline;
import com.cyvafen.draw.artist.platform.ContentLoader;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class OutlineManagerTest {

    /**
     * getInstance gives a shared object, so state can carry between tests; init runs again before
     * each test.
     */
    private final OutlineManager manager = OutlineManager.getInstance();

    @Before
    public void init() {
        manager.init(new ContentLoader<Outline>() {
            @Override
            public void setUpdateHandler(Class<Outline> clazz, ContentUpdateHandler<Outline> handler) {
                // init is expected to register the manager itself as the handler for outline
                // updates.
                assertSame(manager, handler);
            }

            @Override
            public void update(Outline content) {
            }
        });
    }

    /**
     * Builds a server payload that maps each id to a new Outline with that id.
     */
    private static HashMap<String, Outline> content(String... ids) {
        HashMap<String, Outline> content = new HashMap<>();
        for (String id : ids) {
            content.put(id, new Outline(id));
        }
        return content;
    }

    @Test
    public void eachUpdateRebuildsFromTheDefaultsSoDroppedOutlinesGo() {
        HashMap<String, Outline> first = content("a", "o1");
        manager.onContentUpdated(first);
        assertTrue(manager.isOutlinesUpdated());
        assertSame(first.get("o1"), manager.getOutlines().get("o1"));
        // Reading the outlines clears the flag, so it is true only until the first getOutlines.
        assertFalse(manager.isOutlinesUpdated());

        manager.onContentUpdated(content("b"));
        // "a" from the first update is gone, while the defaults o1 to o3 stay next to "b".
        assertEquals(new HashSet<>(Arrays.asList("o1", "o2", "o3", "b")), manager.getOutlines().keySet());
        // o1 is the local default again, not the server's copy from the first update.
        assertTrue(manager.getOutlines().get("o1").isLocal);
    }

    @Test
    public void lockedContentIsSixLockedPlaceholdersBesideTheDefaults() {
        manager.onContentLocked();

        int locked = 0;
        for (Outline outline : manager.getOutlines().values()) {
            if (outline.isLocked) {
                locked++;
                assertTrue(outline.getId().matches("locked[0-5]"));
            }
        }
        assertEquals(6, locked);
        // The total is 9: six locked placeholders plus the three defaults o1 to o3.
        assertEquals(9, manager.getOutlines().size());
    }
}
