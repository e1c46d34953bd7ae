/*
 * Builds one event record per call from the fields set earlier (app key, token, user and
 * character) and passes it as JSON text to MobApi.saveEventClient. The setters only overwrite
 * volatile fields, so each event carries whatever was set last. Nothing is queued or sent when a
 * field is set.
 */
package com.caldaza.component;

import android.content.Context;

import com.caldaza.api.MobApi;

import org.json.JSONObject;

import java.util.Map;

/**
 * Sends the SDK's events to the platform server, each with the app, user and character it
 * happened for.
 */
public class EventClientManager {

    private static EventClientManager INSTANCE;
    /**
     * Static, unlike the other fields, so it can be set before any instance exists.
     */
    private static volatile String userId;

    private volatile String caldazaAppkey;
    private volatile String caldazaToken;
    private volatile String caldazaRoleId;
    private volatile String caldazaRoleName;
    private volatile String caldazaAreaId;
    private volatile String caldazaAreaName;

    private EventClientManager() {
    }

    /**
     * The context is not kept; one instance serves the whole process.
     */
    public static synchronized EventClientManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EventClientManager();
        }
        return INSTANCE;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public void setCaldazaAppkey(String appkey) {
        caldazaAppkey = appkey;
    }

    public void setCaldazaToken(String token) {
        caldazaToken = token;
    }

    public void setCaldazaRoleId(String roleId) {
        caldazaRoleId = roleId;
    }

    public void setCaldazaRoleName(String roleName) {
        caldazaRoleName = roleName;
    }

    public void setCaldazaAreaId(String areaId) {
        caldazaAreaId = areaId;
    }

    public void setCaldazaAreaName(String areaName) {
        caldazaAreaName = areaName;
    }

    /**
     * Sends {"type", "event", "params", "appkey", "token", "user_id", "role_id", "role_name",
     * "area_id", "area_name", "time"}; type is "start", "normal" or "end". The answer is only logged.
     */
    public void saveEventClient(String type, String eventName, Map<String, Object> params) {
        try {
            // After logout caldazaToken is null, so the access token from GameConfigManager is
            // used instead, and that is null too once logged out.
            String token = caldazaToken != null ? caldazaToken : GameConfigManager.getInstance().getAccessToken();
            JSONObject data = new JSONObject();
            data.put("type", type);
            data.put("event", eventName);
            // new JSONObject(params) converts the map's values; null params send an empty object
            // rather than nothing.
            data.put("params", params == null ? new JSONObject() : new JSONObject(params));
            // org.json's put with a null value removes the key, so unset fields are absent from
            // the record rather than null.
            data.put("appkey", caldazaAppkey);
            data.put("token", token);
            data.put("user_id", userId);
            data.put("role_id", caldazaRoleId);
            data.put("role_name", caldazaRoleName);
            data.put("area_id", caldazaAreaId);
            data.put("area_name", caldazaAreaName);
            // Milliseconds since the epoch, read from the device clock.
            data.put("time", System.currentTimeMillis());
            MobApi.saveEventClient(data.toString());
        } catch (Exception e) {
            // If building the record fails, the event is dropped and nothing is sent.
            e.printStackTrace();
        }
    }
}
