/*
 * Process-wide memo keyed by strings. It holds plain texts and Spanned texts in per-group inner
 * maps, and GroupHistory and VariableHistory lists by list id. The four maps are created only
 * inside getInstance, so getInstance must run before any static get, put or clear, or those calls
 * throw NullPointerException. The maps are plain HashMaps; volatile covers only the references,
 * not their contents.
 */
package com.eldebex.smsparser3.util;

import android.text.Spanned;

import com.eldebex.smsparser3.model2.Entity;
import com.eldebex.smsparser3.model2.GroupHistory;
import com.eldebex.smsparser3.model2.VariableHistory;

import java.util.ArrayList;
import java.util.HashMap;

public class TextCache {

    private static volatile TextCache instance = null;

    private static volatile HashMap<String, HashMap<String, String>> texts;
    private static volatile HashMap<String, HashMap<String, Spanned>> spannedTexts;
    private static volatile HashMap<String, ArrayList<GroupHistory>> itemLists;
    private static volatile HashMap<String, ArrayList<VariableHistory>> summaryLists;

    private TextCache() {}

    public static TextCache getInstance() {
        if (instance == null) {
            synchronized (TextCache.class) {
                if (instance == null) {
                    instance = new TextCache();
                    texts = new HashMap<>();
                    spannedTexts = new HashMap<>();
                    itemLists = new HashMap<>();
                    summaryLists = new HashMap<>();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null both when the group is unknown and when the key is missing within a known
     * group.
     */
    public static String getText(String groupId, String key) {
        if (texts.containsKey(groupId)) {
            return texts.get(groupId).get(key);
        } else {
            return null;
        }
    }

    /**
     * Returns the stored list object itself, so changes by the caller show up in later lookups.
     */
    public static ArrayList<GroupHistory> getItems(String listId) {
        if (itemLists.containsKey(listId)) {
            return itemLists.get(listId);
        } else {
            return null;
        }
    }

    /**
     * Stores text only for entities whose isDeletable() is true, under the entity's uuid. For
     * other entities nothing is cached, and getText keeps returning null.
     */
    public static void putText(String groupId, Entity entity, String text) {
        if (entity.isDeletable()) {
            HashMap<String, String> entityTexts;
            if (texts.containsKey(groupId)) {
                entityTexts = texts.get(groupId);
            } else {
                entityTexts = new HashMap<>();
                texts.put(groupId, entityTexts);
            }
            entityTexts.put(entity.getUuid(), text);
        }
    }

    /**
     * Creates the group's inner map on first use; a repeated key replaces the earlier Spanned.
     */
    public static void putSpanned(String groupId, String key, Spanned text) {
        HashMap<String, Spanned> entitySpannedTexts;
        if (spannedTexts.containsKey(groupId)) {
            entitySpannedTexts = spannedTexts.get(groupId);
        } else {
            entitySpannedTexts = new HashMap<>();
            spannedTexts.put(groupId, entitySpannedTexts);
        }
        entitySpannedTexts.put(key, text);
    }

    public static void putItems(String listId, ArrayList<GroupHistory> items) {
        itemLists.put(listId, items);
    }

    public static Spanned getSpanned(String groupId, String key) {
        if (spannedTexts.containsKey(groupId)) {
            return spannedTexts.get(groupId).get(key);
        } else {
            return null;
        }
    }

    public static ArrayList<VariableHistory> getSummaries(String listId) {
        if (summaryLists.containsKey(listId)) {
            return summaryLists.get(listId);
        } else {
            return null;
        }
    }

    public static void clearAllTexts() {
        texts.clear();
    }

    public static void putSummaries(String listId, ArrayList<VariableHistory> summaries) {
        summaryLists.put(listId, summaries);
    }

    public static void clearAllSpanned() {
        spannedTexts.clear();
    }

    /**
     * Empties the group's inner map but keeps the group entry. Later putText calls reuse that map.
     */
    public static void clearTextsFor(String groupId) {
        if (texts.containsKey(groupId)) {
            texts.get(groupId).clear();
        }
    }

    public static void clearLists() {
        itemLists.clear();
        summaryLists.clear();
    }

    /**
     * Like clearTextsFor, but for the Spanned map only.
     */
    public static void clearSpannedFor(String groupId) {
        if (spannedTexts.containsKey(groupId)) {
            spannedTexts.get(groupId).clear();
        }
    }

    /**
     * Clears all four maps. clearAllTexts and clearAllSpanned each clear one map, and clearLists
     * clears only the two list maps.
     */
    public static void clearAll() {
        texts.clear();
        spannedTexts.clear();
        clearLists();
    }
}
