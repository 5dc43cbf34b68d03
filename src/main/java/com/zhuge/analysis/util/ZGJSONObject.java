package com.zhuge.analysis.util;

import org.json.JSONObject;

/**
 * An event as the app hands it to the store; it is kept and uploaded as its JSON text.
 */
public class ZGJSONObject extends JSONObject {
}
