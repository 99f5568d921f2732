/*
 * Returns the internal type name of every currently active MythicMobs mob, one entry per live mob,
 * so a type appears once for each of its instances.
 */
package com.calraro.mythicweb.api;

import io.lumine.mythic.bukkit.MythicBukkit;

import java.util.Collection;
import java.util.stream.Collectors;

public class MythicManager {

    public static Collection<String> getActiveBosses() {
        return MythicBukkit.inst().getMobManager().getActiveMobs().stream()
                .map(mob -> mob.getType().getInternalName())
                .collect(Collectors.toList());
    }
}
