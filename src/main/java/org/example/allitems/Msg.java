package org.example.allitems;

import java.util.Locale;

/**
 * Type-safe message keys used throughout the plugin.
 */
enum Msg {
    // Permissions / errors
    NO_PERMISSION, SAFE_ERROR,
    // Broadcasts
    BROADCAST_START, BROADCAST_FINISH,
    // Command feedback
    CMD_STOPPED, CMD_RESET, CMD_RELOAD,
    // Help
    HELP_START, HELP_STOP, HELP_RESET, HELP_SHOW, HELP_SKIP, HELP_TIMER, HELP_RELOAD,
    // Show
    SHOW_NOT_RUNNING, SHOW_ALL_DONE,
    // Timer status
    CURRENT_TARGET_TIMER_OFF, CURRENT_TARGET_TIMER_ON, TIMER_STATE_PAUSED,
    // Skip
    SKIP_NONE, SKIP_DONE,
    // Timer
    TIMER_USAGE, TIMER_ALREADY_ON, TIMER_ENABLED, TIMER_ALREADY_OFF, TIMER_DISABLED_CONF,
    /**
     * The lower-cased constant name is its lookup key, e.g. TIMER_NEED_ON → "timer_need_on".
     * Renaming a constant changes its key.
     */
    TIMER_IS_DISABLED, TIMER_ALREADY_PAUSED, TIMER_PAUSED, TIMER_NEED_ON,
    TIMER_ALREADY_RUNNING, TIMER_RESUMED, TIMER_RESET_DONE, TIMER_UNKNOWN,
    // Hints / feedback
    ACTIONBAR_HINT, HANDIN_SUCCESS_WITH_TIME, HANDIN_SUCCESS_NO_TIME,
    // BossBar
    BOSSBAR_TIMER_OFF, BOSSBAR_TIMER_SEGMENT, BOSSBAR_PAUSED_SUFFIX, BOSSBAR_TITLE,
    BAR_TARGET_DONE,
    // Update checker
    UPDATE_AVAILABLE, UPDATE_DOWNLOAD;

    /** Returns the message key (lower-case enum name). */
    String getKey() { return name().toLowerCase(Locale.ROOT); }
}
