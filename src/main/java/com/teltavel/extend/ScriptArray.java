package com.teltavel.extend;

import org.json.JSONArray;

/**
 * A script array; ModScript sends its JSON text to the script.
 */
public class ScriptArray extends JSONArray {
}
