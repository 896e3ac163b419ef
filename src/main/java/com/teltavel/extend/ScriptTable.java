package com.teltavel.extend;

import org.json.JSONObject;

/**
 * A script table; ModScript sends its JSON text to the script.
 */
public class ScriptTable extends JSONObject {
}
