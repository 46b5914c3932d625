/*
 * Provides a static deep merge of two JSON objects in which the first object's values win on
 * conflict.
 */
package com.norvevik.mobileaccesscore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

abstract class JsonMerger {

  /**
   * Mutates and returns bObject; for example, merging {x:{y:1}} into {x:{z:2}} gives
   * {x:{y:1,z:2}}, and a non-object value in aObject replaces bObject's value. A null bObject
   * returns aObject.
   */
  static JSONObject mergeJson(JSONObject aObject, JSONObject bObject) throws JSONException {
    if (bObject == null) return aObject;
    Iterator<String> i = aObject.keys();
    while (i.hasNext()) {
      String fieldNameA = i.next();
      Object valueA = aObject.get(fieldNameA);
      if (bObject.has(fieldNameA) && bObject.get(fieldNameA) instanceof JSONObject) {
        if (valueA instanceof JSONObject) {
          JSONObject valueB = bObject.getJSONObject(fieldNameA);
          mergeJson((JSONObject) valueA, valueB);
        } else {
          bObject.put(fieldNameA, valueA);
        }
      } else {
        bObject.put(fieldNameA, valueA);
      }
    }
    return bObject;
  }
}
