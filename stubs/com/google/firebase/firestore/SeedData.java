// Stand-in for Firebase Firestore (stubs/): loads the seed JSON shared by the Firestore and Auth
// replacements; see README.
package com.google.firebase.firestore;

import androidx.annotation.Nullable;

import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Seed file: the path in system property {@code condo.seed} (empty = no seed), else the classpath
 * resource {@code /seed.json}. Format:
 * {"accounts":[{"uid":..,"email":..,"password":..,"verified":true}],
 *  "documents":{"profiles/p1":{"name":"Ana","created_on":{"__date":"2025-01-02T03:04:05Z"}}}}
 */
public final class SeedData {
    private SeedData() {
    }

    /** The parsed root object, or null when there is no seed. A malformed file throws. */
    @Nullable
    public static JSONObject load() {
        String path = System.getProperty("condo.seed");
        try {
            InputStream in;
            if (path != null) {
                if (path.isEmpty()) return null;
                in = new FileInputStream(path);
            } else {
                in = SeedData.class.getResourceAsStream("/seed.json");
                if (in == null) return null;
            }
            try (InputStream s = in) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = s.read(b)) > 0; ) buf.write(b, 0, n);
                return new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read seed data " + (path != null ? path : "/seed.json"), e);
        }
    }

    /** The "documents" object as path -> stored field map. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> documents(@Nullable JSONObject root) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        JSONObject docs = root == null ? null : root.optJSONObject("documents");
        if (docs == null) return out;
        for (Iterator<String> it = docs.keys(); it.hasNext(); ) {
            String key = it.next();
            out.put(key, (Map<String, Object>) fromJson(docs.opt(key)));
        }
        return out;
    }

    /** JSON -> stored value: {"__date": ISO instant} -> Timestamp, integers -> Long, other numbers -> Double. */
    private static Object fromJson(Object v) {
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("__date")) {
                Instant t = Instant.parse(o.optString("__date"));
                return new Timestamp(t.getEpochSecond(), t.getNano());
            }
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, fromJson(o.opt(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(fromJson(a.opt(i)));
            return l;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof java.math.BigInteger) return ((Number) v).longValue();
        if (v instanceof Number) return ((Number) v).doubleValue();
        return v; // String, Boolean
    }
}
