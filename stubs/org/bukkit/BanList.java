// Stand-in for Bukkit's BanList: the banned names.
package org.bukkit;

import java.util.*;
import java.util.concurrent.ConcurrentSkipListSet;

public class BanList {
    public enum Type { NAME }

    final Set<String> names = new ConcurrentSkipListSet<>();

    public void addBan(String target, String reason, Date expires, String source) { names.add(target); }
}
