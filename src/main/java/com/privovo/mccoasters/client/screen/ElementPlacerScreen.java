/*
 * A client screen for choosing what the element placer puts down, tuning that element's
 * parameters, and managing blueprints by sending packets to the server. The constructor builds a
 * fixed entry list and restores the last choice from ClientElementPlacerState. Each tab switch or
 * entry change calls rebuildWidgets, which runs init again and recreates every widget for the
 * active tab. Fields such as filter, scroll, bpName and values live on the screen, so they survive
 * those rebuilds. Slider moves write into values and push the selection straight back to
 * ClientElementPlacerState, while blueprint actions only send packets.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.client.ClientBlueprintLibrary;
import com.privovo.mccoasters.client.ClientElementPlacerState;
import com.privovo.mccoasters.network.DeleteBlueprintPacket;
import com.privovo.mccoasters.network.ExportBlueprintPacket;
import com.privovo.mccoasters.network.ImportBlueprintsPacket;
import com.privovo.mccoasters.track.element.ElementParam;
import com.privovo.mccoasters.track.element.TrackElement;
import com.privovo.mccoasters.track.element.TrackElements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Element placer GUI with two tabs:
 * <ul>
 *   <li>Place — pick what to place (parametric element or captured blueprint),
 *       plus the element's parameter sliders;</li>
 *   <li>Blueprints — capture a drawn course into a blueprint and
 *       import/export/delete blueprints.</li>
 * </ul>
 * The element list is seeded from {@link TrackElements} followed by the blueprints
 * known to {@link ClientBlueprintLibrary}.
 */
public class ElementPlacerScreen extends Screen {

    /**
     * One selectable row: id is either a registry element id or "bp:" plus the blueprint name, and
     * search is the lowercased text the filter is matched against. Blueprint entries carry no
     * parameters, so selecting one shows no sliders.
     */
    private record Entry(String id, Component label, List<ElementParam> params, String search) {}

    /**
     * Layout constants in pixels: the list shows 4 rows of 18 px (72 px total), and the parameter
     * panel shows 3 sliders of 22 px (66 px total).
     */
    private static final int VISIBLE_ROWS = 4;
    private static final int ROW_H = 18;
    private static final int VISIBLE_PARAMS = 3;
    private static final int PARAM_H = 22;

    /**
     * Read by init to decide which tab's widgets to build, so changing it only takes effect after
     * rebuildWidgets.
     */
    private int activeTab = 0; // 0=Place, 1=Blueprints

    // --- Place tab state --------------------------------------------------

    private final List<Entry> entries = buildEntries();
    private Entry selected;
    /**
     * Kept parallel to selected.params(): values[i] is the current value of parameter i, and each
     * ParamSlider reads and writes its own index.
     */
    private float[] values;

    /**
     * Read back into the search box on every init, so a tab switch or rebuild keeps the typed
     * filter.
     */
    private String filter = "";
    private int scroll = 0;
    private EditBox search;
    /**
     * One button per entry, indexed like entries; layoutList decides which of them are shown.
     */
    private Button[] entryButtons;
    private int listTop;

    private ParamSlider[] paramSliders;
    private int paramTop;
    private int paramScroll = 0;

    // --- Blueprints tab state --------------------------------------------

    /** Blueprint names taken from the client library when the screen is created. */
    private final List<String> bpNames = ClientBlueprintLibrary.names();
    private int bpScroll = 0;
    private EditBox bpNameField;
    /** The typed blueprint name; like filter, it outlives rebuildWidgets(). */
    private String bpName = "";
    /**
     * Parallel to bpNames at the time the Blueprints tab was built: index i holds the buttons for
     * bpNames.get(i).
     */
    private Button[] bpExport;
    private Button[] bpDelete;
    private int bpListTop;

    /**
     * Preselects the stored element id, falling back to the first entry when no entry matches.
     * Stored params are reused only when the id matched and the array length equals the element's
     * parameter count. For example, 2 stored values for an element with 3 parameters fall back to
     * the defaults.
     */
    public ElementPlacerScreen() {
        super(Component.translatable("mccoasters.element_placer.title"));
        String id = ClientElementPlacerState.elementId();
        Entry pre = null;
        for (Entry e : entries) if (e.id().equals(id)) { pre = e; break; }
        this.selected = pre != null ? pre : entries.get(0);
        float[] prev = ClientElementPlacerState.params();
        this.values = (pre != null && prev.length == selected.params().size())
                ? prev : defaultsOf(selected.params());
    }

    /**
     * Registry elements come first, then blueprints. Element search text combines the translated
     * name and the id, so either one matches; blueprints are searched by name only.
     */
    private static List<Entry> buildEntries() {
        List<Entry> out = new ArrayList<>();
        for (TrackElement el : TrackElements.all()) {
            String search = (I18n.get(el.translationKey()) + " " + el.id()).toLowerCase(Locale.ROOT);
            out.add(new Entry(el.id(), Component.translatable(el.translationKey()), el.params(), search));
        }
        for (String name : ClientBlueprintLibrary.names()) {
            Component label = Component.literal(name)
                    .append(Component.literal(" (blueprint)").withStyle(ChatFormatting.GRAY));
            out.add(new Entry("bp:" + name, label, List.of(),
                    name.toLowerCase(Locale.ROOT)));
        }
        return out;
    }

    /**
     * Returns each parameter's default, in the same order as the list, giving a values array of
     * matching length.
     */
    private static float[] defaultsOf(List<ElementParam> ps) {
        float[] d = new float[ps.size()];
        for (int i = 0; i < ps.size(); i++) d[i] = ps.get(i).def();
        return d;
    }

    @Override
    protected void init() {
        // The tab row sits 120 px above the vertical centre, and each tab's content starts 26 px
        // below it.
        int cx = this.width / 2;
        int tabsY = this.height / 2 - 120;
        addRenderableWidget(tabButton(cx - 102, tabsY, "mccoasters.element_placer.tab.place", 0));
        addRenderableWidget(tabButton(cx + 2, tabsY, "mccoasters.element_placer.tab.blueprints", 1));
        int contentTop = tabsY + 26;
        if (activeTab == 0) initPlaceTab(cx, contentTop);
        else initBlueprintsTab(cx, contentTop);
    }

    private Button tabButton(int x, int y, String key, int tab) {
        Component label = Component.translatable(key);
        // The active tab gets a "▶ " prefix and is disabled; clicking the other tab changes
        // activeTab and rebuilds all widgets.
        Button b = Button.builder(tab == activeTab ? Component.literal("\u25B6 ").append(label) : label,
                btn -> { if (activeTab != tab) { activeTab = tab; rebuildWidgets(); } })
                .bounds(x, y, 100, 20).build();
        b.active = tab != activeTab;
        return b;
    }

    private void initPlaceTab(int cx, int top) {
        // Element filter (registry + blueprints).
        search = new EditBox(this.font, cx - 100, top, 200, 18,
                Component.translatable("mccoasters.element_placer.search"));
        // The value is set before the responder is attached, so restoring the saved filter does
        // not reset scroll.
        search.setValue(filter);
        search.setHint(Component.translatable("mccoasters.element_placer.search"));
        // Only a real change to the text resets the list to its top row and re-lays the list;
        // scroll is clamped again in layoutList.
        search.setResponder(s -> { if (!s.equals(filter)) { filter = s; scroll = 0; layoutList(); } });
        addRenderableWidget(search);
        setInitialFocus(search);

        // The list starts 24 px below the search box top: the 18 px box plus a 6 px gap.
        listTop = top + 18 + 6;
        entryButtons = new Button[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            // Every button is created at listTop; layoutList later hides it or moves it to its
            // row.
            Button b = Button.builder(entryLabel(e), btn -> selectEntry(e))
                    .bounds(cx - 100, listTop, 200, ROW_H - 2).build();
            entryButtons[i] = b;
            addRenderableWidget(b);
        }
        layoutList();

        // The parameter panel starts 14 px below the 72 px list window, at listTop + 86.
        paramTop = listTop + VISIBLE_ROWS * ROW_H + 14;
        List<ElementParam> ps = selected.params();
        paramSliders = new ParamSlider[ps.size()];
        for (int i = 0; i < ps.size(); i++) {
            paramSliders[i] = new ParamSlider(cx - 100, paramTop, 200, 20, i);
            addRenderableWidget(paramSliders[i]);
        }
        layoutParams();

        // The Done button sits 12 px below the 3-slider window, that is paramTop + 78.
        int doneY = paramTop + VISIBLE_PARAMS * PARAM_H + 12;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(cx - 50, doneY, 100, 20).build());
    }

    /**
     * Shows a window of at most 3 sliders starting at paramScroll. Hidden sliders are also made
     * inactive so they take no input. Example: with 5 sliders and paramScroll 2, sliders 2 to 4
     * fill rows 0 to 2.
     */
    private void layoutParams() {
        if (paramSliders == null) return;
        int maxScroll = Math.max(0, paramSliders.length - VISIBLE_PARAMS);
        paramScroll = Math.max(0, Math.min(paramScroll, maxScroll));
        for (int i = 0; i < paramSliders.length; i++) {
            int row = i - paramScroll;
            boolean vis = row >= 0 && row < VISIBLE_PARAMS;
            paramSliders[i].visible = vis;
            paramSliders[i].active = vis;
            if (vis) paramSliders[i].setY(paramTop + row * PARAM_H);
        }
    }

    private List<Integer> filteredIndices() {
        List<Integer> out = new ArrayList<>();
        // A filter that is empty or only whitespace keeps every entry; otherwise entries are kept
        // by plain substring match on the search text.
        String f = filter.trim().toLowerCase(Locale.ROOT);
        for (int i = 0; i < entries.size(); i++) {
            if (f.isEmpty() || entries.get(i).search().contains(f)) out.add(i);
        }
        return out;
    }

    /**
     * Clamps scroll to the filtered count, hides every button, then shows and places the rows in
     * the window. Example: with 6 matches and scroll 5, the maximum is 2, so matches 2 to 5 are
     * shown.
     */
    private void layoutList() {
        if (entryButtons == null) return;
        List<Integer> filtered = filteredIndices();
        int maxScroll = Math.max(0, filtered.size() - VISIBLE_ROWS);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        for (Button b : entryButtons) b.visible = false;
        for (int row = 0; row < Math.min(VISIBLE_ROWS, filtered.size()); row++) {
            int idx = filtered.get(scroll + row);
            Button b = entryButtons[idx];
            b.visible = true;
            b.setY(listTop + row * ROW_H);
            b.active = true;
        }
    }

    /**
     * Clicking the already selected entry keeps its values but still pushes the selection.
     * Choosing a new entry resets values to defaults and rebuilds, because the sliders and the "▶
     * " labels are only created in init.
     */
    private void selectEntry(Entry e) {
        boolean changed = !e.equals(selected);
        selected = e;
        if (changed) {
            values = defaultsOf(e.params());
            paramScroll = 0;
        }
        applySelection();
        if (changed) rebuildWidgets();
    }

    private void applySelection() {
        // Sends the screen's values array along with the selected id; later slider moves call this
        // again with the updated array.
        ClientElementPlacerState.select(selected.id(), values);
    }

    private Component entryLabel(Entry e) {
        return e.equals(selected) ? Component.literal("\u25B6 ").append(e.label()) : e.label();
    }

    // --- Blueprints tab ---------------------------------------------------

    private void initBlueprintsTab(int cx, int top) {
        bpNameField = new EditBox(this.font, cx - 100, top, 130, 18,
                Component.translatable("mccoasters.blueprint.name_hint"));
        bpNameField.setHint(Component.translatable("mccoasters.blueprint.name_hint"));
        // The 64-character limit matches the longest name armCapture accepts.
        bpNameField.setMaxLength(64);
        bpNameField.setValue(bpName);
        bpNameField.setResponder(s -> bpName = s);
        addRenderableWidget(bpNameField);
        setInitialFocus(bpNameField);

        addRenderableWidget(Button.builder(Component.translatable("mccoasters.blueprint.capture"),
                b -> armCapture())
                .bounds(cx + 34, top, 66, 20).build());

        // Only asks the server to import; the list on this screen is not refreshed here.
        addRenderableWidget(Button.builder(Component.translatable("mccoasters.blueprint.import"),
                b -> PacketDistributor.sendToServer(new ImportBlueprintsPacket(), new CustomPacketPayload[0]))
                .bounds(cx - 100, top + 24, 200, 20).build());

        // The blueprint rows start 50 px below the content top, under the name field and the
        // Import button.
        bpListTop = top + 50;
        bpExport = new Button[bpNames.size()];
        bpDelete = new Button[bpNames.size()];
        for (int i = 0; i < bpNames.size(); i++) {
            String name = bpNames.get(i);
            // Each lambda captures its own row's name, so the button keeps acting on that
            // blueprint whatever the scroll position.
            bpExport[i] = Button.builder(Component.translatable("mccoasters.blueprint.export_btn"),
                    b -> PacketDistributor.sendToServer(new ExportBlueprintPacket(name), new CustomPacketPayload[0]))
                    .bounds(cx + 12, bpListTop, 44, ROW_H - 2).build();
            bpDelete[i] = Button.builder(Component.translatable("mccoasters.blueprint.delete_btn"),
                    b -> deleteBlueprint(name))
                    .bounds(cx + 58, bpListTop, 44, ROW_H - 2).build();
            addRenderableWidget(bpExport[i]);
            addRenderableWidget(bpDelete[i]);
        }
        layoutBlueprintList();

        int doneY = bpListTop + VISIBLE_ROWS * ROW_H + 12;
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
                .bounds(cx - 50, doneY, 100, 20).build());
    }

    /**
     * Same windowing as layoutList, but over bpNames with no filter; the arrays are only as long
     * as bpNames was when the tab was last built.
     */
    private void layoutBlueprintList() {
        if (bpExport == null) return;
        int maxScroll = Math.max(0, bpNames.size() - VISIBLE_ROWS);
        bpScroll = Math.max(0, Math.min(bpScroll, maxScroll));
        for (int i = 0; i < bpNames.size(); i++) {
            bpExport[i].visible = false;
            bpDelete[i].visible = false;
        }
        for (int row = 0; row < Math.min(VISIBLE_ROWS, bpNames.size()); row++) {
            int idx = bpScroll + row;
            int y = bpListTop + row * ROW_H;
            bpExport[idx].visible = true;
            bpExport[idx].setY(y);
            bpDelete[idx].visible = true;
            bpDelete[idx].setY(y);
        }
    }

    private void armCapture() {
        // Accepts 1 to 64 ASCII letters, digits, underscores or hyphens after trimming; for
        // example, "my loop" fails because of the space.
        String name = bpNameField.getValue().trim();
        if (name.isEmpty() || !name.matches("[A-Za-z0-9_-]{1,64}")) {
            // Invalid name — nudge via action bar and stay open.
            if (minecraft != null && minecraft.player != null) {
                minecraft.player.displayClientMessage(
                        Component.translatable("mccoasters.blueprint.bad_name"), true);
            }
            return;
        }
        // Capture is armed before the screen closes, and the pick-start hint is shown afterwards
        // as an action-bar message.
        ClientElementPlacerState.armCapture(name);
        onClose();
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(
                    Component.translatable("mccoasters.blueprint.capture_pick_start"), true);
        }
    }

    private void deleteBlueprint(String name) {
        // The name is removed from the local list without waiting for the server, and
        // rebuildWidgets then resizes the button arrays to match it.
        PacketDistributor.sendToServer(new DeleteBlueprintPacket(name), new CustomPacketPayload[0]);
        bpNames.remove(name);
        rebuildWidgets();
    }

    // --- Input + render -----------------------------------------------------

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // On the Place tab, the wheel over the parameter panel scrolls the sliders one row per
        // notch and consumes the event even at a limit. Anywhere else it scrolls the element list.
        if (activeTab == 0) {
            if (paramSliders != null && paramSliders.length > VISIBLE_PARAMS
                    && mouseY >= paramTop && mouseY < paramTop + VISIBLE_PARAMS * PARAM_H) {
                int maxScroll = paramSliders.length - VISIBLE_PARAMS;
                // A positive dy (wheel up) lowers the offset by 1, and the result is clamped.
                // Example: 5 sliders gives a maximum of 2, so at offset 2 wheel-down stays at 2.
                int next = Math.max(0, Math.min(maxScroll, paramScroll - (int) Math.signum(dy)));
                if (next != paramScroll) { paramScroll = next; layoutParams(); }
                return true;
            }
            int maxScroll = Math.max(0, filteredIndices().size() - VISIBLE_ROWS);
            int next = Math.max(0, Math.min(maxScroll, scroll - (int) Math.signum(dy)));
            // The list consumes the event only when it actually moved; otherwise the event falls
            // through to super.
            if (next != scroll) { scroll = next; layoutList(); return true; }
        } else {
            int maxScroll = Math.max(0, bpNames.size() - VISIBLE_ROWS);
            int next = Math.max(0, Math.min(maxScroll, bpScroll - (int) Math.signum(dy)));
            if (next != bpScroll) { bpScroll = next; layoutBlueprintList(); return true; }
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first, so the title and labels are drawn over them; the title
        // sits 14 px above the tab row.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, this.title, this.width / 2, this.height / 2 - 134, 0xFFFFFFFF);

        if (activeTab == 0) {
            // Scroll arrows beside the params panel.
            if (paramSliders != null && paramSliders.length > VISIBLE_PARAMS) {
                // The arrows sit 4 px right of the 200 px column, which spans centre −100 to
                // centre +100. An arrow shows only when more sliders exist in that direction.
                int rx = this.width / 2 + 104;
                if (paramScroll > 0) g.drawString(this.font, "\u25B2", rx, paramTop + 2, 0xFF888888, false);
                if (paramScroll < paramSliders.length - VISIBLE_PARAMS)
                    g.drawString(this.font, "\u25BC", rx, paramTop + VISIBLE_PARAMS * PARAM_H - 10, 0xFF888888, false);
            }
        } else {
            int maxRows = Math.min(VISIBLE_ROWS, bpNames.size());
            for (int row = 0; row < maxRows; row++) {
                // Names are drawn as text at the row's left edge, beside that row's Export and
                // Delete buttons, using the same bpScroll window as layoutBlueprintList.
                String name = bpNames.get(bpScroll + row);
                g.drawString(this.font, name, this.width / 2 - 100, bpListTop + row * ROW_H + 4, 0xFFFFFFFF, false);
            }
            if (bpNames.isEmpty()) {
                g.drawCenteredString(this.font, Component.translatable("mccoasters.blueprint.none_yet"),
                        this.width / 2, bpListTop + 4, 0xFF888888);
            }
            g.drawCenteredString(this.font, Component.translatable("mccoasters.blueprint.capture_hint"),
                    this.width / 2, this.height / 2 + 100, 0xFFAAAAAA);
        }
    }

    @Override
    public void onClose() {
        // Closes by clearing the current screen, so no parent screen is restored.
        Minecraft.getInstance().setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false lets the game keep running while the screen is open.
        return false;
    }

    /**
     * Maps the slider's 0..1 position onto one parameter's min..max range. It reads selected and
     * values at creation, so it is only valid until the selection changes and the widgets are
     * rebuilt.
     */
    private final class ParamSlider extends AbstractSliderButton {
        private final int idx;
        private final ElementParam param;

        ParamSlider(int x, int y, int w, int h, int idx) {
            super(x, y, w, h, Component.empty(), 0);
            this.idx = idx;
            this.param = selected.params().get(idx);
            // Normalises the current value, so with min 0 and max 10, a value of 2.5 starts the
            // slider at 0.25.
            this.value = (values[idx] - param.min()) / (param.max() - param.min());
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            float v = values[idx];
            // Integer parameters show the rounded value; others show one decimal place.
            String num = param.integer() ? String.valueOf(Math.round(v))
                    : String.format("%.1f", v);
            setMessage(Component.translatable(param.translationKey())
                    .append(Component.literal(": " + num)));
        }

        @Override
        protected void applyValue() {
            // Reverses the normalisation: a position of 0.25 with min 0 and max 10 gives 2.5. The
            // sanitised result is stored and pushed out at once.
            float raw = param.min() + (float) this.value * (param.max() - param.min());
            values[idx] = param.sanitize(raw);
            applySelection();
        }
    }
}
