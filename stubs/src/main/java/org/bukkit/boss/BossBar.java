// Stand-in for the Paper API: a boss bar shown to the players added to it while visible.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {
    void setTitle(String title);
    void setProgress(double progress);
    void setVisible(boolean visible);
    void addPlayer(Player player);
    void removeAll();
}
