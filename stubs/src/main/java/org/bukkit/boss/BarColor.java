// Stand-in for the Paper API.
package org.bukkit.boss;

public enum BarColor { PURPLE }
