/*
 * Navigates a LinkedHashMap by its iteration order. It finds the values after or before a key, the
 * first or last value, a key's position, and a key by position. Every lookup is a linear scan from
 * the start. A missing key or an empty map yields null, or -1 for getIndex.
 */
package org.torretix.sfits.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.torretix.sfits.loadedFile.LoadedFile;

public class MapUtil {

	/**
	 * Once the key matches, the next entry's value is returned; the last key therefore gives null.
	 */
	public static <K, V> V getNext(LinkedHashMap<K, V> map, K key) {
		boolean nextIsAnswer = false;
		Set<Map.Entry<K, V>> entrySet = map.entrySet();
		Iterator<Map.Entry<K, V>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<K, V> entry = iterator.next();
			if (nextIsAnswer) {
				return entry.getValue();
			}
			if (entry.getKey().equals(key)) {
				nextIsAnswer = true;
			}
		}
		return null;
	}

	/**
	 * Returns the value seen just before the key. For the first key this is null, the same as for
	 * a missing key.
	 */
	public static <K, V> V getPrevious(LinkedHashMap<K, V> map, K key) {
		V lastValue = null;
		Set<Map.Entry<K, V>> entrySet = map.entrySet();
		Iterator<Map.Entry<K, V>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<K, V> entry = iterator.next();
			if (entry.getKey().equals(key)) {
				return lastValue;
			}
			lastValue = entry.getValue();
		}
		return null;
	}

	public static <K, V> V getFirst(LinkedHashMap<K, V> map) {
		Set<Map.Entry<K, V>> entrySet = map.entrySet();
		Iterator<Map.Entry<K, V>> iterator = entrySet.iterator();
		if (iterator.hasNext()) {
			Map.Entry<K, V> entry = iterator.next();
			return entry.getValue();
		}
		return null;
	}

	/**
	 * Walks all entries, keeping the last value, which stays null for an empty map.
	 */
	public static <K, V> V getLast(LinkedHashMap<K, V> map) {
		V lastValue = null;
		Set<Map.Entry<K, V>> entrySet = map.entrySet();
		Iterator<Map.Entry<K, V>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<K, V> entry = iterator.next();
			lastValue = entry.getValue();
		}
		return lastValue;
	}

	/**
	 * Zero-based position of the key in iteration order, or -1 when it is absent.
	 */
	public static int getIndex(LinkedHashMap<String, LoadedFile> filesMap, String uuid) {
		Set<Map.Entry<String, LoadedFile>> entrySet = filesMap.entrySet();
		int i = 0;
		for (Map.Entry<String, LoadedFile> entry : entrySet) {
			if (entry.getKey().equals(uuid)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	/**
	 * Returns the key at the index, or the last key when the index is past the end. For example,
	 * three keys with index 5 gives the third key. A negative index or an empty map gives null.
	 */
	public static String getByIndexOrPrevious(LinkedHashMap<String, LoadedFile> filesMap, int index) {
		if (index < 0) {
			return null;
		}
		int i = 0;
		String prevUuid = null;
		for (String uuid : filesMap.keySet()) {
			if (index == i) {
				return uuid;
			}
			prevUuid = uuid;
			i++;
		}
		return prevUuid;
	}

}
