/*
 * Checks MobMenu.parse on one JSON array holding four kinds of entry: a tab with sub-actions, a
 * command item whose action is a JSON string, an entry with a string "show" value, and an item
 * whose action is a bare URL. It then checks lookup by an item's id or a sub-id, and the empty
 * menu given for text that is not an array.
 */
package com.caldaza.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class MobMenuTest {

    /**
     * Entry 3, with "show":"yes", is the one dropped, leaving items 1, 2 and 4 in their order.
     */
    private static final String MENU = "["
            + "{\"id\":1,\"priority\":2,\"is_tab\":true,\"title\":\"Tài khoản\","
            + "\"action\":[{\"id\":11,\"action\":\"https://sdk-api.example/a\"},{\"id\":12,\"action\":\"https://sdk-api.example/b\"}]},"
            + "{\"id\":2,\"horizontal_show\":true,\"horizontal_title\":\"Fanpage\","
            + "\"action\":\"{\\\"command\\\":\\\"mobOpenFanPage\\\",\\\"param\\\":\\\"fb://page\\\"}\"},"
            + "{\"id\":3,\"show\":\"yes\",\"action\":\"x\"},"
            + "{\"id\":4,\"action\":\"https://sdk-api.example/news\"}]";

    @Test
    public void parseReadsTabsCommandsAndUrlsAndDropsABadEntryAlone() throws Exception {
        MobMenu menu = MobMenu.parse(MENU);
        assertEquals(3, menu.getMenuItems().size());

        MobMenuItem tab = menu.getMenuItems().get(0);
        assertTrue(tab.isTab());
        assertEquals(2, tab.getPriority());
        // Tabs and URL actions both get the command "dashboard". Their params are a JSON array of
        // action objects, holding both sub-actions for the tab and a single object carrying the
        // URL for item 4.
        assertEquals("dashboard", tab.getCommand());
        assertArrayEquals(new int[]{11, 12}, tab.getSubMenuIds());
        assertEquals(2, new JSONArray(tab.getParams()).length());

        MobMenuItem command = menu.getMenuItems().get(1);
        assertTrue(command.shouldShowHorizontal());
        assertEquals("Fanpage", command.getLabelHorizontal());
        assertEquals("mobOpenFanPage", command.getCommand());
        assertEquals("fb://page", command.getParams());
        // A command item has no sub-menu, so its id array is empty rather than null.
        assertEquals(0, command.getSubMenuIds().length);

        MobMenuItem url = menu.getMenuItems().get(2);
        assertEquals(4, url.getId());
        assertEquals("dashboard", url.getCommand());
        assertEquals("https://sdk-api.example/news", new JSONArray(url.getParams()).getJSONObject(0).getString("action"));
    }

    @Test
    public void itemIsFoundByItsOwnIdOrASubId() {
        MobMenu menu = MobMenu.parse(MENU);
        // 12 is a sub-action id of item 1, so the lookup returns the tab itself.
        assertSame(menu.getMenuItems().get(0), menu.getMobMenuItemById(12));
        assertSame(menu.getMenuItems().get(2), menu.getMobMenuItemById(4));
        assertNull(menu.getMobMenuItemById(99));
    }

    @Test
    public void textThatIsNotAnArrayGivesAnEmptyMenu() {
        // parse returns an empty menu for invalid text instead of throwing.
        assertNull(MobMenu.parse("not json").getMobMenuItemById(1));
        assertEquals(0, MobMenu.parse("not json").getMenuItems().size());
    }
}
