/*
 * Lists cart designs so the player can pick one, either to load into the workstation editor or to
 * hand a design name to a caller in assign mode. init fills entries with an optional default
 * entry, then the presets, then the client library names, and builds the search box. rebuildRows
 * turns the filtered, scrolled slice of entries into button widgets, and it runs again after any
 * search edit, scroll or delete. A row click goes through load, which calls whichever callback the
 * constructor set and then returns to the previous screen, while the export, delete and import
 * buttons only send packets to the server.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.client.ClientCartDesigns;
import com.privovo.mccoasters.entity.CartDesign;
import com.privovo.mccoasters.entity.CartDesignPresets;
import com.privovo.mccoasters.network.DeleteCartDesignPacket;
import com.privovo.mccoasters.network.ExportCartDesignPacket;
import com.privovo.mccoasters.network.ImportCartDesignsPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pick a design to edit or to assign to a car. Lists the built-in presets and
 * the client-side library names, with a search filter and export/delete/import
 * actions.
 */
public class CartLoadScreen extends Screen {
    private final Screen returnTo;
    /**
     * Chooses the branch in init and load; each constructor sets exactly one of onEdit and
     * onAssign, leaving the other null.
     */
    private final boolean assignMode;
    private final Consumer<CartDesign> onEdit;
    private final Consumer<String> onAssign;

    private final List<Entry> entries = new ArrayList<>();

    /**
     * label is what is drawn and searched; name is the key passed to packets and callbacks (null
     * for the default assign entry); preset is filled only for presets in edit mode.
     */
    private record Entry(String label, boolean library, String name, CartDesign preset) {}

    public CartLoadScreen(CartWorkstationScreen parent) {
        super(Component.translatable("mccoasters.cart_workstation.load_title"));
        this.returnTo = parent;
        this.assignMode = false;
        this.onEdit = parent::loadDesign;
        this.onAssign = null;
    }

    public CartLoadScreen(Screen returnTo, Consumer<String> onAssign) {
        super(Component.translatable("mccoasters.cart_workstation.assign_title"));
        this.returnTo = returnTo;
        this.assignMode = true;
        this.onEdit = null;
        this.onAssign = onAssign;
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        // init runs again whenever the screen is re-initialised, such as on a window resize, so
        // the list is rebuilt from scratch instead of appended to.
        entries.clear();
        if (assignMode) {
            // The default entry comes first and has a null name, so choosing it calls onAssign
            // with null.
            entries.add(new Entry(Component.translatable("mccoasters.cart_workstation.assign_default").getString(),
                    false, null, null));
        }
        for (CartDesign d : CartDesignPresets.all()) {
            // In assign mode presets carry no CartDesign, so rebuildRows gives them no export
            // button; the star is part of the label and so is also matched by the search.
            entries.add(new Entry("★ " + d.name(), false, d.name(), assignMode ? null : d));
        }
        for (String n : ClientCartDesigns.names()) {
            entries.add(new Entry(n, true, n, null));
        }

        searchBox = new EditBox(font, width / 2 - 150, 40, 300, 16,
                Component.translatable("mccoasters.cart_workstation.search_hint"));
        searchBox.setHint(Component.translatable("mccoasters.cart_workstation.search_hint"));
        // Resetting scroll to 0 makes each new filter start at its first match.
        searchBox.setResponder(s -> {
            search = s;
            scroll = 0;
            rebuildRows();
        });
        // search is a field, so the query typed before a re-init is put back into the new box.
        searchBox.setValue(search);
        addRenderableWidget(searchBox);
        setInitialFocus(searchBox);

        rebuildRows();
    }

    private String search = "";
    private EditBox searchBox;

    /**
     * Returns the live entries list when the query is blank, otherwise a new list of entries whose
     * label contains the query, ignoring case; for example "loop" keeps "★ Loop Car".
     */
    private List<Entry> shown() {
        if (search == null || search.isBlank()) return entries;
        String q = search.toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) {
            if (e.label().toLowerCase(Locale.ROOT).contains(q)) out.add(e);
        }
        return out;
    }

    private static final int ROW_H = 16;
    private static final int VISIBLE = 9;
    private static final int LIST_TOP = 62;
    /**
     * Index into shown() of the entry drawn in the first row.
     */
    private int scroll;
    private final List<AbstractWidget> rowWidgets = new ArrayList<>();

    private void rebuildRows() {
        // Only row widgets are removed here, so the search box keeps its text and focus across
        // rebuilds.
        for (AbstractWidget w : rowWidgets) removeWidget(w);
        rowWidgets.clear();
        List<Entry> shown = shown();
        int listX = width / 2 - 150;

        // With 12 matches and 9 visible rows, maxScroll is 3 and the rows show entries 3 to 11;
        // with 5 matches it is 0.
        int maxScroll = Math.max(0, shown.size() - VISIBLE);
        scroll = Mth.clamp(scroll, 0, maxScroll);
        // Stops after 9 rows or at the end of the filtered list, whichever comes first.
        for (int row = 0; row < VISIBLE && row + scroll < shown.size(); row++) {
            Entry e = shown.get(row + scroll);
            int y = LIST_TOP + row * ROW_H;
            row(Button.builder(Component.literal(e.label()), b -> load(e))
                    .bounds(listX, y, 200, ROW_H - 2).build());

            // Export is offered for library designs and for presets in edit mode, but not for the
            // default assign entry.
            if (e.library() || e.preset() != null) {
                row(Button.builder(Component.translatable("mccoasters.cart_workstation.export_btn"), b ->
                        PacketDistributor.sendToServer(new ExportCartDesignPacket(e.name())))
                        .bounds(listX + 204, y, 44, ROW_H - 2).build());
            }
            if (e.library()) {
                row(Button.builder(Component.translatable("mccoasters.cart_workstation.del_btn"), b -> {
                    PacketDistributor.sendToServer(new DeleteCartDesignPacket(e.name()));
                    // The row is dropped from the local list at once, without waiting for the
                    // server, and the rebuild clamps scroll if the list got shorter.
                    entries.remove(e);
                    rebuildRows();
                }).bounds(listX + 252, y, 44, ROW_H - 2).build());
            }
        }

        // The bottom buttons sit just below the full list area: 62 + 9 × 16 + 6 = 212, even when
        // fewer rows are filled.
        int by = LIST_TOP + VISIBLE * ROW_H + 6;
        row(Button.builder(Component.translatable("mccoasters.cart_workstation.import_btn"),
                b -> PacketDistributor.sendToServer(new ImportCartDesignsPacket()))
                .bounds(width / 2 - 150, by, 145, 18).build());
        row(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 + 5, by, 145, 18).build());
    }

    /**
     * Tracking the widget in rowWidgets lets the next rebuildRows remove it, which is why the
     * import and Done buttons are also recreated on each rebuild.
     */
    private void row(AbstractWidget w) { rowWidgets.add(w); addRenderableWidget(w); }

    private void load(Entry e) {
        if (assignMode) {
            onAssign.accept(e.name());
        } else {
            // Library designs are looked up by name at click time; if the lookup gives null,
            // onEdit is skipped but the screen still closes.
            CartDesign d = e.library() ? ClientCartDesigns.get(e.name()) : e.preset();
            if (d != null) onEdit.accept(d);
        }
        minecraft.setScreen(returnTo);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Each wheel event moves one row in the direction of its sign, whatever its size, and is
        // clamped the same way as in rebuildRows.
        scroll = Mth.clamp(scroll - (int) Math.signum(sy), 0, Math.max(0, shown().size() - VISIBLE));
        rebuildRows();
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, 20, 0xFFFFFF);
        // The hint shows both when the library is empty and when the search matches nothing.
        if (shown().isEmpty()) {
            g.drawCenteredString(font, Component.translatable("mccoasters.cart_workstation.none_yet"),
                    width / 2, LIST_TOP + 20, 0xFFA0A0A0);
        }
    }

    @Override
    public void onClose() {
        // Closing goes back to the screen that opened this one rather than leaving all screens.
        minecraft.setScreen(returnTo);
    }
}
