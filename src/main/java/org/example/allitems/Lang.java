package org.example.allitems;

import java.util.Arrays;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Supported languages with their locale code and file name.
 */
enum Lang {

    GERMAN ("de", "de_DE", "Deutsch"),
    ENGLISH("en", "en_US", "English"),
    FRENCH ("fr", "fr_FR", "Français"),
    SPANISH("es", "es_ES", "Español");

    private final String code;
    private final String fileName;
    private final String displayName;

    Lang(@NotNull String code, @NotNull String fileName, @NotNull String displayName) {
        this.code        = code;
        this.fileName    = fileName;
        this.displayName = displayName;
    }

    /**
     * Find a language by its short code, file-name code or enum name.
     *
     * @param code short ("en"), file-name ("en_US") or enum name ("ENGLISH")
     * @return matching language, or {@link #ENGLISH} if unknown
     */
    @NotNull
    static Lang fromCode(@Nullable String code) {
        // Null, empty or whitespace-only codes fall back to English.
        if (code == null || code.isBlank()) return ENGLISH;

        // Trimming lets " de_DE " match. Every comparison ignores case, so "EN_us" and "english"
        // both give ENGLISH.
        String normalized = code.trim().toLowerCase(Locale.ROOT);
        // Unknown codes such as "it" also fall back to English.
        return Arrays.stream(values())
                .filter(lang -> lang.code.equalsIgnoreCase(normalized)
                        || lang.fileName.equalsIgnoreCase(normalized)
                        || lang.name().equalsIgnoreCase(normalized))
                .findFirst()
                .orElse(ENGLISH);
    }

    @NotNull String getCode()        { return code; }
    @NotNull String getFileName()    { return fileName; }
    @NotNull String getDisplayName() { return displayName; }

    @Override
    public String toString() {
        // Gives, for example, "fr (Français)".
        return code + " (" + displayName + ")";
    }
}
