/*
 * Dispatches one script call to a named Java handler and carries that call's arguments and
 * results. Handlers live in a static map filled by register, so every engine instance shares them.
 * invoke takes args[0] as the handler name; the handler pulls later arguments in order through the
 * next readers and pushes return values through ModScript onto luaState. invoke returns how many
 * values were pushed and logs a one-line trace of the call and its results at the end.
 */
package com.teltavel.extend;

import android.os.Bundle;

import com.teltavel.engine.ModLog;
import com.teltavel.engine.ModScript;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


public class ScriptEngine {

    /**
     * This handle is passed through to each ModScript push; the engine never interprets it.
     */
    private long luaState = 0;
    /**
     * Counts pushed values. invoke returns it, and appendResult uses it to choose the separator.
     */
    private int resultCount = 0;
    private StringBuilder trace = new StringBuilder();
    private String[] args = null;
    /**
     * Starts at 1 because args[0] holds the command name. Every next reader advances it, even past
     * the end, so arguments stay positional when one is missing.
     */
    private int argIndex = 1;
    /**
     * Static, so Script.setDebugMode affects all later invocations. It decides whether arguments
     * after the name appear in the trace.
     */
    private static Boolean debugMode = false;

    private static HashMap<String, ScriptFunction> handlers = new HashMap<String, ScriptFunction>();

    public static Boolean isDebugMode() {
        return debugMode;
    }

    /**
     * A duplicate name replaces the earlier handler.
     */
    public static void register(String name, ScriptFunction handler) {
        handlers.put(name, handler);
    }

    static {
        // Registered in the static initializer, so it exists as soon as the class loads, before
        // any other class's register call can run.
        register("Script.setDebugMode", new ScriptFunction() {
            @Override
            public void call(ScriptEngine engine) {
                debugMode = engine.nextBoolean();
            }
        });
    }

    public ScriptEngine(long luaState, String[] args) {
        this.luaState = luaState;
        this.args = args;
    }

    public int invoke(String cmd) {
        // With no arguments nothing is dispatched, an empty trace is logged and 0 is returned.
        if (args.length > 0) {
            // Example: with cmd call and args {Leiting.pay, x}, the trace is call(Leiting.pay)
            // without debug mode and call(Leiting.pay,x) with it. A pushed true then adds " =
            // true".
            trace.append(cmd).append("(").append(args[0]);
            for (int i = 1; i < args.length && debugMode; i++) {
                trace.append(",").append(args[i]);
            }
            trace.append(")");

            ScriptFunction handler = handlers.get(args[0]);
            if (handler == null) {
                trace.append(" warning: unregistered command");
            } else {
                // Any exception from the handler, such as a failed number parse or enum lookup, is
                // logged with the trace. invoke still returns the count of values pushed before
                // the failure.
                try {
                    handler.call(this);
                } catch (Exception e) {
                    ModLog.e(trace.toString(), e);
                }
            }
        }

        ModLog.i(trace.toString());
        return resultCount;
    }

    public void appendResult(String s) {
        resultCount++;
        // The first result is prefixed with " = " and later ones with commas, so two strings a and
        // b give " = a,b".
        if (resultCount > 1) {
            trace.append(",");
        } else {
            trace.append(" = ");
        }
        trace.append(s);
    }

    public void pushNil() {
        ModScript.pushNil(luaState);
        appendResult("nil");
    }

    public void pushBoolean(Boolean value) {
        ModScript.pushBoolean(luaState, value);
        appendResult(value.toString());
    }

    public void pushInteger(Integer value) {
        ModScript.pushNumber(luaState, value.intValue());
        appendResult(value.toString());
    }

    public void pushString(String value) {
        // null is pushed as nil, so the script still receives a value and the trace reads nil.
        if (value == null) {
            pushNil();
        } else {
            ModScript.pushString(luaState, value);
            appendResult(value);
        }
    }

    public int argCount() {
        // Excludes the command name, so three entries in args give 2.
        return args.length - 1;
    }

    public String nextString() {
        String result = null;
        // Past the end this yields null rather than throwing.
        if (argIndex < args.length) {
            result = args[argIndex];
        }
        argIndex++;
        return result;
    }

    public String nextStringOr(String defaultValue) {
        String result = defaultValue;
        if (argIndex < args.length && args[argIndex] != null) {
            result = args[argIndex];
        }
        argIndex++;
        return result;
    }

    public int nextInt() {
        int result = 0;
        if (argIndex < args.length && args[argIndex] != null) {
            // The text is parsed as a double and then truncated toward zero: 3.9 gives 3 and -2.5
            // gives -2. A missing or null entry gives 0, and non-numeric text throws
            // NumberFormatException.
            result = (int) Double.parseDouble(args[argIndex]);
        }
        argIndex++;
        return result;
    }

    public int nextIntOr(int defaultValue) {
        int result = defaultValue;
        if (argIndex < args.length && args[argIndex] != null) {
            result = (int) Double.parseDouble(args[argIndex]);
        }
        argIndex++;
        return result;
    }

    public long nextLong() {
        long result = 0L;
        if (argIndex < args.length && args[argIndex] != null) {
            result = (long) Double.parseDouble(args[argIndex]);
        }
        argIndex++;
        return result;
    }

    public double nextDouble() {
        double result = 0.0;
        if (argIndex < args.length && args[argIndex] != null) {
            result = Double.parseDouble(args[argIndex]);
        }
        argIndex++;
        return result;
    }

    public boolean nextBoolean() {
        boolean result = false;
        if (argIndex < args.length && args[argIndex] != null) {
            // Boolean.parseBoolean accepts true in any letter case. Any other text, or a missing
            // entry, gives false.
            result = Boolean.parseBoolean(args[argIndex]);
        }
        argIndex++;
        return result;
    }

    public JSONObject nextJsonObject(boolean report) {
        JSONObject result = null;
        if (argIndex < args.length && args[argIndex] != null) {
            try {
                result = new JSONObject(args[argIndex]);
            } catch (JSONException e) {
                // Malformed JSON yields null; report only decides whether the error is logged. The
                // cursor advances either way.
                if (report) {
                    ModLog.e("bad arg", e);
                }
            }
        }
        argIndex++;
        return result;
    }

    public JSONObject nextJsonObject() {
        return nextJsonObject(true);
    }

    public Bundle nextBundle(boolean report) {
        Bundle result = null;
        if (argIndex < args.length && args[argIndex] != null) {
            try {
                // The text is parsed as JSON and then converted by Util.toBundle; the map readers
                // below follow the same pattern with Util.toHashMap and Util.toStringHashMap.
                result = Util.toBundle(new JSONObject(args[argIndex]));
            } catch (JSONException e) {
                if (report) {
                    ModLog.e("bad arg", e);
                }
            }
        }
        argIndex++;
        return result;
    }

    public Bundle nextBundle() {
        return nextBundle(true);
    }

    public Map<String, Object> nextMap(boolean report) {
        Map<String, Object> result = null;
        if (argIndex < args.length && args[argIndex] != null) {
            try {
                result = Util.toHashMap(new JSONObject(args[argIndex]));
            } catch (JSONException e) {
                if (report) {
                    ModLog.e("bad arg", e);
                }
            }
        }
        argIndex++;
        return result;
    }

    public Map<String, Object> nextMap() {
        return nextMap(true);
    }

    public Map<String, String> nextStringMap(boolean report) {
        Map<String, String> result = null;
        if (argIndex < args.length && args[argIndex] != null) {
            try {
                result = Util.toStringHashMap(new JSONObject(args[argIndex]));
            } catch (JSONException e) {
                if (report) {
                    ModLog.e("bad arg", e);
                }
            }
        }
        argIndex++;
        return result;
    }

    public Map<String, String> nextStringMap() {
        return nextStringMap(true);
    }
}
