/*
 * A handler returns values to the script by pushing them onto the engine it receives.
 */
package com.teltavel.extend;

/**
 * A script command's handler, registered with ScriptEngine.register.
 */
public interface ScriptFunction {
    void call(ScriptEngine engine);
}
