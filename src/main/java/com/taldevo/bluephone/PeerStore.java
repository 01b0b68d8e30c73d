/*
 * Stores paired PCs in the private peers preferences file, one JSON string per uppercase Bluetooth
 * address, holding the name, the Base64 key and the disconnect-dialog flag. An in-memory map
 * mirrors the file. load rebuilds the map from disk, and getPeer reads only the map, so lookups
 * need a prior load. putPeer writes disk and map together.
 */
package com.taldevo.bluephone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taldevo.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The paired PCs, kept in SharedPreferences as one JSON string per Bluetooth address.
 */
public class PeerStore {
    private static final String TAG = PeerStore.class.getSimpleName();
    private static final String PREFS_NAME = "peers";
    private final SharedPreferences prefs;
    private final Map<String, PeerInfo> peers = new HashMap<>();

    public PeerStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void load() {
        peers.clear();
        // Entries with bad JSON or no key field are logged and skipped, and the rest still load. A
        // missing name becomes the empty string and a missing flag defaults to true.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                PeerInfo peer = new PeerInfo(entry.getKey(), json.optString("name"),
                        Base64.decode(json.getString("key"), Base64.NO_WRAP));
                peer.showDisconnectConfirmationDialog = json.optBoolean("showDisconnectDialog", true);
                peers.put(entry.getKey(), peer);
            } catch (JSONException e) {
                AppLog.error(TAG, "load: bad entry for " + entry.getKey(), e);
            }
        }
    }

    public PeerInfo getPeer(String address) {
        // Lookups ignore case because putPeer stores addresses in uppercase; a null address yields
        // null.
        return address == null ? null : peers.get(address.toUpperCase(Locale.US));
    }

    public void putPeer(PeerInfo peer) {
        peer.address = peer.address.toUpperCase(Locale.US);
        try {
            String json = new JSONObject().put("name", peer.name)
                    .put("key", Base64.encodeToString(peer.key, Base64.NO_WRAP))
                    .put("showDisconnectDialog", peer.showDisconnectConfirmationDialog).toString();
            // commit writes synchronously, so the entry is on disk before the map is updated, and
            // a JSONException leaves both unchanged.
            prefs.edit().putString(peer.address, json).commit();
            peers.put(peer.address, peer);
        } catch (JSONException e) {
            AppLog.error(TAG, "putPeer failed", e);
        }
    }

    public static String getKeyLastByte(PeerInfo peer) {
        if (peer == null || peer.key == null || peer.key.length == 0) {
            return null;
        }
        // Gives two lowercase hex digits; a last byte of -1 prints as ff, because %02x formats a
        // byte as unsigned.
        return String.format("%02x", peer.key[peer.key.length - 1]);
    }

    public static class PeerInfo {
        public String address;
        public String name;
        public byte[] key;
        public boolean showDisconnectConfirmationDialog = true;

        public PeerInfo(String address, String name, byte[] key) {
            this.address = address;
            this.name = name;
            this.key = key;
        }

        /**
         * Names the pairing to the PC without revealing the key: hex of the key's SHA-256.
         */
        public String getPairingId() {
            try {
                StringBuilder id = new StringBuilder();
                // SHA-256 always yields 32 bytes, so the id is always 64 hex characters, each byte
                // formatted as unsigned.
                for (byte b : MessageDigest.getInstance("SHA-256").digest(key)) {
                    id.append(String.format("%02x", b));
                }
                return id.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
