/*
 * Every 20 client ticks while the HUD is on, this picks the cart the local player rides, or else
 * the nearest one within 24 blocks, and posts a one-message chat report on its spin simulation.
 * `toggle` and `onClientTick` share the static flag and tick counter. `describe` stops early when
 * there is no bearing, no partition or a seized partition. Otherwise it adds water status, the
 * outgoing segment type, velocity and felt forces, then one line per partition part.
 */
package com.privovo.mccoasters.client;

import com.privovo.mccoasters.block.AnchorSegmentType;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartSpinPartition;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.entity.CoasterCarPath;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.AABB;

/// Dev HUD for the cart spin SIMULATION, not the rendering: it reports the
/// cart's `effectiveDesign()` bearings, the spin partition (or why it is
/// seized), the current segment type and the per-bearing spin state. A
/// missing bearing is reported loudly.
public final class SpinDebug {

    private static boolean enabled;
    /**
     * Ticks since the last report; reset by `toggle` and after every report, so turning the HUD on
     * waits a full interval before the first message.
     */
    private static int tickCounter;
    private static final int INTERVAL = 20;
    private static final double SCAN_RADIUS = 24.0;

    private SpinDebug() {}

    /// Flip the HUD; returns the new state for the toggle message.
    public static boolean toggle() {
        enabled = !enabled;
        tickCounter = 0;
        return enabled;
    }

    public static boolean enabled() {
        return enabled;
    }

    public static void onClientTick() {
        if (!enabled) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) return;
        // Pre-increment means that after a reset the counter reads 1 to 19 and returns, and the
        // 20th tick reports. Ticks with no player or level return earlier and do not advance it.
        if (++tickCounter < INTERVAL) return;
        tickCounter = 0;

        CoasterCarEntity car = ridingOrNearest(player);
        if (car == null) {
            player.displayClientMessage(Component.literal(
                "§7[spin] no coaster cart within " + (int) SCAN_RADIUS + " blocks"), false);
            return;
        }
        player.displayClientMessage(Component.literal(describe(car)), false);
    }

    /// The cart the player is riding, else the nearest one within the scan radius.
    private static CoasterCarEntity ridingOrNearest(LocalPlayer player) {
        // A ridden cart wins even when another cart stands closer.
        if (player.getVehicle() instanceof CoasterCarEntity car) return car;
        CoasterCarEntity best = null;
        // The box is a cube, so its corners reach past 24 blocks. Seeding with the squared radius
        // and comparing strictly keeps only carts closer than 24 blocks; one exactly 24 away is
        // dropped.
        double bestSq = SCAN_RADIUS * SCAN_RADIUS;
        AABB box = player.getBoundingBox().inflate(SCAN_RADIUS);
        for (CoasterCarEntity c : player.level().getEntitiesOfClass(CoasterCarEntity.class, box)) {
            double dSq = c.distanceToSqr(player);
            // Strict comparison keeps the first-found cart on a distance tie.
            if (dSq < bestSq) {
                bestSq = dSq;
                best = c;
            }
        }
        return best;
    }

    private static String describe(CoasterCarEntity car) {
        CartDesign d = car.effectiveDesign();
        StringBuilder sb = new StringBuilder("§b[spin] §f").append(d.name());
        if (d.bearings().isEmpty()) {
            // Without a bearing nothing can spin.
            return sb.append(" §c✗ design has NO BEARING §7— place one with the workbench's Bearing tool").toString();
        }
        sb.append(" §7").append(d.bearings().size()).append(" bearing(s)");
        CartSpinPartition p = car.spinPartition();
        if (p == null) return sb.append(" §cno partition").toString();
        if (p.seized()) {
            // `String.valueOf` turns a null issue into "null", which falls to the default text
            // instead of throwing inside the switch.
            String why = switch (String.valueOf(p.issue())) {
                case "NESTED" -> "a bearing hangs off another's tub — nesting isn't simulated";
                case "SHARED" -> "two bearings drive the same tub";
                default -> "welded solid (something bridges a bearing's two sides)";
            };
            return sb.append(" §c✗ SEIZED [").append(p.issue()).append("] §7").append(why)
                .append(" — every bearing locks; see the red cells in the editor").toString();
        }
        // Water layouts leave the bearings inert.
        if (car.coasterType().style().isWaterFamily()) {
            sb.append(" §e[water layout — bearings inert]");
        }
        var f = car.effectiveCurrentFrame();
        if (f != null && f.connection() != null) {
            var seg = CoasterCarPath
                .outgoingSegmentType(car.level(), f.connection());
            sb.append(" §7seg=").append(seg);
            if (seg != AnchorSegmentType.NORMAL) {
                // Typed segments return the rig to square.
                sb.append(" §e[typed ⇒ returning square]");
            }
        } else {
            // A cart without a track frame is holding.
            sb.append(" §e[no track frame — holding]");
        }
        sb.append(" §7v=").append(fmt(car.effectiveLeadVelocity()))
            .append(" felt(lat=").append(fmt(car.bearingFeltLateral()))
            .append("g,long=").append(fmt(car.bearingFeltLongitudinal())).append("g)");
        // `i` is both the part index and the bearing index passed to `bearingSpinDeg` and
        // `bearingSpinRate`, so part order stands for the car's bearing order here.
        for (int i = 0; i < p.parts().size(); i++) {
            var part = p.parts().get(i);
            sb.append("\n  §7#").append(i).append(' ').append(part.bearing().axis())
                .append(" free=").append(part.freeCount())
                .append(" com=(").append(fmt(part.comU())).append(',').append(fmt(part.comV())).append(')')
                .append(" I=").append(fmt(part.inertia()));
            // With no free cells there is nothing to turn, so angle and rate are left out for that
            // part.
            if (part.freeCount() == 0) {
                sb.append(" §e[inert — nothing on the spinning plate]");
            } else {
                sb.append(" §fθ=").append(fmt(car.bearingSpinDeg(i))).append("° ω=")
                    .append(fmt(car.bearingSpinRate(i))).append("°/t");
            }
        }
        return sb.toString();
    }

    private static String fmt(float v) {
        // `Locale.ROOT` keeps a dot separator whatever the player's locale, so 0.5f prints "0.50"
        // rather than "0,50"; this matters because commas already separate the com pair.
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
