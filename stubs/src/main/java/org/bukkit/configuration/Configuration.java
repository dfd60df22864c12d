// Stand-in for the Paper API: a tree of values under dotted paths.
package org.bukkit.configuration;

public interface Configuration {
    Object get(String path);
}
