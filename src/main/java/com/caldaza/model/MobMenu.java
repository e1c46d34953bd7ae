/*
 * Turns a JSON array string of menu entries into MobMenuItem objects and looks items up by id.
 * parse fills the list that both lookups scan. An id matches an item through the item's own id or
 * through any entry in its sub-menu id array, so a tab item also answers for the ids of its
 * children.
 */
package com.caldaza.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobMenu {

    @SerializedName("menu")
    ArrayList<MobMenuItem> menuItems;

    /**
     * Each array element becomes one item. A JSONException inside an element drops only that
     * element, while a top-level parse failure returns an empty MobMenu. Optional keys are copied
     * only when present, and boolean flags only when present and true, so an absent or false flag
     * keeps the item's default.
     */
    public static MobMenu parse(String stringMenu) {
        try {
            ArrayList<MobMenuItem> menuItems = new ArrayList<>();
            JSONArray jArray = new JSONArray(stringMenu);
            for(int i=0; i<jArray.length(); i++){
                try {
                    MobMenuItem item = new MobMenuItem();
                    JSONObject jObj = jArray.getJSONObject(i);
                    if (jObj.has("id")) {
                        item.setId(jObj.getInt("id"));
                    }
                    if (jObj.has("priority")) {
                        item.setPriority(jObj.getInt("priority"));
                    }
                    if (jObj.has("is_tab") && jObj.getBoolean("is_tab")) {
                        item.setTab(true);
                    }
                    if (jObj.has("external") && jObj.getBoolean("external")) {
                        item.setExternal(true);
                    }
                    if (jObj.has("show") && jObj.getBoolean("show")) {
                        item.setShouldShow(true);
                    }
                    if (jObj.has("icon")) {
                        item.setIconUrl(jObj.getString("icon"));
                    }
                    if (jObj.has("title")) {
                        item.setLabel(jObj.getString("title"));
                    }
                    if (jObj.has("horizontal_show") && jObj.getBoolean("horizontal_show")) {
                        item.setShouldShowHorizontal(true);
                    }
                    if (jObj.has("horizontal_icon")) {
                        item.setIconUrlHorizontal(jObj.getString("horizontal_icon"));
                    }
                    if (jObj.has("horizontal_title")) {
                        item.setLabelHorizontal(jObj.getString("horizontal_title"));
                    }
                    // Tab items expect "action" to be an array of objects. For [{"id":4},{"id":9}]
                    // the command becomes "dashboard", the params become the array text, and the
                    // sub-menu ids become {4, 9}. A failure here is swallowed and the item is
                    // still added; if "action" is not an array, command and params stay unset.
                    if (item.isTab()) {
                        try {
                            JSONArray subJArray = jObj.getJSONArray("action");
                            item.setCommand("dashboard");
                            item.setParams(subJArray.toString());
                            int[] subMenuIds = new int[subJArray.length()];
                            for (int j=0;j<subJArray.length();j++) {
                                JSONObject subJObj = subJArray.getJSONObject(j);
                                subMenuIds[j] = subJObj.getInt("id");
                            }
                            item.setSubMenuIds(subMenuIds);
                        } catch (JSONException je) {

                        }
                    } else {
                        // A missing "action" skips the item entirely
                        String action = jObj.getString("action");
                        try {
                            // A non-tab action is a JSON string holding "command" and "param". If
                            // it is not an object or lacks either key, the whole entry, wrapped in
                            // a one-element array, becomes the params, and the command becomes
                            // "dashboard", replacing any command already set.
                            JSONObject jsonAction = new JSONObject(action);
                            item.setCommand(jsonAction.getString("command"));
                            item.setParams(jsonAction.getString("param"));
                        } catch (JSONException je) {
                            try {
                                JSONArray jsonParams = new JSONArray();
                                jsonParams.put(jObj);
                                item.setCommand("dashboard");
                                item.setParams(jsonParams.toString());
                            } catch (Exception e) {

                            }
                        }
                    }
                    menuItems.add(item);
                } catch (JSONException e) {}
            }
            MobMenu mobMenu = new MobMenu();
            mobMenu.setMenuItems(menuItems);
            return mobMenu;
        } catch (JSONException e) {}
        // Reached only when the top-level array fails to parse; the list stays null until
        // getMenuItems creates it.
        return new MobMenu();
    }

    public ArrayList<MobMenuItem> getMenuItems() {
        if (this.menuItems == null) {
            menuItems = new ArrayList<>();
        }
        return menuItems;
    }

    public void setMenuItems(ArrayList<MobMenuItem> menuItems) {
        this.menuItems = menuItems;
    }

    /**
     * Scans in list order and returns the first item whose own id or sub-menu ids contain the
     * given id, or null when none do.
     */
    public MobMenuItem getMobMenuItemById(int id) {
        for(MobMenuItem item : getMenuItems()){
            if (item.getId() == id) {
                return item;
            }
            int[] ids = item.getSubMenuIds();
            for (int tid : ids) {
                if (tid == id) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The set collapses duplicate ids, so results follow the set's iteration order rather than the
     * input order. An item can still appear more than once: with sub-menu ids {5, 7} and requested
     * ids [5, 7], it is added twice. Sub-menu ids are checked only when the item's own id differs.
     * A null list gives an empty result without creating the list.
     */
    public ArrayList<MobMenuItem> getMobMenuItemsByIds(ArrayList<Integer> ids) {
        Set<Integer> set = new HashSet<>(ids);
        ArrayList<MobMenuItem> list = new ArrayList<>();
        if (menuItems != null && !menuItems.isEmpty()) {
            for (int id : set) {
                for(MobMenuItem item : menuItems){
                    if (item.getId() == id) {
                        list.add(item);
                    } else {
                        int[] subMenuIds = item.getSubMenuIds();
                        for (int tid : subMenuIds) {
                            if (tid == id) {
                                list.add(item);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }
}
