/*
 * Keeps app settings in one private SharedPreferences file: the device name, the theme mode, this
 * device's sealed private identity, and a map of peers keyed by fingerprint. The peers map is one
 * JSON string whose values are themselves JSON objects holding a name, a hex public key and the
 * time added. Every change reads, edits and rewrites the whole string, and the methods that do so
 * are synchronized on this object. identity() opens the stored key with the SecretBox, or makes
 * and stores a new one if that fails.
 */
package com.dradevik.najwa.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dradevik.najwa.core.Hex;
import com.dradevik.najwa.core.Identity;
import com.dradevik.najwa.core.Kdf;
import com.dradevik.najwa.core.MiniJson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Prefs {

    private static final String FILE = "najwa.prefs";

    private final SharedPreferences sp;
    private final SecretBox box;
    private final SecureRandom rnd = new SecureRandom();

    public static final int THEME_AUTO = 0, THEME_LIGHT = 1, THEME_DARK = 2;

    public Prefs(Context c, SecretBox box) {
        sp = c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
        this.box = box;
    }

    // ---- device name ----

    /** The name used when the user has not chosen one: the device model, or a
     * generic fallback when the model is blank. */
    private static String defaultDeviceName() {
        String m = Build.MODEL == null ? "" : Build.MODEL.trim();
        return m.isEmpty() ? "هاتفي" : m;
    }

    public String deviceName() {
        String n = sp.getString("deviceName", null);
        // A stored name that is blank or only whitespace counts as unset.
        return n == null || n.trim().isEmpty() ? defaultDeviceName() : n;
    }

    public void setDeviceName(String name) {
        // An empty name is allowed; deviceName() then falls back to the default.
        sp.edit().putString("deviceName", name == null ? "" : name.trim()).apply();
    }

    // ---- appearance ----

    public int themeMode() {
        // Returns THEME_AUTO until a mode has been set.
        return sp.getInt("theme", THEME_AUTO);
    }

    public void setThemeMode(int mode) {
        sp.edit().putInt("theme", mode).apply();
    }

    // ---- identity ----

    /** This device's identity, created the first time anything asks for it and
     *  stored sealed. */
    public synchronized Identity identity() {
        // The stored value is the sealed private key bytes, hex-encoded.
        String stored = sp.getString("identity", null);
        if (stored != null) {
            try {
                // A failure in Hex.dec, in decrypt or in Identity.fromPrivate lands in the same
                // catch and leads to a new identity.
                return Identity.fromPrivate(box.decrypt(Hex.dec(stored)));
            } catch (Exception e) {
                // Cannot open what was written: replace it with a fresh identity.
                Log.w("Najwa", "stored identity unreadable, creating a new one: " + e);
            }
        }
        Identity fresh = Identity.generate(rnd);
        // The method is synchronized, so two first calls cannot each generate and store a
        // different identity.
        sp.edit().putString("identity", Hex.enc(box.encrypt(fresh.priv))).apply();
        return fresh;
    }

    /** Public key of a trusted peer, or null if unknown or unreadable. */
    public byte[] publicKey(String fingerprint) {
        TrustedPeer p = peer(fingerprint);
        // A peer whose pub field is empty returns null here, as does hex that Hex.dec rejects;
        // peers() fills in "" when the field is missing.
        if (p == null || p.publicKeyHex == null || p.publicKeyHex.isEmpty()) return null;
        try {
            return Hex.dec(p.publicKeyHex);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String sha(String s) {
        return Hex.enc(Kdf.sha256(s.getBytes(Kdf.UTF8)));
    }

    // ---- trusted peers ----

    public synchronized void trust(String fingerprint, String name, byte[] pub) {
        Map<String, String> all;
        // If the stored peers string cannot be parsed, an empty map is used, so this write leaves
        // only the new entry.
        try { all = MiniJson.parse(sp.getString("peers", "{}")); }
        catch (RuntimeException e) { all = new LinkedHashMap<>(); }
        Map<String, String> one = new LinkedHashMap<>();
        one.put("name", name == null ? "" : name);
        one.put("pub", Hex.enc(pub));
        // Trusting the same fingerprint again replaces its entry and resets its added time to now.
        one.put("ts", String.valueOf(System.currentTimeMillis()));
        all.put(fingerprint, MiniJson.obj(one));
        sp.edit().putString("peers", MiniJson.obj(all)).apply();
    }

    public synchronized void rename(String fingerprint, String newName) {
        TrustedPeer p = peer(fingerprint);
        // Goes through trust(), so the public key is kept but the added time is reset. An unknown
        // fingerprint changes nothing.
        if (p != null) trust(fingerprint, newName, Hex.dec(p.publicKeyHex));
    }

    public synchronized void untrust(String fingerprint) {
        Map<String, String> all;
        try { all = MiniJson.parse(sp.getString("peers", "{}")); }
        catch (RuntimeException e) { return; }
        all.remove(fingerprint);
        sp.edit().putString("peers", MiniJson.obj(all)).apply();
    }

    public synchronized List<TrustedPeer> peers() {
        List<TrustedPeer> out = new ArrayList<>();
        Map<String, String> all;
        try { all = MiniJson.parse(sp.getString("peers", "{}")); }
        catch (RuntimeException e) { return out; }
        for (Map.Entry<String, String> e : all.entrySet()) {
            try {
                Map<String, String> d = MiniJson.parse(e.getValue());
                // Missing fields default to an empty name, an empty key and time 0. A non-numeric
                // ts throws and skips just that entry.
                out.add(new TrustedPeer(e.getKey(), d.containsKey("name") ? d.get("name") : "",
                        d.containsKey("pub") ? d.get("pub") : "",
                        d.containsKey("ts") ? Long.parseLong(d.get("ts")) : 0));
            } catch (RuntimeException ignored) { /* a corrupt row loses one peer, not all of them */ }
        }
        return out;
    }

    public synchronized TrustedPeer peer(String fingerprint) {
        // Each call re-reads and re-parses the whole peers string, then scans the list.
        for (TrustedPeer p : peers()) if (p.fingerprint.equals(fingerprint)) return p;
        return null;
    }

    public static final class TrustedPeer {
        public final String fingerprint;
        public final String name;
        public final String publicKeyHex;
        public final long addedAt;

        TrustedPeer(String fingerprint, String name, String publicKeyHex, long addedAt) {
            this.fingerprint = fingerprint;
            this.name = name;
            this.publicKeyHex = publicKeyHex;
            this.addedAt = addedAt;
        }

        /** First eight characters of the fingerprint, uppercase. */
        public String shortId() {
            // Throws StringIndexOutOfBoundsException for a fingerprint shorter than eight
            // characters.
            return fingerprint.substring(0, 8).toUpperCase();
        }
    }
}
