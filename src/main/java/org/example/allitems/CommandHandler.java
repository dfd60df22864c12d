/*
 * Dispatches the plugin's subcommands and computes their tab completions. handle lowercases the
 * first argument and calls the matching AllItemsMini method, and prints the help lines when the
 * argument is missing or unknown. Every branch except show and help runs inside safe. safe catches
 * any Exception, sends the sender a generic error message and logs the exception, so a failing
 * action never escapes handle.
 */
package org.example.allitems;

import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

/**
 * Routes command execution and tab completion for the plugin's command.
 */
final class CommandHandler {

    private final AllItemsMini plugin;
    private final MessageProvider messages;

    CommandHandler(@NotNull AllItemsMini plugin, @NotNull MessageProvider messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    // ------------------------------------------------------------------
    // Command execution
    // ------------------------------------------------------------------

    /**
     * Dispatch a command to the appropriate sub-handler.
     *
     * @return always {@code true}
     */
    boolean handle(@NotNull CommandSender sender, @NotNull String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Locale.ROOT makes the match independent of the server's default locale, so "START" and
        // "Start" both become "start".
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "start"  -> safe(sender, plugin::startGame);
            case "stop"   -> safe(sender, () -> {
                plugin.stopGame();
                // The confirmation is sent only after stopGame returns; if it throws, safe sends
                // the error message instead.
                sender.sendMessage(messages.format(Msg.CMD_STOPPED));
            });
            case "reset"  -> safe(sender, () -> {
                plugin.resetGame();
                sender.sendMessage(messages.format(Msg.CMD_RESET));
            });
            // Not wrapped in safe, so an exception from showTargetTo propagates to the caller.
            case "show"   -> plugin.showTargetTo(sender);
            case "skip"   -> safe(sender, () -> plugin.skipCurrent(sender));
            // The whole args array is passed on, so "timer" is still at index 0.
            case "timer"  -> safe(sender, () -> plugin.handleTimerCommand(sender, args));
            case "reload" -> safe(sender, () -> plugin.performReload(sender));
            default       -> sendHelp(sender);
        }
        // Unknown subcommands also return true, because they have already received the help text.
        return true;
    }

    private void sendHelp(@NotNull CommandSender s) {
        s.sendMessage(messages.format(Msg.HELP_START));
        s.sendMessage(messages.format(Msg.HELP_STOP));
        s.sendMessage(messages.format(Msg.HELP_RESET));
        s.sendMessage(messages.format(Msg.HELP_SHOW));
        s.sendMessage(messages.format(Msg.HELP_SKIP));
        s.sendMessage(messages.format(Msg.HELP_TIMER));
        s.sendMessage(messages.format(Msg.HELP_RELOAD));
    }

    // ------------------------------------------------------------------
    // Tab completion
    // ------------------------------------------------------------------

    private static final List<String> SUB_COMMANDS =
            List.of("start", "stop", "reset", "show", "skip", "timer", "reload");
    /**
     * Offered only as the second argument after "timer"; which options actually work is decided by
     * handleTimerCommand.
     */
    private static final List<String> TIMER_OPTIONS =
            List.of("on", "off", "start", "stop", "reset", "an", "aus", "pause", "resume");

    /**
     * Compute tab-completion suggestions for the given partial arguments.
     */
    @NotNull
    List<String> complete(@NotNull String[] args) {
        if (args.length == 1) return filter(SUB_COMMANDS, args[0]);
        // The case-insensitive check matches how handle lowercases the subcommand.
        if (args.length == 2 && args[0].equalsIgnoreCase("timer")) {
            return filter(TIMER_OPTIONS, args[1]);
        }
        return List.of();
    }

    private static List<String> filter(List<String> options, String input) {
        // Only the input is lowercased, since all options are already lowercase. Empty input
        // matches every option, and "st" yields start and stop.
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream().filter(s -> s.startsWith(lower)).collect(Collectors.toList());
    }

    // ------------------------------------------------------------------
    // Safe execution wrapper
    // ------------------------------------------------------------------

    private void safe(@NotNull CommandSender sender, @NotNull Runnable action) {
        try {
            action.run();
        } catch (Exception ex) {
            // The sender sees only the generic message, while the stack trace goes to the server
            // log.
            sender.sendMessage(messages.format(Msg.SAFE_ERROR));
            plugin.getLogger().log(Level.SEVERE, "Command execution failed", ex);
        }
    }
}
