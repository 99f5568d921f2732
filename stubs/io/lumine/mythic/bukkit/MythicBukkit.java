// Stand-in for MythicMobs: mobs spawned at the console.
package io.lumine.mythic.bukkit;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class MythicBukkit {
    public record ActiveMob(MythicMob getType) {}
    public record MythicMob(String getInternalName) {}

    private static final MythicBukkit INSTANCE = new MythicBukkit();
    private final Collection<ActiveMob> activeMobs = new CopyOnWriteArrayList<>();

    public static MythicBukkit inst() { return INSTANCE; }
    /**
     * Returns itself here; MythicMobs returns a separate MobManager.
     */
    public MythicBukkit getMobManager() { return this; }
    public Collection<ActiveMob> getActiveMobs() { return activeMobs; }
    public void spawn(String type) { activeMobs.add(new ActiveMob(new MythicMob(type))); }
}
