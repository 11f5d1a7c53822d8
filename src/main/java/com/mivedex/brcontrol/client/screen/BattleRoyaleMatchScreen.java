/*
 * Builds a lobby screen for a battle royale match that lays out teams as side-by-side columns of
 * players, with paged columns and a shared vertical row scroll. All lobby data is read from
 * ClientState, and every change is only requested by sending a packet through ModNetwork; the
 * screen rebuilds its buttons when the state version it last saw changes. Layout is derived from
 * the screen size on each call, switching to a two-row compact header below 560 px of panel width.
 * Admins also get a lower button block, and can select a player by clicking a row, or drag a row
 * onto a column header, to reassign them.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.ModNetwork;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Selection, drag and paging are client-only fields. Every action goes to the server, and the view
 * changes only when new state arrives.
 */
public class BattleRoyaleMatchScreen extends Screen {
    /**
     * The panel is capped at these sizes. The lower floors of 280 by 220 are applied in panelW and
     * panelH.
     */
    private static final int MAX_PANEL_W = 708;
    private static final int MAX_PANEL_H = 362;
    private static final int COLUMN_GAP = 8;
    private static final int ROW_HEIGHT = 14;
    /**
     * The minimum width used to decide how many columns fit side by side. The drawn width can be
     * larger.
     */
    private static final int MIN_COLUMN_W = 108;

    private final Screen parent;
    /**
     * An empty string means no selection, and every check on it uses isBlank.
     */
    private String selectedPlayer = "";
    /**
     * Set when an admin presses a player row and consumed by the next mouse release.
     */
    private String dragPlayer = "";
    /**
     * Starts at -1 so the first tick rebuilds, unless the state version also reads -1.
     */
    private int lastStateVersion = -1;
    private int teamPage = 0;
    private int rowScroll = 0;

    public BattleRoyaleMatchScreen(Screen parent) {
        super(Component.m_237113_("Battle Royale Match"));
        this.parent = parent;
    }

    /**
     * Asks the server for fresh lobby state before building the first set of buttons.
     */
    @Override
    protected void m_7856_() {
        requestRefresh();
        m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The version check runs every tick but rebuilds only when the server state has changed.
        if (lastStateVersion != ClientState.brLobbyStateVersion()) {
            lastStateVersion = ClientState.brLobbyStateVersion();
            // Drops a selection whose player has left the lobby, so admin actions cannot target
            // them.
            if (!ClientState.brPlayerNames().contains(selectedPlayer)) selectedPlayer = "";
            // Clamps scroll and page after the data changes, since fewer players or teams can
            // shrink both limits.
            rowScroll = Math.max(0, Math.min(rowScroll, maxRowScroll()));
            teamPage = Math.max(0, Math.min(teamPage, maxPage()));
            m_169413_();
            // Rebuilds so the enabled flags and labels, which are fixed when the buttons are made,
            // reflect the new state.
            m_232761_();
        }
    }

    @Override
    protected void m_232761_() {
        m_169413_();

        int left = panelLeft();
        int top = panelTop();
        int right = left + panelW();
        int y = top + 10;

        // Back and Refresh are right-aligned: Back spans right-80 to right-12, and Refresh sits 6
        // px to its left.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), b -> f_96541_.m_91152_(parent))
            .m_252987_(right - 80, y, 68, 20)
            .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), b -> requestRefresh())
            .m_252987_(right - 154, y, 68, 20)
            .m_253136_());

        addTopButtons(left, top);
        if (isAdmin()) addAdminButtons(left, top);
    }

    private void addTopButtons(int left, int top) {
        // Lobby choices may change only while no match is live, celebrating or preparing.
        boolean mutable = !ClientState.brMatchActive() && !ClientState.brCelebrating() && !ClientState.brPreparing();
        int y = top + 36;
        int buttonX = left + 14;

        if (compact()) {
            // The label is fixed when the button is built, but the lambda reads brQueued again
            // when clicked.
            m_142416_(Button.m_253074_(Component.m_237113_(ClientState.brQueued() ? "Leave Queue" : "Join Queue"), b -> send(ClientState.brQueued() ? "leave" : "join", ""))
                .m_252987_(buttonX, y, 116, 20)
                .m_253136_()).f_93623_ = !ClientState.brPreparing();

            m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> shiftPage(-1))
                .m_252987_(left + panelW() - 62, y, 20, 20)
                .m_253136_()).f_93623_ = teamPage > 0;

            m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> shiftPage(1))
                .m_252987_(left + panelW() - 36, y, 20, 20)
                .m_253136_()).f_93623_ = teamPage < maxPage();

            // The compact layout puts Solo and New Team on a second row, 24 px lower.
            y += 24;
            m_142416_(Button.m_253074_(Component.m_237113_("Solo"), b -> send("solo", ""))
                .m_252987_(buttonX, y, 72, 20)
                .m_253136_()).f_93623_ = ClientState.brQueued() && mutable && !ClientState.brTeamLocked();

            // New Team is also disabled when FFA is forced, because teams are not allowed then.
            m_142416_(Button.m_253074_(Component.m_237113_("New Team"), b -> send("new_team", ""))
                .m_252987_(buttonX + 78, y, 88, 20)
                .m_253136_()).f_93623_ = ClientState.brQueued() && mutable && !ClientState.brForceSolo() && !ClientState.brTeamLocked();
            // Returning here keeps the wide single-row layout below from adding duplicate buttons.
            return;
        }

        // In the wide layout each button follows the last with a 6 px gap: 118+6 puts Solo at
        // +124, and 124+72+6 puts New Team at +202.
        m_142416_(Button.m_253074_(Component.m_237113_(ClientState.brQueued() ? "Leave Queue" : "Join Queue"), b -> send(ClientState.brQueued() ? "leave" : "join", ""))
            .m_252987_(buttonX, y, 118, 20)
            .m_253136_()).f_93623_ = !ClientState.brPreparing();

        m_142416_(Button.m_253074_(Component.m_237113_("Solo"), b -> send("solo", ""))
            .m_252987_(buttonX + 124, y, 72, 20)
            .m_253136_()).f_93623_ = ClientState.brQueued() && mutable && !ClientState.brTeamLocked();

        m_142416_(Button.m_253074_(Component.m_237113_("New Team"), b -> send("new_team", ""))
            .m_252987_(buttonX + 202, y, 88, 20)
            .m_253136_()).f_93623_ = ClientState.brQueued() && mutable && !ClientState.brForceSolo() && !ClientState.brTeamLocked();

        m_142416_(Button.m_253074_(Component.m_237113_("<"), b -> shiftPage(-1))
            .m_252987_(left + panelW() - 62, y, 20, 20)
            .m_253136_()).f_93623_ = teamPage > 0;

        m_142416_(Button.m_253074_(Component.m_237113_(">"), b -> shiftPage(1))
            .m_252987_(left + panelW() - 36, y, 20, 20)
            .m_253136_()).f_93623_ = teamPage < maxPage();
    }

    private void addAdminButtons(int left, int top) {
        int gap = 6;
        int fullW = panelW() - 28;
        // Three equal buttons with two gaps: a 708 panel gives (680-12)/3 = 222, while the 280
        // minimum gives (252-12)/3 = 80, which is raised to 82.
        int btnW = Math.max(82, (fullW - (gap * 2)) / 3);
        int y1 = adminButtonsTop();
        int x = left + 14;

        m_142416_(Button.m_253074_(Component.m_237113_("Start"), b -> send("admin_start", ""))
            .m_252987_(x, y1, btnW, 20)
            .m_253136_()).f_93623_ = !ClientState.brMatchActive() && !ClientState.brPreparing();

        m_142416_(Button.m_253074_(Component.m_237113_("End"), b -> send("admin_end", ""))
            .m_252987_(x + btnW + gap, y1, btnW, 20)
            .m_253136_()).f_93623_ = ClientState.brMatchActive() || ClientState.brCelebrating() || ClientState.brPreparing();

        m_142416_(Button.m_253074_(Component.m_237113_("FFA: " + (ClientState.brForceSolo() ? "ON" : "OFF")), b -> send("admin_toggle_ffa", ""))
            .m_252987_(x + ((btnW + gap) * 2), y1, btnW, 20)
            .m_253136_()).f_93623_ = !ClientState.brMatchActive() && !ClientState.brCelebrating() && !ClientState.brPreparing();

        int y2 = y1 + 24;
        // The label is taken from the selection at build time. Selecting a row triggers a rebuild,
        // so it stays in step.
        m_142416_(Button.m_253074_(Component.m_237113_(lockLabel()), b -> {
            // The blank check is repeated at click time in case the selection was cleared after
            // the build.
            if (!selectedPlayer.isBlank()) send("admin_toggle_lock", selectedPlayer);
        }).m_252987_(x, y2, btnW, 20).m_253136_()).f_93623_ = !selectedPlayer.isBlank();

        m_142416_(Button.m_253074_(Component.m_237113_("Kick"), b -> {
            if (!selectedPlayer.isBlank()) send("admin_kick", selectedPlayer);
        }).m_252987_(x + btnW + gap, y2, btnW, 20).m_253136_()).f_93623_ = !selectedPlayer.isBlank();

        m_142416_(Button.m_253074_(Component.m_237113_("New Team"), b -> {
            if (!selectedPlayer.isBlank()) send("admin_new_team", selectedPlayer);
        }).m_252987_(x + ((btnW + gap) * 2), y2, btnW, 20).m_253136_()).f_93623_ = !selectedPlayer.isBlank();
    }

    private boolean isAdmin() {
        // The null checks make this return false when no client or player is present.
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);
    }

    private int panelW() {
        // Width 400 gives available 388 and a 388 panel, while width 200 gives 188, which is
        // raised to 280. In that case panelLeft becomes (200-280)/2 = -40.
        int available = this.f_96543_ - 12;
        if (available <= 0) return MAX_PANEL_W;
        return Math.min(MAX_PANEL_W, Math.max(280, available));
    }

    private int panelH() {
        int available = this.f_96544_ - 12;
        if (available <= 0) return MAX_PANEL_H;
        return Math.min(MAX_PANEL_H, Math.max(220, available));
    }

    private int panelLeft() {
        return (this.f_96543_ - panelW()) / 2;
    }

    private int panelTop() {
        // Only the top is held at least 6 px from the edge; panelLeft has no such clamp.
        return Math.max(6, (this.f_96544_ - panelH()) / 2);
    }

    private boolean compact() {
        return panelW() < 560;
    }

    private int infoTop() {
        // Compact mode pushes the info block lower to make room for its second button row.
        return panelTop() + (compact() ? 88 : 62);
    }

    private int columnsTop() {
        return infoTop() + (compact() ? 62 : 48);
    }

    private int adminButtonsTop() {
        // The two admin rows sit at bottom-54 and bottom-30, so the second ends 10 px above the
        // panel bottom.
        return panelTop() + panelH() - 54;
    }

    private int contentBottom() {
        // For admins, columns stop at bottom-62, which is 8 px above the first admin row.
        return panelTop() + panelH() - (isAdmin() ? 62 : 16);
    }

    private int columnsLeft() {
        return panelLeft() + 14;
    }

    private int columnsWidth() {
        return panelW() - 28;
    }

    private int visibleRows() {
        // Example for a 400 px tall screen with a wide panel: top 19, rows start at 153, and the
        // bottom is 365 for non-admins. That gives (365-153)/14 = 15 rows, and never fewer than 4.
        return Math.max(4, (contentBottom() - (columnsTop() + 24)) / ROW_HEIGHT);
    }

    private int visibleColumnsCount() {
        // Each column is counted together with its gap: 680 gives 688/116 = 5, and 252 gives
        // 260/116 = 2. The result is clamped to between 1 and 5.
        return Math.max(1, Math.min(5, (columnsWidth() + COLUMN_GAP) / (MIN_COLUMN_W + COLUMN_GAP)));
    }

    private int columnWidth() {
        int columns = visibleColumnsCount();
        // Spreads the remaining width evenly: 680 with 5 columns gives (680-32)/5 = 129, and 252
        // with 2 gives 122. The result is never below 86.
        return Math.max(86, (columnsWidth() - (COLUMN_GAP * (columns - 1))) / columns);
    }

    private void requestRefresh() {
        // The reply is not handled here; it shows up through a ClientState version change picked
        // up by the tick.
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestBRLobbyStatePacket());
    }

    private void send(String action, String value) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.BRLobbyActionPacket(action, value));
    }

    private void shiftPage(int delta) {
        // Row scroll is clamped again after the page changes, because the new page's columns may
        // be shorter.
        teamPage = Math.max(0, Math.min(maxPage(), teamPage + delta));
        rowScroll = Math.max(0, Math.min(rowScroll, maxRowScroll()));
        m_169413_();
        m_232761_();
    }

    private int maxPage() {
        int count = buildColumns().size();
        int visible = visibleColumnsCount();
        // Counts from zero: 7 columns with 5 visible give (7-1)/5 = 1, so pages 0 and 1. The Solo
        // column is always present, so the count is at least 1.
        return Math.max(0, (count - 1) / visible);
    }

    private int maxRowScroll() {
        int max = 0;
        for (ColumnData column : visibleColumns()) {
            // A single scroll offset is shared by all visible columns and is bounded by the
            // longest one.
            max = Math.max(max, Math.max(0, column.players.size() - visibleRows()));
        }
        return max;
    }

    private List<ColumnData> buildColumns() {
        // Insertion order fixes the column order: Solo first, then teams in server order.
        Map<String, ColumnData> grouped = new LinkedHashMap<>();
        grouped.put("solo", new ColumnData("", "Solo"));
        for (int i = 0; i < ClientState.brTeamIds().size(); i++) {
            String id = ClientState.brTeamIds().get(i);
            // ClientState holds parallel lists. A team without a label is shown under its id.
            String label = i < ClientState.brTeamLabels().size() ? ClientState.brTeamLabels().get(i) : id;
            grouped.put(id, new ColumnData(id, label));
        }
        // Players are matched to columns by team label; unknown labels fall back to the solo column
        for (int i = 0; i < ClientState.brPlayerNames().size(); i++) {
            String player = ClientState.brPlayerNames().get(i);
            // Missing entries default to Solo and unlocked, so lists of unequal length do not
            // throw.
            String teamLabel = i < ClientState.brPlayerTeams().size() ? ClientState.brPlayerTeams().get(i) : "Solo";
            boolean locked = i < ClientState.brPlayerLocked().size() && Boolean.TRUE.equals(ClientState.brPlayerLocked().get(i));
            // When several columns share a label, the first match wins. A player whose label is
            // Solo therefore lands in the Solo column, which comes first.
            ColumnData target = grouped.values().stream().filter(col -> col.label.equals(teamLabel)).findFirst().orElse(grouped.get("solo"));
            if (target != null) target.players.add(new PlayerRow(player, locked));
        }
        return new ArrayList<>(grouped.values());
    }

    private List<ColumnData> visibleColumns() {
        List<ColumnData> all = buildColumns();
        int visible = visibleColumnsCount();
        // The start is held to the last column, so a page past the end still shows at least that
        // column. With 6 columns, page 3 of 2 gives min(6, 5) = 5.
        int start = Math.min(teamPage * visible, Math.max(0, all.size() - 1));
        int end = Math.min(all.size(), start + visible);
        return all.subList(start, end);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Wheel events outside the column area are passed on unchanged.
        if (mouseX < columnsLeft() || mouseX > columnsLeft() + columnsWidth() || mouseY < columnsTop() || mouseY > contentBottom()) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Moves one row per event whatever the delta size. A negative delta scrolls down the list.
        rowScroll = Math.max(0, Math.min(maxRowScroll(), rowScroll + (delta < 0 ? 1 : -1)));
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (handleColumnClick(mouseX, mouseY)) return true;
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release over a column header completes a drag. The drag is cleared on any release.
        if (!dragPlayer.isBlank() && handleColumnRelease(mouseX, mouseY, dragPlayer)) {
            dragPlayer = "";
            return true;
        }
        dragPlayer = "";
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean handleColumnClick(double mouseX, double mouseY) {
        int x = columnsLeft();
        int headerY = columnsTop();
        // The header is 18 px tall, and rows begin 24 px below its top. The drawing code uses the
        // same geometry.
        int rowsY = headerY + 24;
        int colW = columnWidth();
        boolean insideColumns = mouseX >= columnsLeft()
            && mouseX <= columnsLeft() + columnsWidth()
            && mouseY >= headerY
            && mouseY <= contentBottom();

        for (ColumnData column : visibleColumns()) {
            if (mouseX >= x && mouseX <= x + colW && mouseY >= headerY && mouseY <= headerY + 18) {
                // With a selection, an admin's header click reassigns that player. Otherwise it is
                // treated as the user choosing a team for themselves.
                if (isAdmin() && !selectedPlayer.isBlank()) {
                    moveSelectedToColumn(column);
                } else if (ClientState.brQueued() && !ClientState.brTeamLocked() && !ClientState.brForceSolo() && !ClientState.brPreparing() && !ClientState.brMatchActive() && !ClientState.brCelebrating()) {
                    // The Solo column has a blank teamId and sends "solo". Any other column sends
                    // "team" with its id.
                    send(column.teamId.isBlank() ? "solo" : "team", column.teamId);
                }
                // The header click is consumed even when neither branch sends anything.
                return true;
            }

            for (int row = 0; row < visibleRows(); row++) {
                int playerIndex = row + rowScroll;
                int y = rowsY + (row * ROW_HEIGHT);
                // Stops at the end of this column, so shorter columns are not hit-tested for empty
                // rows.
                if (playerIndex >= column.players.size()) break;
                if (mouseX >= x && mouseX <= x + colW && mouseY >= y && mouseY <= y + ROW_HEIGHT) {
                    // For non-admins a row click is consumed but does nothing.
                    if (isAdmin()) {
                        selectedPlayer = column.players.get(playerIndex).name;
                        dragPlayer = selectedPlayer;
                        m_169413_();
                        // Rebuilds so the admin buttons become enabled and the lock label matches
                        // the chosen player.
                        m_232761_();
                    }
                    return true;
                }
            }
            x += colW + COLUMN_GAP;
        }

        // A click on empty space inside the column area clears the selection.
        if (insideColumns && !selectedPlayer.isBlank()) {
            selectedPlayer = "";
            dragPlayer = "";
            m_169413_();
            m_232761_();
            return true;
        }

        return false;
    }

    private boolean handleColumnRelease(double mouseX, double mouseY, String playerName) {
        int x = columnsLeft();
        int headerY = columnsTop();
        int colW = columnWidth();
        for (ColumnData column : visibleColumns()) {
            if (mouseX >= x && mouseX <= x + colW && mouseY >= headerY && mouseY <= headerY + 18) {
                // The dragged name becomes the selection because moveSelectedToColumn reads
                // selectedPlayer.
                selectedPlayer = playerName;
                moveSelectedToColumn(column);
                return true;
            }
            x += colW + COLUMN_GAP;
        }
        return false;
    }

    private void moveSelectedToColumn(ColumnData column) {
        if (selectedPlayer.isBlank()) return;
        // The value is the name and teamId joined by "|". Moving to Solo sends an empty id, as in
        // "name|".
        send("admin_set_team", selectedPlayer + "|" + column.teamId);
    }

    private String lockLabel() {
        // Looks up the lock flag by the player's index in the parallel name list. A name that is
        // not found reads as unlocked.
        int index = ClientState.brPlayerNames().indexOf(selectedPlayer);
        boolean locked = index >= 0 && index < ClientState.brPlayerLocked().size() && Boolean.TRUE.equals(ClientState.brPlayerLocked().get(index));
        return locked ? "Unlock" : "Lock";
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: the panel, info and columns come first, and the super call draws
        // the buttons over them.
        this.m_280273_(guiGraphics);
        int left = panelLeft();
        int top = panelTop();
        guiGraphics.m_280509_(left, top, left + panelW(), top + panelH(), 0xDD101010);
        guiGraphics.m_280509_(left + 1, top + 1, left + panelW() - 1, top + 24, 0xFF3A1F1F);
        guiGraphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 8, 0xFFFFFF);

        drawInfoArea(guiGraphics, left, top);
        drawColumns(guiGraphics);
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawInfoArea(GuiGraphics gg, int left, int top) {
        // Pages are shown counting from 1, right of the New Team button in that button's row, as
        // the buttons are drawn later and would hide it.
        gg.m_280614_(this.f_96547_, Component.m_237113_("Teams " + (teamPage + 1) + "/" + (maxPage() + 1)), left + (compact() ? 186 : 310), top + (compact() ? 66 : 40), 0xF0D090, false);

        List<String> lines = new ArrayList<>();
        // Built-in status lines come first, then the server's info lines. Anything beyond 4 lines
        // (compact) or 6 lines (wide) is not shown.
        lines.add("You: " + (ClientState.brQueued() ? "queued" : "not queued") + (ClientState.brTeamLocked() ? " [LOCKED]" : ""));
        lines.add("Round: " + roundStatus());
        if (ClientState.brMatchActive()) {
            lines.add(ClientState.brCombatEnabled() ? "PVP enabled" : "PVP in " + ClientState.brCombatSecondsRemaining() + "s");
        }
        if (ClientState.brForceSolo()) lines.add("FFA forced for this match");
        if (isAdmin() && !selectedPlayer.isBlank()) lines.add("Selected: " + selectedPlayer);
        lines.addAll(ClientState.brInfoLines());

        int maxLines = compact() ? 4 : 6;
        int usable = Math.min(maxLines, lines.size());
        int baseY = infoTop();
        if (compact()) {
            for (int i = 0; i < usable; i++) {
                // The first three lines are drawn brighter than the rest.
                gg.m_280614_(this.f_96547_, Component.m_237113_(trim(lines.get(i), panelW() - 40)), left + 14, baseY + (i * 12), i < 3 ? 0xD8D8D8 : 0xB8C8D8, false);
            }
        } else {
            // The wide layout fills two columns of three rows each: i = 4 goes to column 1, row 1.
            int columnWidth = (panelW() - 40) / 2;
            for (int i = 0; i < usable; i++) {
                int column = i / 3;
                int row = i % 3;
                gg.m_280614_(this.f_96547_, Component.m_237113_(trim(lines.get(i), columnWidth - 8)), left + 14 + (column * columnWidth), baseY + (row * 12), i < 3 ? 0xD8D8D8 : 0xB8C8D8, false);
            }
        }
    }

    private void drawColumns(GuiGraphics gg) {
        int x = columnsLeft();
        int headerY = columnsTop();
        int rowsY = headerY + 24;
        int colW = columnWidth();

        for (ColumnData column : visibleColumns()) {
            // The column background runs down to contentBottom, so it matches the hit-test area.
            gg.m_280509_(x, headerY, x + colW, contentBottom(), 0x44202020);
            int headerColor = column.teamId.equals(ClientState.brSelectedTeamId()) ? 0xFFB06020 : 0xFF444444;
            // The Solo column is highlighted when the user has no team id selected.
            if (column.teamId.isBlank() && ClientState.brSelectedTeamId().isBlank()) headerColor = 0xFFB06020;
            gg.m_280509_(x, headerY, x + colW, headerY + 18, headerColor);
            gg.m_280653_(this.f_96547_, Component.m_237113_(trim(column.label + " (" + column.players.size() + ")", colW - 8)), x + colW / 2, headerY + 5, 0xFFFFFF);

            if (column.players.isEmpty()) {
                gg.m_280614_(this.f_96547_, Component.m_237113_("(empty)"), x + 6, rowsY, 0xAFAFAF, false);
            } else {
                // The row loop must match the geometry in handleColumnClick, or clicks will land
                // on the wrong player.
                for (int row = 0; row < visibleRows(); row++) {
                    int playerIndex = row + rowScroll;
                    if (playerIndex >= column.players.size()) break;
                    PlayerRow player = column.players.get(playerIndex);
                    int y = rowsY + (row * ROW_HEIGHT);
                    if (player.name.equals(selectedPlayer)) {
                        gg.m_280509_(x + 2, y - 1, x + colW - 2, y + ROW_HEIGHT - 1, 0x55306090);
                    }
                    gg.m_280614_(this.f_96547_, Component.m_237113_(trim(player.name + (player.locked ? " [L]" : ""), colW - 12)), x + 6, y, 0xE0E0E0, false);
                }
            }
            x += colW + COLUMN_GAP;
        }
    }

    private String trim(String text, int width) {
        // A null string is drawn as empty, and widths below 24 are raised to 24.
        return this.f_96547_.m_92834_(text == null ? "" : text, Math.max(24, width));
    }

    private String roundStatus() {
        // The checks run in a fixed order, so celebration takes precedence over live, and live
        // over preparing.
        if (ClientState.brCelebrating()) return "celebration";
        if (ClientState.brMatchActive()) return "live";
        if (ClientState.brPreparing()) return "preparing";
        return "waiting";
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A blank teamId marks the Solo column, and a null or blank label is shown as "Solo".
     */
    private static final class ColumnData {
        final String teamId;
        final String label;
        final List<PlayerRow> players = new ArrayList<>();

        private ColumnData(String teamId, String label) {
            this.teamId = teamId == null ? "" : teamId;
            this.label = label == null || label.isBlank() ? "Solo" : label;
        }
    }

    private record PlayerRow(String name, boolean locked) {
    }
}
