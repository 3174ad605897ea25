/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.domain.script;

public interface ScriptWriter {
	void appendLine(String line);
}
