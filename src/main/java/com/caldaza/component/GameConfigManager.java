/*
 * Holds the SDK's process-wide state in one lazily created singleton: game settings, app key,
 * user, access token, menu, unread flag and character. The fields are volatile and each setter
 * replaces one value, so readers on other threads see the latest value without locking. Only the
 * access token is written through to preferences, which is what lets a restarted game find it.
 * Everything else is lost when the process ends.
 */
package com.caldaza.component;

import android.content.Context;

import com.caldaza.CaldaZaSDK;
import com.caldaza.model.Game;
import com.caldaza.model.MobMenu;
import com.caldaza.model.UserInfo;
import com.caldaza.utils.Preference;

/**
 * What the SDK knows of the game and the logged-in user. The access token is also kept in the
 * preferences, so a restarted game logs in again once its settings are fetched.
 */
public class GameConfigManager {

    private static final String KEY_ACCESS_TOKEN = "shared_pref_access_token";
    private static GameConfigManager INSTANCE;

    private volatile Game gameConfig;
    private volatile UserInfo userInfo;
    private volatile String appKey;
    private volatile String accessToken;
    private volatile MobMenu mobMenu;
    private volatile boolean hasUnreadNotifications;
    /**
     * Starts as an all-null record so getCharacterInfo never returns null.
     */
    private volatile CharacterInfo characterInfo = new CharacterInfo(null, null, null, null);

    private GameConfigManager() {
        // Installs the empty menu so getMobMenu is never null from the start.
        setMobMenu(null);
        try {
            // Reads the token kept by setAccessToken; if the context or the preferences fail, the
            // token starts null.
            accessToken = Preference.getString(CaldaZaSDK.getApplicationContext(), KEY_ACCESS_TOKEN, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized so two threads cannot create two instances or read preferences twice.
     */
    public static synchronized GameConfigManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GameConfigManager();
        }
        return INSTANCE;
    }

    public Game getGameConfig() {
        return gameConfig;
    }

    public void setGameConfig(Game gameConfig) {
        this.gameConfig = gameConfig;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Null logs out: the kept token is removed too.
     */
    public void setAccessToken(String accessToken) {
        // Memory is updated first, so a failing preferences write still changes the token for this
        // process.
        this.accessToken = accessToken;
        try {
            Context context = CaldaZaSDK.getApplicationContext();
            if (accessToken == null) {
                Preference.remove(context, KEY_ACCESS_TOKEN);
            } else {
                Preference.save(context, KEY_ACCESS_TOKEN, accessToken);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Never null: an empty menu until one is served.
     */
    public MobMenu getMobMenu() {
        return mobMenu;
    }

    public void setMobMenu(MobMenu mobMenu) {
        // Null, whether from clearMobMenu or from a missing menu, becomes a new empty menu.
        MobMenu menu = mobMenu == null ? new MobMenu() : mobMenu;
        menu.getMenuItems();
        this.mobMenu = menu;
    }

    public void clearMobMenu() {
        setMobMenu(null);
    }

    public boolean isHasUnreadNotifications() {
        return hasUnreadNotifications;
    }

    public void setHasUnreadNotifications(boolean hasUnreadNotifications) {
        this.hasUnreadNotifications = hasUnreadNotifications;
    }

    /**
     * Never null; its values are null until the game sets its character.
     */
    public CharacterInfo getCharacterInfo() {
        return characterInfo;
    }

    public void setCharacterInfo(String roleId, String areaId, String roleName, String areaName) {
        // A new immutable record replaces the old one whole, so readers never see a roleId and an
        // areaId from different calls.
        characterInfo = new CharacterInfo(roleId, areaId, roleName, areaName);
    }

    /**
     * The player's character (role) in a game server (area).
     */
    public static class CharacterInfo {

        private final String roleId;
        private final String areaId;
        private final String roleName;
        private final String areaName;

        CharacterInfo(String roleId, String areaId, String roleName, String areaName) {
            this.roleId = roleId;
            this.areaId = areaId;
            this.roleName = roleName;
            this.areaName = areaName;
        }

        public String getRoleId() {
            return roleId;
        }

        public String getAreaId() {
            return areaId;
        }

        public String getRoleName() {
            return roleName;
        }

        public String getAreaName() {
            return areaName;
        }
    }
}
