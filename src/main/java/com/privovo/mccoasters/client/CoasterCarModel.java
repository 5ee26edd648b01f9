package com.privovo.mccoasters.client;

import com.privovo.mccoasters.entity.CartLayout;
import com.privovo.mccoasters.entity.CoasterCarEntity;
import com.privovo.mccoasters.track.TrackGauge;
import com.privovo.mccoasters.track.TrackGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Coaster car body models: chassis, seats, bogies, suspension struts and
 * couplers, built as static parts directly under the root.
 *
 * <p>All layers use a 128×128 texture sheet. The shared box helpers read
 * from these regions:</p>
 * <ul>
 *   <li>(0, 0) — wood / body panels</li>
 *   <li>(64, 0) — metal frame</li>
 *   <li>(0, 64) — seats: cushions and backrests</li>
 *   <li>(64, 64) — dark parts (wheels)</li>
 *   <li>(96, 96) — suspension struts + coupling rods</li>
 * </ul>
 */
public class CoasterCarModel extends EntityModel<CoasterCarEntity> {

    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car"), "main");
    public static final ModelLayerLocation LAYER_MEDIUM =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_medium"), "main");
    public static final ModelLayerLocation LAYER_WIDE =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_wide"), "main");
    public static final ModelLayerLocation LAYER_WOODEN =
            new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_wooden"), "main");
    public static final ModelLayerLocation LAYER_WOODEN_MEDIUM =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_wooden_medium"), "main");
    public static final ModelLayerLocation LAYER_WOODEN_WIDE =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_wooden_wide"), "main");
    public static final ModelLayerLocation LAYER_SINGLE_RAIL =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_single_rail"), "main");
    public static final ModelLayerLocation LAYER_WING =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_wing"), "main");
    // Inverted ride: the car hangs beneath an overhead rail.
    public static final ModelLayerLocation LAYER_INVERTED =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_inverted"), "main");
    // Log flume: riders sit in an open-topped flume with side walls.
    public static final ModelLayerLocation LAYER_LOG_FLUME =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_log_flume"), "main");
    // Boat: an open wooden hull with seats inside.
    public static final ModelLayerLocation LAYER_BOAT =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_boat"), "main");
    // Raft: a round raft with a tube ring and a center hub.
    public static final ModelLayerLocation LAYER_RAFT =
            new ModelLayerLocation(
                    ResourceLocation.fromNamespaceAndPath("mccoasters", "coaster_car_raft"), "main");

    /**
     * These offsets must match the regions in the class comment. Moving one needs the texture
     * sheet changed to match.
     */
    private static final int WOOD_U = 0;        // wood / body panels
    private static final int WOOD_V = 0;
    private static final int METAL_U = 64;      // metal frame
    private static final int METAL_V = 0;
    private static final int SEAT_U = 0;        // cushions / backrests
    private static final int SEAT_V = 64;
    private static final int DARK_U = 64;       // wheels / dark parts
    private static final int DARK_V = 64;

    private final ModelPart root;

    public CoasterCarModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Fixed four-seat car centred on the origin, in model pixels with Y down. Dividers, footrests
     * and side rails sit above the upper deck's top at y = -10.
     */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        // Lower chassis.
        root.addOrReplaceChild("chassis_lower", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 0)
                        .addBox(-5F, -7F, -16F, 10F, 4F, 32F),
                PartPose.ZERO);

        // Upper deck the seats sit on.
        root.addOrReplaceChild("chassis_upper", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 40)
                        .addBox(-9F, -10F, -13.5F, 18F, 3F, 27F),
                PartPose.ZERO);

        // Nose cowl at the front end.
        root.addOrReplaceChild("nose", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 73)
                        .addBox(-5F, -6F, -21F, 10F, 3F, 5F),
                PartPose.ZERO);

        // Wheel suspension struts — short 3px stubs from the chassis down to
        // each bogie.
        addSuspension(root, "susp_fl", -7.3F, -7F);
        // Struts line up with the bogies below: same x and z, stacked from y = -3 to 0.
        addSuspension(root, "susp_fr", 4.3F, -7F);
        addSuspension(root, "susp_rl", -7.3F, 4F);
        addSuspension(root, "susp_rr", 4.3F, 4F);

        // Four seats (front pair then rear pair), each a full cushion setup.
        addSeat(root, "seat_fl", -6F, -11F, -7F);
        addSeat(root, "seat_fr", 6F, -11F, -7F);
        addSeat(root, "seat_bl", -6F, -11F, 7F);
        addSeat(root, "seat_br", 6F, -11F, 7F);

        // Four bogies hung under the body at the wheel positions.
        addBogie(root, "bogie_fl", -7.3F, 0F, -7F);
        addBogie(root, "bogie_fr", 4.3F, 0F, -7F);
        addBogie(root, "bogie_rl", -7.3F, 0F, 4F);
        addBogie(root, "bogie_rr", 4.3F, 0F, 4F);

        // Rider dividers between the seats of each pair.
        root.addOrReplaceChild("divider_front", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 82)
                        .addBox(-1.5F, -13F, -10F, 3F, 3F, 6F),
                PartPose.ZERO);
        root.addOrReplaceChild("divider_rear", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 82)
                        .addBox(-1.5F, -13F, 4F, 3F, 3F, 6F),
                PartPose.ZERO);

        // Windshield lip on the nose.
        root.addOrReplaceChild("windshield", CubeListBuilder.create()
                        .texOffs(WOOD_U + 18, WOOD_V + 82)
                        .addBox(-3F, -7F, -19F, 6F, 1F, 2F),
                PartPose.ZERO);

        // Tail tray.
        root.addOrReplaceChild("tail", CubeListBuilder.create()
                        .texOffs(WOOD_U + 34, WOOD_V + 82)
                        .addBox(-3F, -6F, 16F, 6F, 3F, 3F),
                PartPose.ZERO);

        // Footrests in front of each seat.
        addFootrest(root, "footrest_fl", -6F, -7F);
        addFootrest(root, "footrest_fr", 6F, -7F);
        addFootrest(root, "footrest_bl", -6F, 7F);
        addFootrest(root, "footrest_br", 6F, 7F);

        // Side rails along the body flanks.
        root.addOrReplaceChild("rail_left", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 92)
                        .addBox(-10F, -11F, -15F, 1F, 1F, 28F),
                PartPose.ZERO);
        root.addOrReplaceChild("rail_right", CubeListBuilder.create()
                        .texOffs(WOOD_U + 0, WOOD_V + 92)
                        .addBox(9F, -11F, -15F, 1F, 1F, 28F),
                PartPose.ZERO);

        // 128×128 must match the texture sheet; every texOffs assumes this size.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Layout-driven car: the deck and skirt tile to the footprint spanned by
     * the cart layout's seat offsets, seats are placed from those offsets,
     * bogies sit at the gauge's rails, and coupler rods bridge the train's
     * car spacing.
     */
    public static LayerDefinition createLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        Vector3f[] seats = layout.seatOffsets();
        float[][] sm = new float[seats.length][3];
        // The layout must supply at least one seat. With none, the bounds keep these sentinels and
        // the footprint below comes out hugely negative.
        float minX = 1e9f, maxX = -1e9f, minZ = 1e9f, maxZ = -1e9f;
        for (int i = 0; i < seats.length; i++) {
            // Seat offsets are in blocks; ×16 turns them into model pixels. X and Y are negated to
            // match model space, where Y grows downward, so a seat 0.5 blocks up lands at y =
            // -8px.
            float mx = -seats[i].x * 16f, my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            sm[i][0] = mx;
            sm[i][1] = my;
            sm[i][2] = mz;
            minX = Math.min(minX, mx);
            maxX = Math.max(maxX, mx);
            minZ = Math.min(minZ, mz);
            maxZ = Math.max(maxZ, mz);
        }
        // Example: seats at x ±6px and z ±7px give cX = cZ = 0, halfW = 10 and halfD = 12, so a
        // 20×24px deck.
        float cX = (minX + maxX) / 2f, cZ = (minZ + maxZ) / 2f;
        // Footprint: the seat block plus clearance.
        float halfW = (maxX - minX) / 2f + 4f, halfD = (maxZ - minZ) / 2f + 5f;
        // bodyRaise is in blocks. Subtracting r from a Y lifts that part, because model Y points
        // down.
        float r = layout.bodyRaise() * 16f;
        // Cushion deck (top at -10) and skirt (top at -7), both raised with the body.
        tileDeck(root, "deck", 0, 40, cX - halfW, cZ - halfD, 2f * halfW, 2f * halfD,
                -10f - r, 3f, 18f, 27f);
        // The sled uses 10×32 modules. On a 24px-deep footprint that is one row, centred and
        // overhanging 4px at each end.
        tileDeck(root, "sled", 0, 0, cX - halfW, cZ - halfD, 2f * halfW, 2f * halfD,
                -7f - r, 4f, 10f, 32f);
        root.addOrReplaceChild("nose", CubeListBuilder.create().texOffs(0, 73)
                        .addBox(cX - 5f, -6f - r, cZ - halfD - 5f, 10f, 3f, 5f),
                PartPose.ZERO);
        root.addOrReplaceChild("tail", CubeListBuilder.create().texOffs(34, 82)
                        .addBox(cX - 3f, -6f - r, cZ + halfD, 6f, 3f, 3f),
                PartPose.ZERO);
        // Seats (full setup) placed from the layout.
        for (int i = 0; i < seats.length; i++) addSeat(root, "seat_" + i, sm[i][0], sm[i][1], sm[i][2]);

        // Bogies at the wheel positions, slightly outboard of the gauge rails,
        // each with a strut rising from it up to the raised body.
        float railPx = TrackGeometry.railHalfOffset(gauge) * 16f * 1.05f;
        // Bogies stay 8px either side of the centre, or halfD - 3 on short cars so they stay under
        // the body. The -1.5 centres each 3px box on its point.
        float bz = Math.min(halfD - 3f, 8f);
        float[][] bog = {{-railPx - 1.5f, cZ - bz - 1.5f}, {railPx - 1.5f, cZ - bz - 1.5f},
                {-railPx - 1.5f, cZ + bz - 1.5f}, {railPx - 1.5f, cZ + bz - 1.5f}};
        for (int i = 0; i < bog.length; i++) {
            addBogie(root, "bogie_" + i, bog[i][0], 0f, bog[i][1]);
            // Strut height 3 + r reaches from the bogie top (y = 0) to the sled bottom at -7 - r +
            // 4 = -3 - r.
            addStrut(root, "susp_" + i, bog[i][0], bog[i][1], 3f + r);
        }

        // Coupler rods bridging carSpacing between the train's cars.
        float halfSpacingPx = layout.carSpacing() * 16f / 2f;
        float yCoupler = -5f - r;
        addCoupler(root, "coupler_front", 96, 96, -halfSpacingPx, cZ - halfD, yCoupler);
        // Argument order is (start, end). The back rod runs from the tail end of the body out to
        // +halfSpacingPx.
        addCoupler(root, "coupler_back", 96, 96, cZ + halfD, halfSpacingPx, yCoupler);
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** A thin connecting rod from {@code z0} to {@code z1}; skipped when shorter than 1px. */
    private static void addCoupler(PartDefinition root, String name, int texU, int texV,
                                   float z0, float z1, float yTop) {
        float len = z1 - z0;
        // A body longer than half the car spacing gives a negative length here, so no rod is
        // added.
        if (len < 1f) return;
        root.addOrReplaceChild(name, CubeListBuilder.create().texOffs(texU, texV)
                        .addBox(-1.5f, yTop, z0, 3f, 2f, len),
                PartPose.ZERO);
    }

    /**
     * Wooden car positioned from the layout: tiled wooden floor and walls,
     * metal corner posts, seats, metal legs with wheels at the gauge rails,
     * and couplers.
     */
    public static LayerDefinition createWoodenLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();

        Vector3f[] seats = layout.seatOffsets();
        float[][] sm = new float[seats.length][3];
        float minX = 1e9f, maxX = -1e9f, minZ = 1e9f, maxZ = -1e9f;
        for (int i = 0; i < seats.length; i++) {
            float mx = -seats[i].x * 16f, my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            sm[i][0] = mx; sm[i][1] = my; sm[i][2] = mz;
            minX = Math.min(minX, mx); maxX = Math.max(maxX, mx);
            minZ = Math.min(minZ, mz); maxZ = Math.max(maxZ, mz);
        }
        float cX = (minX + maxX) / 2f, cZ = (minZ + maxZ) / 2f;
        // The clearance is 8px on every side, wider than the steel car, to make room for the
        // walls.
        float halfW = (maxX - minX) / 2f + 8f, halfD = (maxZ - minZ) / 2f + 8f;
        float r = layout.bodyRaise() * 16f;
        float floorTop = -10f - r;                      // body rides the raised cart

        // Wooden floor and sled tiled from fixed 14px modules so the texture never stretches.
        tileDeck(root, "wfloor", 0, 0, cX - halfW, cZ - halfD, 2f * halfW, 2f * halfD,
                floorTop, 3f, 14f, 14f);
        // The sled hangs directly under the 3px floor.
        tileDeck(root, "wsled", 64, 0, cX - halfW, cZ - halfD, 2f * halfW, 2f * halfD,
                floorTop + 3f, 4f, 14f, 14f);

        float wallH = 8f, wallThick = 2f;
        // Walls rise from the deck top. With Y down, their top is 8px above it.
        float wallTop = floorTop - wallH;                // walls rise up from the deck edge
        woodWallZ(root, "wallL", cX - halfW, cZ - halfD, 2f * halfD, wallTop, wallH, wallThick);
        woodWallZ(root, "wallR", cX + halfW - wallThick, cZ - halfD, 2f * halfD, wallTop, wallH, wallThick);
        woodWallX(root, "wallF", cX - halfW, cZ - halfD, 2f * halfW, wallTop, wallH, wallThick);
        woodWallX(root, "wallB", cX - halfW, cZ + halfD - wallThick, 2f * halfW, wallTop, wallH, wallThick);

        // Metal corner posts from just above the wall tops down to the chassis bottom.
        float postTop = wallTop - 1f;
        // Posts run from 1px above the wall tops to the sled bottom: floorTop + 3 + 4 = -3 - r.
        float postH = (-3f - r) - postTop;
        // Posts stick 0.5px past each wall corner and are 2px thick. The n/p names stay unique
        // because the two offsets always straddle cX and cZ.
        for (float dx : new float[] {cX - halfW - 0.5f, cX + halfW - 1.5f}) {
            for (float dz : new float[] {cZ - halfD - 0.5f, cZ + halfD - 1.5f}) {
                metalBox(root, "post_" + (dx < cX ? "n" : "p") + (dz < cZ ? "n" : "p"),
                        dx, postTop, dz, 2f, postH, 2f);
            }
        }

        // Seats — cushion + back per seat.
        for (int i = 0; i < seats.length; i++) {
            float mx = sm[i][0], my = sm[i][1], mz = sm[i][2];
            seatBox(root, "seat_" + i, mx - 3f, my - 2f, mz - 3f, 6f, 3f, 6f);
            seatBox(root, "back_" + i, mx - 3f, my - 6f, mz + 2f, 6f, 5f, 2f);
        }

        // Metal legs down into the wheels at the gauge rails.
        float railPx = TrackGeometry.railHalfOffset(gauge) * 16f;
        float bz = Math.min(halfD - 3f, 8f);
        float[][] bog = {{-railPx - 1.5f, cZ - bz - 1.5f}, {railPx - 1.5f, cZ - bz - 1.5f},
                {-railPx - 1.5f, cZ + bz - 1.5f}, {railPx - 1.5f, cZ + bz - 1.5f}};
        for (int i = 0; i < bog.length; i++) {
            // Legs span from the sled bottom down to y = 0, where the wheels begin.
            metalBox(root, "leg_" + i, bog[i][0], -3f - r, bog[i][1], 3f, (3f + r), 3f);
            darkBox(root, "wheel_" + i, bog[i][0], 0f, bog[i][1], 3f, 2f, 3f);
        }

        float halfSpacingPx = layout.carSpacing() * 16f / 2f;
        float yC = -5f - r;
        addCoupler(root, "wcoupler_front", 64, 0, -halfSpacingPx, cZ - halfD, yC);
        addCoupler(root, "wcoupler_back", 64, 0, cZ + halfD, halfSpacingPx, yC);
        // Wooden rods use the metal region at (64, 0).
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Single-rail car: a narrow metal frame with one seat, a lap bar, and
     * legs with wheels at the front and back.
     */
    public static LayerDefinition createSingleRailLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Metal frame: floor, nose and cowl.
        metalBox(root, "sr_floor", -4.5f, -5f, -10f, 9f, 2f, 20f);
        metalBox(root, "sr_nose", -3f, -6f, -13f, 6f, 3f, 3f);
        metalBox(root, "sr_cowl", -3.5f, -8f, -10f, 7f, 3f, 3f);
        // Seat pan and backrest.
        seatBox(root, "sr_seatpan", -3f, -7f, -2f, 6f, 2f, 8f);
        seatBox(root, "sr_back", -4f, -16f, 5f, 8f, 11f, 2f);
        // Two side rails along the top of the floor.
        metalBox(root, "sr_railL", -4.5f, -7f, -10f, 1f, 2f, 14f);
        metalBox(root, "sr_railR", 3.5f, -7f, -10f, 1f, 2f, 14f);
        // Lap bar — dark so it reads differently from the metal frame.
        darkBox(root, "sr_lapbar", -4f, -10f, -8f, 8f, 3f, 6f);

        // Front and back stations: a leg at each side plus two wheels.
        int i = 0;
        // i only numbers the two stations so child names stay unique.
        for (float bz : new float[] {-5f, 5f}) {
            metalBox(root, "sr_legL_" + i, -5.5f, -3f, bz - 1.5f, 2f, 4f, 3f);
            metalBox(root, "sr_legR_" + i, 3.5f, -3f, bz - 1.5f, 2f, 4f, 3f);
            darkBox(root, "sr_wL_" + i, -3.5f, -1f, bz - 2f, 2f, 4f, 4f);
            darkBox(root, "sr_wR_" + i, 1.5f, -1f, bz - 2f, 2f, 4f, 4f);
            i++;
        }
        // Geometry is fixed, so layout and gauge have no effect here.
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Wing-coaster car: a metal body with nose and canopy, two side decks
     * extending outboard, wheels and legs on each rail, and seats from the
     * layout.
     */
    public static LayerDefinition createWingLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float railPx = TrackGeometry.railHalfOffset(gauge) * 16f;
        // Central body, nose and canopy.
        metalBox(root, "wg_body", -7f, -10f, -12f, 14f, 7f, 24f);
        metalBox(root, "wg_nose", -5f, -9f, -16f, 10f, 5f, 4f);
        metalBox(root, "wg_canopy", -4f, -14f, -7f, 8f, 4f, 11f);
        // Two side decks just below the first seat's cushion, reaching outboard.
        Vector3f[] seats = layout.seatOffsets();
        // Uses only seats[0], so the layout must have at least one seat. The +2 puts the deck top
        // 2px below that cushion, since Y points down.
        float deckTop = -seats[0].y * 16f + 2f;
        metalBox(root, "wg_deckL", -31f, deckTop, -8f, 24f, 2f, 16f);
        metalBox(root, "wg_deckR", 7f, deckTop, -8f, 24f, 2f, 16f);
        // Two wheels (+ legs) per rail at front/back.
        for (float side : new float[] {-1f, 1f}) {
            String s = side < 0 ? "n" : "p";
            // -1.5 centres each 3px wheel and leg on its rail.
            float bx = side * railPx - 1.5f;
            darkBox(root, "wg_wf_" + s, bx, 0f, -7f, 3f, 2f, 3f);
            darkBox(root, "wg_wb_" + s, bx, 0f, 4f, 3f, 2f, 3f);
            metalBox(root, "wg_legf_" + s, bx, -3f, -7f, 3f, 3f, 3f);
            metalBox(root, "wg_legb_" + s, bx, -3f, 4f, 3f, 3f, 3f);
        }
        // Seats: cushion at the seat Y, back + head rest just behind.
        for (int i = 0; i < seats.length; i++) {
            float mx = -seats[i].x * 16f, my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            seatBox(root, "wg_cush_" + i, mx - 3f, my, mz - 3f, 6f, 2f, 7f);
            seatBox(root, "wg_back_" + i, mx - 3f, my - 9f, mz + 4f, 6f, 9f, 2f);
            seatBox(root, "wg_head_" + i, mx - 2f, my - 12f, mz + 3f, 4f, 3f, 2f);
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Inverted-coaster car: bogies ride the overhead rails, a carrier plate
     * spans between them, two pylons drop to the seat body, and the seats
     * hang below with a back wall, floor and end walls.
     */
    public static LayerDefinition createInvertedLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        float railPx = TrackGeometry.railHalfOffset(gauge) * 16f;
        // Negated like the seat Y, so a rail above the car gets a negative model Y.
        float railY = -TrackGeometry.invertedRailY(gauge) * 16f;
        // Bogie with front and back wheels on each overhead rail.
        for (float side : new float[] {-1f, 1f}) {
            String s = side < 0 ? "n" : "p";
            // -2.5 centres the 5px-wide bogie on its rail.
            float bx = side * railPx - 2.5f;
            metalBox(root, "iv_bogie_" + s, bx, railY - 3f, -5f, 5f, 8f, 10f);
            darkBox(root, "iv_wf_" + s, bx - 0.5f, railY - 5f, -4f, 6f, 3f, 3f);
            darkBox(root, "iv_wb_" + s, bx - 0.5f, railY - 5f, 1f, 6f, 3f, 3f);
        }
        // Carrier plate spanning between the two bogies.
        metalBox(root, "iv_chassis", -railPx - 1.5f, railY + 3f, -4f, 2f * (railPx + 1.5f), 2.5f, 12f);
        Vector3f[] seats = layout.seatOffsets();
        // Body sized from the first seat.
        float cushionTop = -seats[0].y * 16f;
        // The body is symmetric about x = 0. Example: a seat at 0.25 blocks gives 4 + 4 = 8px half
        // width.
        float bodyHalfW = Math.abs(-seats[0].x * 16f) + 4f;
        float carrierY = cushionTop - 10f;   // pylon connection height
        float wallTop = cushionTop - 18f;
        // The back wall runs from 18px above the cushion top to 4px below it, which is 22px tall.
        metalBox(root, "iv_backwall", -bodyHalfW, wallTop, 5.5f, 2f * bodyHalfW,
                (cushionTop + 4f) - wallTop, 3f);
        // Floor under the seats.
        metalBox(root, "iv_floor", -bodyHalfW, cushionTop + 2.3f, -2.5f, 2f * bodyHalfW, 2f, 9f);
        // End walls at both sides of the body.
        for (float ex : new float[] {-bodyHalfW, bodyHalfW - 2f}) {
            metalBox(root, "iv_endwall_" + (ex < 0 ? "n" : "p"), ex, cushionTop - 5f,
                    -3.2f, 2f, (cushionTop + 3.5f) - (cushionTop - 5f), 11.4f);
        }
        // Two pylons from the carrier plate down to the body.
        float pylonTop = railY + 1f, pylonBot = carrierY + 4f;
        metalBox(root, "iv_pylonL", -9f, pylonTop, 6.5f, 3f, pylonBot - pylonTop, 3f);
        metalBox(root, "iv_pylonR", 6f, pylonTop, 6.5f, 3f, pylonBot - pylonTop, 3f);
        for (int i = 0; i < seats.length; i++) {
            float mx = -seats[i].x * 16f, my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            // Cushion.
            seatBox(root, "iv_cush_" + i, mx - 3.5f, my, mz - 3f, 7f, 3f, 7f);
            // Tall backrest.
            seatBox(root, "iv_back_" + i, mx - 3.5f, my - 14f, mz + 4f, 7f, 17.5f, 2f);
            // Head rest above the backrest.
            seatBox(root, "iv_head_" + i, mx - 2.5f, my - 17f, mz + 4f, 5f, 3f, 2f);
        }
        // Coupler rods at the carrier plate's height.
        float halfSpacingPx = layout.carSpacing() * 16f / 2f;
        float couplerY = railY + 3f;
        addCoupler(root, "iv_coupler_f", 64, 0, -halfSpacingPx, -4f, couplerY);
        // The plate spans z -4 to 8. The front rod starts at its front edge, the back rod at z = 4;
        // both run out to half the car spacing, the back one 5px further.
        addCoupler(root, "iv_coupler_b", 64, 0, 4f, halfSpacingPx + 5f, couplerY);
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Log-flume car: an open-topped flume with a tiled wooden deck, side,
     * front and back walls, a nose, and seats along the center line.
     */
    public static LayerDefinition createLogFlumeLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        Vector3f[] seats = layout.seatOffsets();
        float minZ = 1e9f, maxZ = -1e9f;
        for (Vector3f s : seats) {
            float z = s.z * 16f;
            minZ = Math.min(minZ, z);
            maxZ = Math.max(maxZ, z);
        }
        float cZ = (minZ + maxZ) / 2f;
        // All sizes are in model pixels with Y down.
        float wall = 1f;                     // wall thickness
        float halfW = 6f;                    // fixed half width
        // Flume length follows the seat spread plus 8px at each end; its width is fixed.
        float halfD = (maxZ - minZ) / 2f + 8f; // half length from the seat spread
        float rim = -7f;                     // wall top
        float wallBottom = 2f;               // walls reach below the deck
        // With rim -7 and bottom 2, walls are 9px tall and reach below the deck at -1..1.
        float wallH = wallBottom - rim;
        float deckTop = -1f;                 // floor top below the rim
        float deckH = 2f;

        // Deck and walls split into fixed-size panels so they tile and never
        // stretch on long flumes.
        tileDeck(root, "log_deck", 0, 0, -halfW, cZ - halfD, 2f * halfW, 2f * halfD, deckTop, deckH, 2f * halfW, 14f);
        woodWallZ(root, "log_wallL", -halfW, cZ - halfD, 2f * halfD, rim, wallH, wall);
        woodWallZ(root, "log_wallR", halfW - wall, cZ - halfD, 2f * halfD, rim, wallH, wall);
        woodWallX(root, "log_wallF", -halfW, cZ - halfD, 2f * halfW, rim, wallH, wall);
        woodWallX(root, "log_wallB", -halfW, cZ + halfD - wall, 2f * halfW, rim, wallH, wall);
        // Nose block in front of the front wall, slightly lower than the rim.
        woodWallX(root, "log_nose", -halfW, cZ - halfD - 4f, 2f * halfW, rim + 2f, wallH - 2f, 4f);

        for (int i = 0; i < seats.length; i++) {
            float my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            seatBox(root, "log_seat_" + i, -3f, my, mz - 3f, 6f, 2f, 6f);
            seatBox(root, "log_back_" + i, -3f, my - 5f, mz + 2f, 6f, 5f, 2f);
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Boat car: a wooden hull with a tiled deck, four walls, a bow, and a
     * seat with backrest at each layout seat offset.
     */
    public static LayerDefinition createBoatLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        Vector3f[] seats = layout.seatOffsets();
        float minX = 1e9f, maxX = -1e9f, minZ = 1e9f, maxZ = -1e9f;
        for (Vector3f s : seats) {          // hull bounds from the seat spread
            float x = s.x * 16f, z = s.z * 16f;
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minZ = Math.min(minZ, z); maxZ = Math.max(maxZ, z);
        }
        float cZ = (minZ + maxZ) / 2f;
        // Half width comes from the largest seat x, not the spread. Example: seats at ±0.25 blocks
        // give 4 + 7 = 11px.
        float wall = 1f, halfW = maxX + 7f, halfD = (maxZ - minZ) / 2f + 6f;
        float rim = -7f, wallH = 2f - rim, deckTop = -1f, deckH = 2f;
        tileDeck(root, "boat_deck", 0, 0, -halfW, cZ - halfD, 2f * halfW, 2f * halfD, deckTop, deckH, 14f, 14f);
        woodWallZ(root, "boat_wallL", -halfW, cZ - halfD, 2f * halfD, rim, wallH, wall);
        woodWallZ(root, "boat_wallR", halfW - wall, cZ - halfD, 2f * halfD, rim, wallH, wall);
        woodWallX(root, "boat_wallF", -halfW, cZ - halfD, 2f * halfW, rim, wallH, wall);
        woodWallX(root, "boat_wallB", -halfW, cZ + halfD - wall, 2f * halfW, rim, wallH, wall);
        // Bow: a narrower, lower block in front of the front wall.
        woodWallX(root, "boat_bow", -halfW + 4f, cZ - halfD - 5f, 2f * halfW - 8f, rim + 2f, wallH - 2f, 5f);
        // A seat with backrest for each rider.
        for (int i = 0; i < seats.length; i++) {
            // X is not negated here, unlike the steel and wooden cars.
            float mx = seats[i].x * 16f, my = -seats[i].y * 16f, mz = seats[i].z * 16f;
            seatBox(root, "boat_seat_" + i, mx - 3f, my, mz - 3f, 6f, 2f, 6f);
            seatBox(root, "boat_back_" + i, mx - 3f, my - 5f, mz + 2f, 6f, 5f, 2f);
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /**
     * Raft: a square wooden deck inside a ring-shaped rim and tube, a center
     * hub with a cap, and seats turned to face away from the center.
     */
    public static LayerDefinition createRaftLayer(CartLayout layout, TrackGauge gauge) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // The deck square has a half side of 22; the rim ring sits at radius 21 and the tube at 26.
        float rTube = 26f, rDeck = 22f;
        // Wooden deck, rim ring and outer tube ring.
        tileDeck(root, "raft_deck", 0, 0, -rDeck, -rDeck, 2f * rDeck, 2f * rDeck, -2f, 4f, 14f, 14f);
        ringSegments(root, "raft_body", 0, 0, 14, 21f, -6f, 8f, 2f);
        ringSegments(root, "raft_tube", 64, 64, 14, rTube, -7f, 12f, 10f);
        // Center hub ring with a cap on top.
        ringSegments(root, "raft_hub", 64, 0, 10, 3.5f, -9f, 9f, 3f);
        // The cap is level with the hub ring's top at y = -9.
        metalBox(root, "raft_hubcap", -4f, -9f, -4f, 8f, 2f, 8f);
        // Seats at the layout's offsets, each yawed so its back faces outward.
        Vector3f[] seats = layout.seatOffsets();
        for (int i = 0; i < seats.length; i++) {
            float sx = seats[i].x * 16f, sz = seats[i].z * 16f, my = -seats[i].y * 16f;
            // Same angle convention as ringSegments. A seat at (0, +z) gets a = 0 and one at (+x,
            // 0) gets π/2, so each seat turns like a ring segment at its bearing. A seat at the
            // centre gets atan2(0, 0) = 0.
            float a = (float) Math.atan2(sx, sz);   // yaw so the back faces outward
            root.addOrReplaceChild("raft_seat_" + i, CubeListBuilder.create()
                            .texOffs(0, 64).addBox(-3f, my, -3f, 6f, 2f, 6f)
                            .texOffs(0, 64).addBox(-3f, my - 6f, 2f, 6f, 6f, 2f),
                    PartPose.offsetAndRotation(sx, 0f, sz, 0f, a, 0f));
        }
        return LayerDefinition.create(mesh, 128, 128);
    }

    /** Evenly place {@code count} cubes around a ring of {@code radius}, each 1px longer than
     *  its share of the circumference so neighbours overlap and the ring has no gaps. */
    private static void ringSegments(PartDefinition root, String name, int u, int v, int count,
                                     float radius, float yTop, float h, float d) {
        // Example: radius 21, 14 segments gives 2π·21/14 ≈ 9.42, so boxes are about 10.42px long.
        float boxLen = (float) (2 * Math.PI * radius / count) + 1f;     // long enough to merge
        for (int k = 0; k < count; k++) {
            double a = 2 * Math.PI * k / count;
            // x uses sin and z uses cos, so k = 0 sits on +Z. The yaw by the same angle keeps each
            // box's long X side tangent to the ring.
            float x = (float) (radius * Math.sin(a)), z = (float) (radius * Math.cos(a));
            root.addOrReplaceChild(name + "_" + k, CubeListBuilder.create()
                            .texOffs(u, v).addBox(-boxLen / 2f, yTop, -d / 2f, boxLen, h, d),
                    PartPose.offsetAndRotation(x, 0f, z, 0f, (float) a, 0f));
        }
    }

    /** A wooden wall along +Z from {@code z0}, built from equal segments of at most 14px
     *  tiled end-to-end so the texture never stretches. */
    private static void woodWallZ(PartDefinition root, String name, float x, float z0, float length,
                                  float yTop, float h, float thick) {
        // Example: length 30 gives n = 3 segments of 10px. Length 0 still gives one zero-length
        // segment. The extra 0.01px closes the seam between neighbours.
        int n = Math.max(1, (int) Math.ceil(length / 14f));
        float seg = length / n;
        for (int i = 0; i < n; i++) {
            root.addOrReplaceChild(name + "_" + i, CubeListBuilder.create()
                            .texOffs(WOOD_U + 0, WOOD_V + 0)
                            .addBox(x, yTop, z0 + i * seg, thick, h, seg + 0.01f),
                PartPose.ZERO);
        }
    }

    /** Same as {@link #woodWallZ} but runs along +X from {@code x0} at fixed {@code z}. */
    private static void woodWallX(PartDefinition root, String name, float x0, float z, float length,
                                  float yTop, float h, float thick) {
        // Same segment rule as woodWallZ, along X.
        int n = Math.max(1, (int) Math.ceil(length / 14f));
        float seg = length / n;
        for (int i = 0; i < n; i++) {
            root.addOrReplaceChild(name + "_" + i, CubeListBuilder.create()
                            .texOffs(WOOD_U + 0, WOOD_V + 0)
                            .addBox(x0 + i * seg, yTop, z, seg + 0.01f, h, thick),
                PartPose.ZERO);
        }
    }

    /**
     * Tile a surface with fixed-size modules so the small source texture never
     * stretches: modules of {@code moduleW × moduleD} are spread evenly across
     * the area (overlapping where they don't divide it exactly); a single module
     * is centered.
     */
    private static void tileDeck(PartDefinition root, String name, int texU, int texV, float x0, float z0,
                                 float w, float d, float yTop, float h, float moduleW, float moduleD) {
        int nX = Math.max(1, (int) Math.ceil(w / moduleW));
        int nZ = Math.max(1, (int) Math.ceil(d / moduleD));
        int idx = 0;
        for (int ix = 0; ix < nX; ix++) {
            // Modules are spread so the first starts at x0 and the last ends at x0 + w,
            // overlapping in between. Example: w = 20, moduleW = 14 gives nX = 2 at x0 and x0 + 6,
            // overlapping by 8px. A lone module is centred and overhangs when wider than w.
            float x = nX == 1 ? x0 + (w - moduleW) / 2f : x0 + ix * (w - moduleW) / (nX - 1);
            for (int iz = 0; iz < nZ; iz++) {
                float z = nZ == 1 ? z0 + (d - moduleD) / 2f : z0 + iz * (d - moduleD) / (nZ - 1);
                // Each module is pushed 0.05px lower than the one before, so coplanar overlapping
                // tops don't z-fight. The step adds up: the 20th module sits 0.95px below the
                // first.
                float yj = yTop + idx * 0.05f; // small per-module height step so overlapping faces don't z-fight
                root.addOrReplaceChild(name + "_" + idx++, CubeListBuilder.create()
                                .texOffs(texU, texV)
                                .addBox(x, yj, z, moduleW, h, moduleD),
                        PartPose.ZERO);
            }
        }
    }

    /** A box using the metal texture region. */
    private static void metalBox(PartDefinition root, String name, float x, float y, float z, float w, float h, float d) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(METAL_U, METAL_V).addBox(x, y, z, w, h, d),
                PartPose.ZERO);
    }

    /** A box using the seat texture region. */
    private static void seatBox(PartDefinition root, String name, float x, float y, float z, float w, float h, float d) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(SEAT_U, SEAT_V).addBox(x, y, z, w, h, d),
                PartPose.ZERO);
    }

    /** A box using the dark texture region (wheels). */
    private static void darkBox(PartDefinition root, String name, float x, float y, float z, float w, float h, float d) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(DARK_U, DARK_V).addBox(x, y, z, w, h, d),
                PartPose.ZERO);
    }

    /**
     * The same sheet region (96, 96) is used for coupler rods.
     */
    private static final int STRUT_TEX_U = 96, STRUT_TEX_V = 96;

    /** Suspension strut spanning y -{@code totalH} down to 0 (the bogie top). */
    private static void addStrut(PartDefinition root, String name, float x, float z, float totalH) {
        // The strut's bottom is always at y = 0, whatever totalH is.
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(STRUT_TEX_U, STRUT_TEX_V).addBox(x, -totalH, z, 3f, totalH, 3f),
                PartPose.ZERO);
    }

    /**
     * Fixed 3px stub from the chassis bottom at y = -3 down to the bogie top at 0.
     */
    private static void addSuspension(PartDefinition root, String name, float x, float z) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(110, 73).addBox(x, -3F, z, 3F, 3F, 3F),
                PartPose.ZERO);
    }

    /**
     * cy is the cushion's top Y and cz its centre. The backrest sits behind (+Z) and the front
     * rail ahead (-Z). All four boxes form one child.
     */
    private static void addSeat(PartDefinition root, String name, float cx, float cy, float cz) {
        // Each seat is a full setup: cushion, backrest, head rest and a front rail.
        CubeListBuilder cushion = CubeListBuilder.create()
                // Cushion (1px thick).
                .texOffs(SEAT_U + 32, SEAT_V + 9).addBox(cx - 3F, cy, cz - 3F, 6F, 1F, 6F)
                // Backrest rising 7px above the cushion.
                .texOffs(SEAT_U + 56, SEAT_V + 9).addBox(cx - 3F, cy - 7F, cz + 3F, 6F, 7F, 1F)
                // Head rest on top of the backrest.
                .texOffs(SEAT_U + 70, SEAT_V + 9).addBox(cx - 2F, cy - 10F, cz + 2F, 4F, 3F, 2F)
                // Front rail ahead of the cushion.
                .texOffs(SEAT_U + 82, SEAT_V + 9).addBox(cx - 3F, cy - 1F, cz - 5F, 6F, 1F, 2F);
        root.addOrReplaceChild(name, cushion, PartPose.ZERO);
    }

    /**
     * Always on the deck top at y = -10, reaching up to -11. cz - 4 puts the 1px bar ahead of a seat at cz.
     */
    private static void addFootrest(PartDefinition root, String name, float cx, float cz) {
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(WOOD_U + 52, WOOD_V + 82)
                        .addBox(cx - 3F, -11F, cz - 4F, 6F, 1F, 1F),
                PartPose.ZERO);
    }

    /**
     * The box hangs down from y, so with y = 0 it occupies 0..2.
     */
    private static void addBogie(PartDefinition root, String name, float x, float y, float z) {
        // 3×2×3 axle block.
        root.addOrReplaceChild(name, CubeListBuilder.create()
                        .texOffs(DARK_U + 34, DARK_V + 9)
                        .addBox(x, y, z, 3F, 2F, 3F),
                PartPose.ZERO);
    }

    /**
     * Nothing animates, so every pose stays PartPose.ZERO or the rotation set at build time.
     */
    @Override
    public void setupAnim(CoasterCarEntity entity, float limbSwing,
                          float limbSwingAmount, float ageInTicks, float yHeadRot, float xHeadRot) {
        // No-op: the car geometry is static.
    }

    /** Render the whole car. */
    public void renderToBuffer(PoseStack pose,
                               VertexConsumer cons,
                               int packedLight, int packedOverlay, int color) {
        // color is a packed ARGB int passed straight through to every part.
        root.render(pose, cons, packedLight, packedOverlay, color);
    }
}
