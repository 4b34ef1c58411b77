package ctrip.crn.utils;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;

import java.util.HashMap;

/**
 * Stand-in for the host's React Native conversions: a map's scalar values as strings.
 */
public class ReactNativeJson {
    public static HashMap<String, String> toStringHashMap(ReadableMap readableMap) {
        HashMap<String, String> map = new HashMap<>();
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            switch (readableMap.getType(key)) {
                case String:
                    map.put(key, readableMap.getString(key));
                    break;
                case Number:
                    double number = readableMap.getDouble(key);
                    map.put(key, number == Math.rint(number) ? String.valueOf((long) number) : String.valueOf(number));
                    break;
                case Boolean:
                    map.put(key, String.valueOf(readableMap.getBoolean(key)));
                    break;
                default:
                    break;
            }
        }
        return map;
    }
}
