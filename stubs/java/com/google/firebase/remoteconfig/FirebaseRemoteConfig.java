// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig), an
// outside service that is not served. There is no server to fetch from: the values are the defaults
// the app sets (a <defaultsMap> XML resource), and fetchAndActivate completes at once without
// changing them.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    /** The running application, as Firebase finds it through its start-up provider. */
    private static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * The settings are ignored, because nothing is ever fetched and so a fetch interval has no
     * effect.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public Task<Void> setDefaultsAsync(int resourceId) {
        // Without an application object the resource is never read, and the task still succeeds
        // with the defaults left unchanged.
        Context appContext = appContext();
        if (appContext != null) {
            try (XmlResourceParser parser = appContext.getResources().getXml(resourceId)) {
                String key = null;
                String tag = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.TEXT && tag != null) {
                        if (tag.equals("key")) {
                            key = parser.getText().trim();
                        } else if (tag.equals("value") && key != null) {
                            defaults.put(key, parser.getText().trim());
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("entry".equals(parser.getName()) && key != null && !defaults.containsKey(key)) {
                            defaults.put(key, "");
                        }
                        if ("entry".equals(parser.getName())) {
                            key = null;
                        }
                        tag = null;
                    }
                }
            } catch (Exception e) {
                // A missing resource or malformed XML fails the returned task instead of throwing
                // to the caller.
                return Tasks.forException(e);
            }
        }
        return Tasks.forResult(null);
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue(defaults.get(key));
    }

    public String getString(String key) {
        return getValue(key).asString();
    }

    public boolean getBoolean(String key) {
        return getValue(key).asBoolean();
    }
}
