/*
 * Stand-in for Google Play services' push registration, InstanceID (Play services is a host app
 * that is not here). The token is made from the sender and this install's own random id, which is
 * kept in the "instanceId" preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences pref = context.getSharedPreferences("instanceId", Context.MODE_PRIVATE);
        String id = pref.getString("instanceId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            pref.edit().putString("instanceId", id).commit();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) {
        return id + ":" + scope + ":" + authorizedEntity;
    }
}
