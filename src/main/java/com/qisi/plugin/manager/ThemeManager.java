/*
 * Returns a new ThemeApplyTask on each call, since a task keeps per-call state.
 */
package com.qisi.plugin.manager;

import app.apply.ThemeApplyTask;

public class ThemeManager {

    public static ThemeApplyTask createApplyTask() {
        return new ThemeApplyTask();
    }
}
