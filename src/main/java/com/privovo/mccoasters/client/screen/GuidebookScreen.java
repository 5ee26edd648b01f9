/*
 * Builds and shows a paged manual screen, with table-of-contents pages first and laid-out content
 * pages after them, all addressed by one page counter. On each init, paginate measures every
 * element of the GuidebookContent chapters with the current font. It breaks each section into
 * pages against a fixed height budget and records the first content page of each section for the
 * contents. render then draws either a contents page or a content page, using the same height
 * increments the measuring code assumed. Every page turn goes through jumpTo, and contents clicks
 * replay the contents row geometry to find the entry that was hit.
 */
package com.privovo.mccoasters.client.screen;

import com.privovo.mccoasters.client.guidebook.GuidebookContent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/** Guidebook screen: a table of contents followed by content pages, paginated automatically by measured height. */
public class GuidebookScreen extends Screen {
    private static final int PANEL_W = 310, PANEL_H = 225;
    private static final int PAD = 14, LINE = 10, PARA_GAP = 5;
    private static final int TEXT_W = PANEL_W - PAD * 2;     // 282 — the width paragraphs wrap to
    /**
     * Offsets below the panel top: content is drawn from 36 down to a clip edge at 181, a
     * 145-pixel band.
     */
    private static final int CONTENT_TOP = 36, CONTENT_BOTTOM = 181;
    /**
     * Height limit the paginators fill against, 6 pixels less than the 145-pixel band between
     * CONTENT_TOP and CONTENT_BOTTOM.
     */
    private static final int CONTENT_BUDGET = 139;

    /**
     * Colours are ARGB; SHADOW and SLOT_BG have low alpha, so they tint whatever lies beneath
     * them.
     */
    private static final int PAPER = 0xFFF5EEDC, PAPER_HI = 0xFFFDF8EB, BORDER = 0xFF8A7550, SHADOW = 0x28000000;
    private static final int TITLE_COL = 0xFF7A3F10, KICKER_COL = 0xFFA8946E, HEADING_COL = 0xFFB05515,
        BODY_COL = 0xFF4A4033, SOFT_COL = 0xFF7C6F58, RULE_COL = 0xFFD9CBA8, TOC_HOVER = 0xFF2E6FBB, SLOT_BG = 0x186E5B3C;

    /** A laid-out content page: its chapter title, page title and the elements placed on it. */
    private record Phys(String chapter, String title, List<GuidebookContent.Element> elements) {}
    /** A TOC row: chapter header (chapter=true) or section entry (chapter=false → jumps to contentPage). */
    private record TocRow(String label, boolean chapter, int contentPage) {}

    /**
     * Both lists stay empty until init runs paginate.
     */
    private List<Phys> physPages = List.of();
    private List<List<TocRow>> tocPages = List.of();
    /**
     * page is a global index: values below tocPages.size() are contents pages, and higher values
     * map to physPages at page - tocPages.size(); left and top are the panel's screen origin.
     */
    private int page = 0, left, top;
    /**
     * Kept so updateButtons can toggle them, which means init must assign them before any page
     * turn.
     */
    private Button prev, next;

    public GuidebookScreen() { super(Component.translatable("item.mccoasters.guidebook")); }

    @Override
    protected void init() {
        // Centres the panel; on a screen narrower or shorter than the panel these go negative.
        left = (width - PANEL_W) / 2;
        top = (height - PANEL_H) / 2;
        paginate();
        // Keeps the current page across re-inits but clamps it if the new layout has fewer pages;
        // with zero pages, min gives -1 and max lifts it back to 0.
        page = Math.max(0, Math.min(totalPages() - 1, page));
        // Button row sits 26 pixels above the panel bottom; buttons are 20 tall, leaving a 6-pixel
        // margin.
        int by = top + PANEL_H - 26;
        prev = addRenderableWidget(Button.builder(Component.literal("< Prev"), b -> turn(-1)).bounds(left + PAD, by, 54, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("Next >"), b -> turn(1)).bounds(left + PANEL_W - PAD - 54, by, 54, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Contents"), b -> jumpTo(0)).bounds(left + PANEL_W / 2 - 62, by, 62, 20).build());
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(left + PANEL_W / 2 + 4, by, 50, 20).build());
        updateButtons();
    }

    private int totalPages() { return tocPages.size() + physPages.size(); }
    private void turn(int d) { jumpTo(page + d); }
    private void jumpTo(int target) {
        // Out-of-range targets are pinned to the ends, so turning back from page 0 gives 0 again,
        // which plays no sound and changes nothing.
        int clamped = Math.max(0, Math.min(totalPages() - 1, target));
        if (clamped != page) { page = clamped; Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F)); }
        updateButtons();
    }
    /**
     * Greys out Prev on the first page and Next on the last.
     */
    private void updateButtons() {
        prev.active = page > 0;
        next.active = page < totalPages() - 1;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The left and right arrow keys turn the page.
        if (keyCode == GLFW.GLFW_KEY_LEFT) { turn(-1); return true; }
        if (keyCode == GLFW.GLFW_KEY_RIGHT) { turn(1); return true; }
        // Any other key falls through to the default Screen handling.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    // Two-level flow: atomize each element into independently-breakable atoms, then the paginator breaks
    // BETWEEN atoms and compacts them into the page's elements — so a long Para can span page breaks.
    private record Atom(GuidebookContent.Element el, int height, int paraId) {}

    /**
     * Each row's contentPage is out.size() taken before paginateSection appends pages, so it is
     * the index of that section's first content page. A chapter row is added only once its first
     * section is seen, so a chapter with no sections gets no contents row.
     */
    private void paginate() {
        List<Phys> out = new ArrayList<>();
        List<TocRow> rows = new ArrayList<>();
        for (GuidebookContent.Chapter chapter : GuidebookContent.chapters()) {
            boolean chapterRowAdded = false;
            for (GuidebookContent.Section section : chapter.sections()) {
                if (!chapterRowAdded) { rows.add(new TocRow(chapter.title(), true, out.size())); chapterRowAdded = true; }
                rows.add(new TocRow(section.title(), false, out.size()));
                paginateSection(chapter.title(), section, out);
            }
        }
        physPages = out;
        List<List<TocRow>> toc = new ArrayList<>();
        List<TocRow> cur = new ArrayList<>();
        int h = 0;
        for (TocRow r : rows) {
            // These heights match renderTocPage: a chapter row advances 5 + LINE + 1 = 16 and a
            // section row LINE + 1 = 11.
            int rh = r.chapter ? 16 : 11;
            // Example: a chapter row plus 11 sections uses 16 + 121 = 137; a 12th would make 148 >
            // 139, so it starts a new contents page. The isEmpty check guarantees every page takes
            // at least one row.
            if (!cur.isEmpty() && h + rh > CONTENT_BUDGET) { toc.add(cur); cur = new ArrayList<>(); h = 0; }
            cur.add(r); h += rh;
        }
        if (!cur.isEmpty()) toc.add(cur);
        tocPages = toc;
    }

    private void paginateSection(String chapter, GuidebookContent.Section section, List<Phys> out) {
        List<Atom> atoms = atomize(section.elements());
        List<Atom> cur = new ArrayList<>();
        // lastPara starts at -2 so it matches neither a paragraph id (0 or more) nor the -1 of
        // non-paragraph atoms, making the first paragraph atom on a page pay its gap.
        int curH = 0, lastPara = -2;
        boolean cont = false;
        for (int i = 0; i < atoms.size(); i++) {
            Atom a = atoms.get(i);
            // Only the first atom of each paragraph adds PARA_GAP; later segments of the same
            // paragraph follow without it.
            int gap = (a.paraId >= 0 && a.paraId != lastPara) ? PARA_GAP : 0;
            int need = a.height + gap;
            // An empty page always accepts the atom, so an atom taller than the budget gets a page
            // to itself and is clipped at render time.
            boolean fits = cur.isEmpty() || curH + need <= CONTENT_BUDGET;
            if (!fits) {
                // Heading rule: never strand a section heading alone at the bottom of a page.
                if (cur.size() > 1 && cur.get(cur.size() - 1).el instanceof GuidebookContent.Heading) {
                    Atom h = cur.remove(cur.size() - 1); curH -= h.height;
                    out.add(flush(chapter, section, cur, cont)); cont = true;
                    // The moved heading opens the new page, and lastPara -1 mirrors its paraId so
                    // the next paragraph still adds its gap.
                    cur = new ArrayList<>(); cur.add(h); curH = h.height; lastPara = -1;
                    // re-place this atom on the fresh page below
                    i--; continue;
                }
                // Plain break: flush the full page and retry the same atom on an empty one, where
                // it is certain to fit.
                out.add(flush(chapter, section, cur, cont)); cont = true;
                cur = new ArrayList<>(); curH = 0; lastPara = -2;
                i--; continue;
            }
            cur.add(a); curH += need; lastPara = a.paraId;
        }
        // An empty section still emits one blank page, so its contents entry points at its own
        // page rather than the next section's.
        if (!cur.isEmpty() || atoms.isEmpty())
            out.add(flush(chapter, section, cur, cont));
    }

    private Phys flush(String chapter, GuidebookContent.Section section, List<Atom> atoms, boolean cont) {
        // Every page after a section's first gets " (cont.)" added to its title.
        return new Phys(chapter, cont ? (section.title() + " (cont.)") : section.title(), compact(atoms));
    }

    private List<Atom> atomize(List<GuidebookContent.Element> els) {
        List<Atom> out = new ArrayList<>();
        // Paragraph ids count Para elements only, giving 0, 1, 2… within a section; all other
        // atoms carry -1.
        int paraId = 0;
        for (GuidebookContent.Element e : els) {
            if (e instanceof GuidebookContent.Heading h) {
                out.add(new Atom(h, LINE + 2, -1));
            } else if (e instanceof GuidebookContent.Para p) {
                for (String seg : p.text().split("\n")) {        // \n segments are never split mid-way
                    // Measured with the same width the renderer wraps to, so the line count here
                    // matches the lines drawn.
                    int lines = font.split(Component.literal(seg), TEXT_W).size();
                    out.add(new Atom(new GuidebookContent.Para(seg), lines * LINE, paraId));
                }
                paraId++;
            } else if (e instanceof GuidebookContent.ItemEntry ie) {
                int descLines = font.split(Component.literal(ie.desc()), TEXT_W - 20).size();
                // Height is the larger of the 20-pixel icon and the name plus description, plus 4.
                // With 2 description lines: 10 + 2 + 20 = 32, max(20, 32) + 4 = 36, the same
                // result render reaches.
                int hgt = Math.max(20, LINE + 2 + descLines * LINE) + 4;
                out.add(new Atom(ie, hgt, -1));
            } else if (e instanceof GuidebookContent.Grid g) {
                out.add(new Atom(g, measureGrid(g), -1));
            } else if (e instanceof GuidebookContent.Recipe r) {
                out.add(new Atom(r, recipeHeight(r), -1));
            } else if (e instanceof GuidebookContent.Image im) {
                // Image plus a 12-pixel caption when present, plus 6, matching the renderer's
                // advances.
                int hgt = im.h() + (im.caption() != null ? LINE + 2 : 0) + 6;
                out.add(new Atom(im, hgt, -1));
            }
        }
        return out;
    }

    /** Recombine a run of fitting atoms into page elements, re-joining same-paragraph pieces with \n. */
    private static List<GuidebookContent.Element> compact(List<Atom> atoms) {
        // Segments of one paragraph are always adjacent, so a run of equal paraId is one piece.
        // Atoms (p0 "x"), (p0 "y") followed by a heading become Para("x\ny") and then the heading.
        List<GuidebookContent.Element> out = new ArrayList<>();
        int i = 0;
        while (i < atoms.size()) {
            Atom a = atoms.get(i);
            if (a.paraId >= 0 && a.el instanceof GuidebookContent.Para p) {
                StringBuilder sb = new StringBuilder(p.text());
                int pid = a.paraId; i++;
                while (i < atoms.size() && atoms.get(i).paraId == pid
                    && atoms.get(i).el instanceof GuidebookContent.Para q) { sb.append('\n').append(q.text()); i++; }
                out.add(new GuidebookContent.Para(sb.toString()));
            } else { out.add(a.el); i++; }
        }
        return out;
    }

    /** Crafting card: 54px grid | 14px arrow | result slot, then name + note to its right. */
    private static final int SLOT = 18, RECIPE_GRID_W = 3 * SLOT, RECIPE_ARROW_W = 14, RECIPE_TEXT_X = 92;
    /**
     * Text column is 282 − 92 = 190 wide. A one-line name with a two-line note gives 30, so the
     * result is max(54, 30) + 6 = 60, as render advances.
     */
    private int recipeHeight(GuidebookContent.Recipe r) {
        int textW = TEXT_W - RECIPE_TEXT_X;
        int text = font.split(Component.literal(r.name()), textW).size() * LINE
            + (r.note() != null ? font.split(Component.literal(r.note()), textW).size() * LINE : 0);
        return Math.max(RECIPE_GRID_W, text) + 6;
    }

    private int measureGrid(GuidebookContent.Grid g) {
        // per is 282 / 18 = 15 icons per row, the same value renderContentPage uses.
        int per = TEXT_W / SLOT, col = 0, gy = 0;
        for (int k = 0; k < g.icons().size(); k++) if (++col >= per) { col = 0; gy += SLOT; }
        // 15 icons wrap col back to 0 with gy 18, giving 22; 16 icons leave col 1, giving 18 + 18
        // + 4 = 40; no icons give 4.
        return (col == 0 ? gy : gy + SLOT) + 4;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        if (totalPages() == 0) return;                 // nothing to show
        g.fill(left + 3, top + 4, left + PANEL_W + 3, top + PANEL_H + 4, SHADOW);   // drop shadow
        g.fill(left - 1, top - 1, left + PANEL_W + 1, top + PANEL_H + 1, BORDER);   // border
        g.fill(left, top, left + PANEL_W, top + PANEL_H, PAPER);                    // paper
        g.fill(left, top, left + PANEL_W, top + 1, PAPER_HI);                       // top highlight
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Page text is drawn after super.render so it lies on top of what the superclass draws.
        super.render(g, mouseX, mouseY, partialTick);
        if (totalPages() == 0) return;                 // nothing to show
        int cx = left + PANEL_W / 2;
        // The global index decides the page kind; content pages are looked up by subtracting the
        // number of contents pages.
        boolean toc = page < tocPages.size();
        String kicker = toc ? "MineCoasters Manual" : physPages.get(page - tocPages.size()).chapter;
        String title = toc ? "Contents" : physPages.get(page - tocPages.size()).title;
        centered(g, Component.literal(title).withStyle(s -> s.withBold(true)), cx, top + 8, TITLE_COL);
        centered(g, Component.literal(kicker), cx, top + 19, KICKER_COL);
        int ry = top + 30;
        g.fill(left + PAD, ry, left + PANEL_W - PAD, ry + 1, RULE_COL);
        g.fill(cx - 2, ry - 1, cx + 2, ry + 2, HEADING_COL);                        // ornament on the rule

        // Filled only by content pages; the tooltip is drawn last so it covers the panel and
        // buttons.
        ItemStack hover = null;
        if (toc) renderTocPage(g, tocPages.get(page), mouseX, mouseY);
        else hover = renderContentPage(g, physPages.get(page - tocPages.size()), mouseX, mouseY);

        // Shown 1-based out of the combined total of contents and content pages.
        centered(g, Component.literal((page + 1) + " / " + totalPages()), cx, top + PANEL_H - 38, KICKER_COL);
        if (hover != null) g.renderTooltip(font, hover, mouseX, mouseY);
    }

    private void centered(GuiGraphics g, Component c, int cx, int y, int color) {
        // Integer halving can shift odd-width text one pixel left.
        g.drawString(font, c, cx - font.width(c) / 2, y, color, false);
    }

    /** Render one laid-out page; returns the item being hovered for a tooltip (if any). */
    private ItemStack renderContentPage(GuiGraphics g, Phys pg, int mouseX, int mouseY) {
        // y advances per element by the same amounts atomize measured, so a page normally ends
        // inside the budget.
        int x = left + PAD, w = TEXT_W, y = top + CONTENT_TOP;
        ItemStack hover = null;
        int contentBottom = top + CONTENT_BOTTOM;
        g.enableScissor(left + 1, top + 32, left + PANEL_W - 1, contentBottom);  // clip over-long pages, never spill
        for (GuidebookContent.Element e : pg.elements()) {
            if (y > contentBottom) break; // page already full — drop the rest rather than bleed under the buttons
            if (e instanceof GuidebookContent.Heading h) {
                g.drawString(font, Component.literal(h.text()).withStyle(s -> s.withBold(true)), x, y, HEADING_COL, false);
                y += LINE + 2;
            } else if (e instanceof GuidebookContent.Para para) {
                for (String seg : para.text().split("\n"))
                    for (FormattedCharSequence line : font.split(Component.literal(seg), w)) { g.drawString(font, line, x, y, BODY_COL, false); y += LINE; }
                // compact merged a paragraph's segments into one Para, so the gap follows each
                // paragraph piece once.
                y += PARA_GAP;
            } else if (e instanceof GuidebookContent.ItemEntry ie) {
                g.renderItem(ie.icon(), x, y);
                g.drawString(font, Component.literal(ie.name()).withStyle(s -> s.withBold(true)), x + 20, y + 1, HEADING_COL, false);
                // When icons overlap the cursor, the last one checked wins the tooltip.
                if (inIcon(mouseX, mouseY, x, y)) hover = ie.icon();
                int dy = y + LINE + 2;
                for (FormattedCharSequence line : font.split(Component.literal(ie.desc()), w - 20)) { g.drawString(font, line, x + 20, dy, SOFT_COL, false); dy += LINE; }
                y = Math.max(y + 20, dy) + 4;
            } else if (e instanceof GuidebookContent.Grid grid) {
                int gx = x, gy = y, col = 0, per = w / SLOT;
                for (ItemStack st : grid.icons()) {
                    // Backgrounds are SLOT − 1 = 17 pixels, leaving a 1-pixel seam between slots.
                    g.fill(gx, gy, gx + SLOT - 1, gy + SLOT - 1, SLOT_BG);
                    g.renderItem(st, gx, gy);
                    if (inIcon(mouseX, mouseY, gx, gy)) hover = st;
                    if (++col >= per) { col = 0; gx = x; gy += SLOT; } else gx += SLOT;
                }
                y = (col == 0 ? gy : gy + SLOT) + 4;
            } else if (e instanceof GuidebookContent.Recipe r) {
                // 3×3 grid (grid indices 0-8), arrow, result; name + note to the right.
                for (int slot = 0; slot < 9; slot++) {
                    // Slot 5 maps to column 2, row 1, that is (36, 18) from the card corner.
                    int cx = x + (slot % 3) * SLOT, cy = y + (slot / 3) * SLOT;
                    g.fill(cx, cy, cx + SLOT - 1, cy + SLOT - 1, SLOT_BG);
                    // A grid list shorter than nine leaves the remaining slots empty.
                    ItemStack st = slot < r.grid().size() ? r.grid().get(slot) : ItemStack.EMPTY;
                    if (!st.isEmpty()) { g.renderItem(st, cx, cy); if (inIcon(mouseX, mouseY, cx, cy)) hover = st; }
                }
                // Arrow is centred on the 54-pixel grid (y + 26) and starts 3 pixels right of it.
                int ay = y + RECIPE_GRID_W / 2 - 1, ax = x + RECIPE_GRID_W + 3;
                g.fill(ax, ay, ax + 8, ay + 2, BODY_COL);                                   // → arrow shaft
                // Arrowhead columns shrink from 8 pixels tall at t = 0 to 2 at t = 3, forming a
                // point.
                for (int t = 0; t < 4; t++) g.fill(ax + 6 + t, ay - 3 + t, ax + 7 + t, ay + 5 - t, BODY_COL);
                // ry2 = y + 26 − 8 = y + 18, so the result slot lines up with the grid's middle
                // row.
                int rx = x + RECIPE_GRID_W + RECIPE_ARROW_W, ry2 = ay - 8;
                g.fill(rx, ry2, rx + SLOT - 1, ry2 + SLOT - 1, SLOT_BG);
                g.renderItem(r.result(), rx, ry2);
                g.renderItemDecorations(font, r.result(), rx, ry2);                         // result count (yield)
                if (inIcon(mouseX, mouseY, rx, ry2)) hover = r.result();
                int tx = x + RECIPE_TEXT_X, ty = y, tw = w - RECIPE_TEXT_X;
                for (FormattedCharSequence line : font.split(Component.literal(r.name()).withStyle(s -> s.withBold(true)), tw))
                    { g.drawString(font, line, tx, ty, HEADING_COL, false); ty += LINE; }
                if (r.note() != null) for (FormattedCharSequence line : font.split(Component.literal(r.note()).withStyle(s -> s.withItalic(true)), tw))
                    { g.drawString(font, line, tx, ty, SOFT_COL, false); ty += LINE; }
                y = Math.max(y + RECIPE_GRID_W, ty) + 6;
            } else if (e instanceof GuidebookContent.Image im) {
                int ix = x + (w - im.w()) / 2; // centered in the column; texture is drawn at 2× resolution
                ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("mccoasters", "textures/gui/guidebook/" + im.name() + ".png");
                // Uses the whole texture, sized w×2 by h×2, and draws it into a w by h area, so it
                // appears at half scale.
                g.blit(tex, ix, y, im.w(), im.h(), 0.0F, 0.0F, im.w() * 2, im.h() * 2, im.w() * 2, im.h() * 2);
                y += im.h();
                if (im.caption() != null) { y += 2; centered(g, Component.literal(im.caption()).withStyle(s -> s.withItalic(true)), x + w / 2, y, SOFT_COL); y += LINE; }
                y += 6;
            }
        }
        // Must pair with enableScissor above, or the clip would stay active for later drawing.
        g.disableScissor();
        return hover;
    }

    /**
     * Row geometry here must match mouseClicked and the 16/11 heights used by paginate.
     */
    private void renderTocPage(GuiGraphics g, List<TocRow> rows, int mouseX, int mouseY) {
        int x = left + PAD, y = top + CONTENT_TOP;
        for (TocRow r : rows) {
            if (r.chapter) {
                y += 5;
                g.drawString(font, Component.literal(r.label).withStyle(s -> s.withBold(true)), x, y, HEADING_COL, false);
                y += LINE + 1;
            } else {
                // The hit box runs from one pixel above the row to its baseline area, across the
                // full text width.
                boolean hov = mouseY >= y - 1 && mouseY < y + LINE && mouseX >= x && mouseX < left + PANEL_W - PAD;
                int col = hov ? TOC_HOVER : BODY_COL;
                // Shows the 1-based global page: with 2 contents pages, contentPage 0 displays
                // "3".
                String num = String.valueOf(tocPages.size() + r.contentPage + 1);
                int numW = font.width(num);
                int labelX = x + 8;      // indented under its chapter
                g.drawString(font, Component.literal(r.label), labelX, y, col, false);
                // A label long enough to reach the number leaves dotsFrom ≥ dotsTo, so no dots are
                // drawn.
                int dotsFrom = labelX + font.width(r.label) + 4, dotsTo = left + PANEL_W - PAD - numW - 5;
                for (int dx = dotsFrom; dx < dotsTo; dx += 4) g.fill(dx, y + 7, dx + 1, y + 8, RULE_COL); // dot leader
                g.drawString(font, Component.literal(num), left + PANEL_W - PAD - numW, y, hov ? TOC_HOVER : SOFT_COL, false);
                y += LINE + 1;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks on contents pages are handled; everything else goes to the default
        // handling.
        if (button == 0 && page < tocPages.size()) {
            int x = left + PAD, y = top + CONTENT_TOP;
            for (TocRow r : tocPages.get(page)) {
                // Chapter rows advance 5 + LINE + 1 = 16, matching renderTocPage so the click
                // bands line up with the drawn rows.
                if (r.chapter) { y += 5 + LINE + 1; continue; }
                if (mouseY >= y - 1 && mouseY < y + LINE && mouseX >= x && mouseX < left + PANEL_W - PAD) {
                    jumpTo(tocPages.size() + r.contentPage);
                    return true;
                }
                y += LINE + 1;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Hit test over the 16×16 area an item icon occupies.
     */
    private static boolean inIcon(int mx, int my, int x, int y) {
        return mx >= x && mx < x + 16 && my >= y && my < y + 16;
    }

    /**
     * Returning false keeps the game running behind the screen instead of pausing.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
