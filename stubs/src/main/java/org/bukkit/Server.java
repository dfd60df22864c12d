// Stand-in for the Paper API: the server is an audience; a broadcast reaches the console and every player.
package org.bukkit;

import net.kyori.adventure.audience.Audience;

public interface Server extends Audience {
}
