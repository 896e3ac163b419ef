package com.teltavel.extend;

import org.json.JSONObject;

/**
 * A script object; ModScript sends its JSON text to the script.
 */
public class ScriptObject extends JSONObject {
}
