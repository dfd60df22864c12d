// Stand-in for the Paper API.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
