/*
 * Builds a text trace of the current call stack with one frame per line, each indented one space
 * deeper than the frame before it.
 */
package com.tellerix.android.util;

public class DumpStack {

	public static String getStackTrace() {

		Throwable t = new Throwable();
		StackTraceElement[] stackTraceElements = t.getStackTrace();

		StringBuilder sb = new StringBuilder();
		String indent = "";
		// Skip number 0 because it's always this method
		int nElements = stackTraceElements.length;
		for (int i = 1; i < nElements; i++) {
			indent += " ";
			sb.append(indent);
			sb.append(stackTraceElements[i]);
			sb.append("\n");
		}

		return sb.toString();
	}
}
