/*
 * Builds a deathmatch queue screen with two pages. The overview lets a player join or leave the
 * queue, vote for a map and pick a team column. The admin page is shown only while isAdmin holds
 * and has vote controls plus a three-column player list. All displayed data is read from
 * ClientState, every action goes to the server through send, and requestRefresh asks the server
 * for fresh state. Widgets are rebuilt by m_232761_ whenever the page, the selection or the queue
 * state version changes, and the layout helpers derive every rectangle from the screen size, so
 * click handlers and render methods agree.
 */
package com.mivedex.brcontrol.client.screen;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DeathmatchScreen extends Screen {
    /**
     * Upper bounds for the panel; panelW and panelH clamp the size between these and a floor of
     * 280 by 220.
     */
    private static final int MAX_PANEL_W = 708;
    private static final int MAX_PANEL_H = 362;
    /**
     * Shared by renderAdmin and handlePlayerClick, so clicked rows line up with drawn rows.
     */
    private static final int PLAYER_ROW_HEIGHT = 14;
    private static final int GAP = 6;

    private final Screen parent;

    /**
     * Holds a map id from dmMapIds or the literal "random"; it is copied from dmCurrentVoteId, so
     * the code also checks it for null.
     */
    private String selectedMapId = "";
    /**
     * Empty means no player is selected; the team, lock and kick buttons stay disabled while it is
     * blank.
     */
    private String selectedPlayer = "";
    private boolean adminPage;
    /**
     * Row offset shared by all three admin columns, kept between 0 and maxPlayerScroll.
     */
    private int playerScroll;
    /**
     * Starts at -1, so the first comparison differs from any version that is not itself -1.
     */
    private int lastStateVersion = -1;

    public DeathmatchScreen(Screen parent) {
        super(Component.m_237113_("Deathmatch Match"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // Asks for fresh state first; the selection below uses whatever ClientState holds now, and
        // the version check picks up the reply later.
        requestRefresh();

        // Selection fields persist on this instance, so an existing choice survives
        // re-initialisation; otherwise the current vote is preferred, then the first map.
        if (selectedMapId == null || selectedMapId.isBlank()) {
            selectedMapId = ClientState.dmCurrentVoteId();
        }
        if ((selectedMapId == null || selectedMapId.isBlank()) && !ClientState.dmMapIds().isEmpty()) {
            selectedMapId = ClientState.dmMapIds().get(0);
        }

        m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();

        // Work is done only when ClientState's version moves, not on every call.
        if (lastStateVersion != ClientState.dmQueueStateVersion()) {
            lastStateVersion = ClientState.dmQueueStateVersion();

            // A selection that vanished from the map list falls back to the server's current vote;
            // "random" is never in dmMapIds, so it is exempted explicitly.
            if (!ClientState.dmMapIds().contains(selectedMapId) && !"random".equals(selectedMapId)) {
                selectedMapId = ClientState.dmCurrentVoteId();
            }
            if ((selectedMapId == null || selectedMapId.isBlank()) && !ClientState.dmMapIds().isEmpty()) {
                selectedMapId = ClientState.dmMapIds().get(0);
            }
            if (!ClientState.dmPlayerNames().contains(selectedPlayer)) {
                selectedPlayer = "";
            }

            // The lists may have shrunk; for example scroll 5 with a new max of 2 becomes 2.
            playerScroll = Math.max(0, Math.min(playerScroll, maxPlayerScroll()));

            m_169413_();
            // Rebuilding refreshes vote counts and labels, which are fixed when each button is
            // built.
            m_232761_();
        }
    }

    @Override
    protected void m_232761_() {
        m_169413_();

        int left = panelLeft();
        int top = panelTop();
        int right = left + panelW();

        // Back and Refresh are right-aligned, 80 and 154 pixels in from the panel's right edge.
        m_142416_(Button.m_253074_(Component.m_237113_("Back"), button -> f_96541_.m_91152_(parent))
                .m_252987_(right - 80, top + 10, 68, 20)
                .m_253136_());

        m_142416_(Button.m_253074_(Component.m_237113_("Refresh"), button -> requestRefresh())
                .m_252987_(right - 154, top + 10, 68, 20)
                .m_253136_());

        if (isAdmin()) {
            // Brackets mark the page currently shown.
            m_142416_(Button.m_253074_(Component.m_237113_(adminPage ? "Overview" : "[Overview]"), button -> switchPage(false))
                    .m_252987_(left + 14, top + 10, 84, 20)
                    .m_253136_());
            m_142416_(Button.m_253074_(Component.m_237113_(adminPage ? "[Admin]" : "Admin"), button -> switchPage(true))
                    .m_252987_(left + 104, top + 10, 72, 20)
                    .m_253136_());
        }

        // adminPage alone is not enough; if admin rights are lost, the overview is built even
        // though the flag stays true.
        if (adminPage && isAdmin()) {
            addAdminButtons(left, top);
        } else {
            addOverviewButtons(left, top);
        }
    }

    private void addOverviewButtons(int left, int top) {
        int fullW = panelW() - 28;
        int x = left + 14;

        // The label comes from state at build time, but the lambda re-reads dmQueued on click, so
        // the action sent matches the current state.
        m_142416_(Button.m_253074_(Component.m_237113_(ClientState.dmQueued() ? "Leave Queue" : "Join Queue"), button ->
                send(ClientState.dmQueued() ? "leave" : "join", ClientState.dmTeamPreference()))
                .m_252987_(x, top + 36, Math.min(140, fullW), 20)
                .m_253136_());

        addVoteButtons(voteLeft(), voteTop(), voteWidth(), false);

    }

    private void addAdminButtons(int left, int top) {
        int fullW = panelW() - 28;
        // Thirds of the inner width minus two gaps, at least 82; for example panelW 708 gives
        // fullW 680 and (680 - 12) / 3 = 222.
        int rowW = Math.max(82, (fullW - (GAP * 2)) / 3);
        int x = left + 14;
        int y = top + 36;

        Button freezeButton = m_142416_(Button.m_253074_(Component.m_237113_(ClientState.dmVoteFrozen() ? "Unfreeze Vote" : "Freeze Vote"), button -> send("admin_toggle_vote_freeze", ""))
                .m_252987_(x, y, rowW, 20)
                .m_253136_());
        // Freezing is only possible while a vote is running.
        freezeButton.f_93623_ = ClientState.dmVoteActive();

        Button startNowButton = m_142416_(Button.m_253074_(Component.m_237113_("Start Now"), button -> send("admin_start_now", selectedMapId))
                .m_252987_(x + rowW + GAP, y, rowW, 20)
                .m_253136_());
        // Without a running vote, Start Now needs a concrete map; blank or "random" keeps it
        // disabled.
        startNowButton.f_93623_ = ClientState.dmVoteActive() || (selectedMapId != null && !selectedMapId.isBlank() && !"random".equals(selectedMapId));

        Button stopButton = m_142416_(Button.m_253074_(Component.m_237113_("End Match"), button -> send("stop_dm", ""))
                .m_252987_(x + (rowW + GAP) * 2, y, rowW, 20)
                .m_253136_());
        stopButton.f_93623_ = ClientState.dmMatchActive() || ClientState.dmCelebrating();

        addVoteButtons(voteLeft(), adminVoteTop(), voteWidth(), true);

        int adminButtonsY = adminPlayerButtonsTop();

        Button team1Button = m_142416_(Button.m_253074_(Component.m_237113_("Team 1"), button -> moveSelected("team1"))
                .m_252987_(x, adminButtonsY, rowW, 20)
                .m_253136_());
        team1Button.f_93623_ = !selectedPlayer.isBlank();

        Button randomButton = m_142416_(Button.m_253074_(Component.m_237113_("Random"), button -> moveSelected("random"))
                .m_252987_(x + rowW + GAP, adminButtonsY, rowW, 20)
                .m_253136_());
        randomButton.f_93623_ = !selectedPlayer.isBlank();

        Button team2Button = m_142416_(Button.m_253074_(Component.m_237113_("Team 2"), button -> moveSelected("team2"))
                .m_252987_(x + (rowW + GAP) * 2, adminButtonsY, rowW, 20)
                .m_253136_());
        team2Button.f_93623_ = !selectedPlayer.isBlank();

        // Two buttons share the bottom row; for example fullW 680 gives (680 - 6) / 2 = 337.
        int bottomW = Math.max(110, (fullW - GAP) / 2);
        // lockLabel is read at build time, so a selection change must trigger a rebuild for the
        // label to follow.
        Button lockButton = m_142416_(Button.m_253074_(Component.m_237113_(lockLabel()), button -> send("admin_toggle_lock", selectedPlayer))
                .m_252987_(x, adminButtonsY + 24, bottomW, 20)
                .m_253136_());
        lockButton.f_93623_ = !selectedPlayer.isBlank();

        Button kickButton = m_142416_(Button.m_253074_(Component.m_237113_("Kick"), button -> send("admin_kick", selectedPlayer))
                .m_252987_(x + bottomW + GAP, adminButtonsY + 24, bottomW, 20)
                .m_253136_());
        kickButton.f_93623_ = !selectedPlayer.isBlank();
    }

    /**
     * Lays out one button per map and then a Random button in a grid of voteColumns, rows 24
     * pixels apart. On the admin page (adminSelectingOnly) a click only selects and never votes.
     * For example width 680 in 3 columns gives buttons of (680 - 12) / 3 = 222 pixels.
     */
    private void addVoteButtons(int x, int y, int width, boolean adminSelectingOnly) {
        int cols = voteColumns();
        int buttonW = Math.max(96, (width - (GAP * (cols - 1))) / cols);
        int index = 0;
        // Non-admins can pick a map only while queued.
        boolean allowSelect = isAdmin() || ClientState.dmQueued();
        for (int i = 0; i < ClientState.dmMapIds().size(); i++) {
            String mapId = ClientState.dmMapIds().get(i);
            // The name and vote lists may be shorter than the id list; missing entries fall back
            // to the id and 0 votes.
            String mapName = i < ClientState.dmMapNames().size() ? ClientState.dmMapNames().get(i) : mapId;
            int votes = i < ClientState.dmMapVotes().size() ? ClientState.dmMapVotes().get(i) : 0;
            int row = index / cols;
            int col = index % cols;
            // Both the server's current vote and the local selection get brackets, so two buttons
            // can be bracketed at once.
            boolean selected = mapId.equals(ClientState.dmCurrentVoteId()) || mapId.equals(selectedMapId);
            // The name is trimmed to buttonW - 26 to leave room for the vote count and brackets.
            String label = (selected ? "[" : "") + trim(mapName, buttonW - 26) + " " + votes + (selected ? "]" : "");
            Button button = m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> {
                        // On the overview only the field changes here and the brackets update at
                        // the next rebuild. The admin page is rebuilt now, as Start Now is enabled
                        // by the selected map.
                        selectedMapId = mapId;
                        if (!adminSelectingOnly && ClientState.dmQueued()) {
                            send("vote", mapId);
                        }
                        if (adminSelectingOnly) m_232761_();
                    })
                    .m_252987_(x + col * (buttonW + GAP), y + row * 24, buttonW, 20)
                    .m_253136_());
            button.f_93623_ = allowSelect;
            index++;
        }

        // Random continues the grid at the next slot; for example 4 maps in 3 columns put it at
        // row 1, column 1.
        int row = index / cols;
        int col = index % cols;
        boolean selected = "random".equals(ClientState.dmCurrentVoteId()) || "random".equals(selectedMapId);
        String label = (selected ? "[Random " : "Random ") + ClientState.dmRandomVotes() + (selected ? "]" : "");
        Button randomButton = m_142416_(Button.m_253074_(Component.m_237113_(label), ignored -> {
                    selectedMapId = "random";
                    if (!adminSelectingOnly && ClientState.dmQueued()) {
                        send("vote", "random");
                    }
                    if (adminSelectingOnly) m_232761_();
                })
                .m_252987_(x + col * (buttonW + GAP), y + row * 24, buttonW, 20)
                .m_253136_());
        randomButton.f_93623_ = allowSelect;
    }

    private boolean isAdmin() {
        // Null checks cover the case where no player is present; rights require m_20310_(2) to
        // pass.
        return f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91074_.m_20310_(2);
    }

    private int panelW() {
        // The width is the screen width minus a 12-pixel margin, e.g. 400 gives 388; a
        // non-positive result falls back to the maximum.
        int available = f_96543_ - 12;
        if (available <= 0) {
            return MAX_PANEL_W;
        }
        return Math.min(MAX_PANEL_W, Math.max(280, available));
    }

    private int panelH() {
        int available = f_96544_ - 12;
        if (available <= 0) {
            return MAX_PANEL_H;
        }
        return Math.min(MAX_PANEL_H, Math.max(220, available));
    }

    private int panelLeft() {
        return (f_96543_ - panelW()) / 2;
    }

    private int panelTop() {
        // Never closer than 6 pixels to the top, even when the panel is taller than the screen.
        return Math.max(6, (f_96544_ - panelH()) / 2);
    }

    private int voteColumns() {
        // 3 columns at 640 pixels and above, 2 at 360 and above, otherwise 1.
        return panelW() >= 640 ? 3 : (panelW() >= 360 ? 2 : 1);
    }

    private int voteButtonCount() {
        // The extra button is Random.
        return ClientState.dmMapIds().size() + 1;
    }

    private int voteRows() {
        // Ceiling division; for example 4 maps plus Random in 2 columns gives (5 + 1) / 2 = 3
        // rows.
        return Math.max(1, (voteButtonCount() + voteColumns() - 1) / voteColumns());
    }

    private int voteLeft() {
        return panelLeft() + 14;
    }

    private int voteWidth() {
        return panelW() - 28;
    }

    private int voteTop() {
        return panelTop() + 94;
    }

    private int overviewTeamsTop() {
        // The team area begins one 24-pixel gap below the last vote row, leaving room for its
        // heading drawn 14 above.
        return voteTop() + (voteRows() * 24) + 24;
    }

    private int adminVoteTop() {
        return panelTop() + 78;
    }

    private int adminPlayerListTop() {
        // 34 pixels below the vote grid leaves space for the "Players" heading drawn 14 above the
        // list.
        return adminVoteTop() + (voteRows() * 24) + 34;
    }

    private int adminPlayerButtonsTop() {
        // Anchored to the panel bottom: the team buttons sit at -48 and the lock/kick row at -24.
        return panelTop() + panelH() - 48;
    }

    private int adminPlayerListBottom() {
        return adminPlayerButtonsTop() - 12;
    }

    private int adminVisibleRows() {
        // At least 4 rows are counted even when the space between list top and bottom is smaller.
        return Math.max(4, (adminPlayerListBottom() - adminPlayerListTop()) / PLAYER_ROW_HEIGHT);
    }

    private void switchPage(boolean adminPage) {
        this.adminPage = adminPage;
        m_169413_();
        m_232761_();
    }

    private void moveSelected(String pref) {
        if (!selectedPlayer.isBlank()) {
            // Name and preference are packed into one value separated by a pipe.
            send("admin_set_team", selectedPlayer + "|" + pref);
        }
    }

    private String readable(String pref) {
        // Any preference other than team1 or team2 reads as Random.
        return switch (pref) {
            case "team1" -> "Team 1";
            case "team2" -> "Team 2";
            default -> "Random";
        };
    }

    private String lockLabel() {
        int index = ClientState.dmPlayerNames().indexOf(selectedPlayer);
        // Locks are a list parallel to the names; a missing or non-true entry counts as unlocked.
        boolean locked = index >= 0 && index < ClientState.dmPlayerLocks().size() && Boolean.TRUE.equals(ClientState.dmPlayerLocks().get(index));
        return locked ? "Unlock" : "Lock";
    }

    private void requestRefresh() {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.RequestDMQueueStatePacket());
    }

    private void send(String action, String value) {
        ModNetwork.CHANNEL.sendToServer(new ModNetwork.DMQueueActionPacket(action, value));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Only the admin list area scrolls; the wheel moves one row per event, down for negative
        // delta, and the event is consumed.
        if (adminPage && isAdmin() && mouseX >= voteLeft() && mouseX <= voteLeft() + voteWidth()
                && mouseY >= adminPlayerListTop() && mouseY <= adminPlayerListBottom()) {
            playerScroll = Math.max(0, Math.min(maxPlayerScroll(), playerScroll + (delta < 0 ? 1 : -1)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Pages are exclusive, so only one handler can take the click before the widgets see it. As
        // when drawing, adminPage counts only while admin rights last.
        if (adminPage && isAdmin() && handlePlayerClick(mouseX, mouseY)) {
            return true;
        }
        if (!(adminPage && isAdmin()) && handleOverviewClick(mouseX, mouseY)) {
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Team columns are clickable only while queued, unlocked and outside a match or celebration.
     * Their rectangles use the same formulas as renderOverview, so hits match what is drawn. A
     * click in the gaps between columns falls through to the widgets.
     */
    private boolean handleOverviewClick(double mouseX, double mouseY) {
        if (!ClientState.dmQueued() || ClientState.dmTeamLocked() || ClientState.dmMatchActive() || ClientState.dmCelebrating()) {
            return false;
        }

        int top = overviewTeamsTop();
        int width = Math.max(80, (voteWidth() - (GAP * 2)) / 3);
        int height = Math.max(72, panelTop() + panelH() - overviewTeamsTop() - 10);
        String[] prefs = new String[]{"team1", "random", "team2"};
        int x = voteLeft();
        for (String pref : prefs) {
            if (mouseX >= x && mouseX <= x + width && mouseY >= top && mouseY <= top + height) {
                // Sends the preference but changes nothing locally; the columns update once new
                // state arrives.
                send("team", pref);
                return true;
            }
            x += width + GAP;
        }
        return false;
    }

    /**
     * A click inside a column either selects the row under it or, on empty space, clears the
     * selection; both cases consume the click. Rows start 20 pixels below the list top, past the
     * 18-pixel header.
     */
    private boolean handlePlayerClick(double mouseX, double mouseY) {
        int listLeft = voteLeft();
        int listTop = adminPlayerListTop();
        int listWidth = voteWidth();
        int colWidth = Math.max(80, (listWidth - (GAP * 2)) / 3);

        int x = listLeft;
        for (AdminColumn column : adminColumns()) {
            if (mouseX >= x && mouseX <= x + colWidth && mouseY >= listTop && mouseY <= adminPlayerListBottom()) {
                for (int i = 0; i < adminVisibleRows(); i++) {
                    int index = i + playerScroll;
                    int y = listTop + 20 + (i * PLAYER_ROW_HEIGHT);
                    // Rows past this column's last player are empty, so the loop stops.
                    if (index >= column.players.size()) {
                        break;
                    }
                    if (mouseX >= x && mouseX <= x + colWidth && mouseY >= y && mouseY <= y + PLAYER_ROW_HEIGHT) {
                        selectedPlayer = column.players.get(index).name;
                        // Rebuilding enables the player buttons and updates the lock label.
                        m_169413_();
                        m_232761_();
                        return true;
                    }
                }

                if (!selectedPlayer.isBlank()) {
                    selectedPlayer = "";
                    m_169413_();
                    m_232761_();
                }
                return true;
            }
            x += colWidth + GAP;
        }
        return false;
    }

    /**
     * The tallest column decides the limit; for example 10 players with 6 visible rows allows a
     * scroll of 4.
     */
    private int maxPlayerScroll() {
        int max = 0;
        for (AdminColumn column : adminColumns()) {
            max = Math.max(max, column.players.size());
        }
        return Math.max(0, max - adminVisibleRows());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background, panel fill, header band and title first, then the
        // page content, and super last so its drawing lands on top.
        m_280273_(guiGraphics);

        int left = panelLeft();
        int top = panelTop();
        // Colours are ARGB; 0xDD gives a mostly opaque panel.
        guiGraphics.m_280509_(left, top, left + panelW(), top + panelH(), 0xDD101010);
        guiGraphics.m_280509_(left + 1, top + 1, left + panelW() - 1, top + 24, 0xFF243447);
        guiGraphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top + 8, 0xFFFFFF);

        if (adminPage && isAdmin()) {
            renderAdmin(guiGraphics, left, top);
        } else {
            renderOverview(guiGraphics, left, top);
        }

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void renderOverview(GuiGraphics gg, int left, int top) {
        gg.m_280614_(f_96547_, Component.m_237113_("Queue and Vote"), left + 14, top + 62, 0xAFC7DB, false);
        gg.m_280614_(f_96547_, Component.m_237113_("You: " + readable(ClientState.dmTeamPreference()) + (ClientState.dmTeamLocked() ? " [LOCKED]" : "")), left + 14, top + 74, 0xD8D8D8, false);
        gg.m_280614_(f_96547_, Component.m_237113_("Round: " + dmStatus()), left + 14, top + 86, 0xD8D8D8, false);
        // Starts at the horizontal midpoint of the vote area, sharing rows with the left column of
        // status text.
        gg.m_280614_(f_96547_, Component.m_237113_(voteStatusLine()), left + 14 + (voteWidth() / 2), top + 74, 0xFFD080, false);

        // The kit line is shown only during a match, either as an immediate apply notice or as the
        // queued kit id.
        if (ClientState.dmMatchActive()) {
            String kitLine = ClientState.dmCanApplyKitNow()
                    ? "Kit changes apply now until you move or act."
                    : "Kit queued next death: " + (ClientState.dmPendingKitId().isBlank() ? "none" : ClientState.dmPendingKitId());
            gg.m_280614_(f_96547_, Component.m_237113_(trim(kitLine, voteWidth() - 12)), left + 14 + (voteWidth() / 2), top + 86, 0xD8D8D8, false);
        }

        gg.m_280614_(f_96547_, Component.m_237113_("Map Vote"), voteLeft(), voteTop() - 14, 0xAFC7DB, false);
        gg.m_280614_(f_96547_, Component.m_237113_("Queue Teams"), voteLeft(), overviewTeamsTop() - 14, 0xAFC7DB, false);

        int teamAreaW = voteWidth();
        int teamW = Math.max(80, (teamAreaW - (GAP * 2)) / 3);
        // Fills to 10 pixels above the panel bottom, but never less than 72.
        int teamHeight = Math.max(72, panelTop() + panelH() - overviewTeamsTop() - 10);
        drawTeamColumn(gg, voteLeft(), overviewTeamsTop(), teamW, teamHeight, "TEAM 1", ClientState.dmTeam1Players(), 0xFFB04A4A, "team1".equals(ClientState.dmTeamPreference()));
        drawTeamColumn(gg, voteLeft() + teamW + GAP, overviewTeamsTop(), teamW, teamHeight, "RANDOM", ClientState.dmRandomPlayers(), 0xFFB0A04A, "random".equals(ClientState.dmTeamPreference()));
        drawTeamColumn(gg, voteLeft() + (teamW + GAP) * 2, overviewTeamsTop(), teamW, teamHeight, "TEAM 2", ClientState.dmTeam2Players(), 0xFF4A78B0, "team2".equals(ClientState.dmTeamPreference()));
    }

    private void renderAdmin(GuiGraphics gg, int left, int top) {
        gg.m_280614_(f_96547_, Component.m_237113_("Vote controls"), voteLeft(), adminVoteTop() - 26, 0xAFC7DB, false);
        gg.m_280614_(f_96547_, Component.m_237113_(voteStatusLine()), voteLeft(), adminVoteTop() - 14, 0xFFD080, false);
        // Shows the raw id, not the display name.
        gg.m_280614_(f_96547_, Component.m_237113_("Selected map: " + (selectedMapId == null || selectedMapId.isBlank() ? "none" : selectedMapId)), voteLeft() + 190, adminVoteTop() - 14, 0xD8D8D8, false);
        gg.m_280614_(f_96547_, Component.m_237113_("Players"), voteLeft(), adminPlayerListTop() - 14, 0xAFC7DB, false);

        int colWidth = Math.max(80, (voteWidth() - (GAP * 2)) / 3);
        int x = voteLeft();
        int topY = adminPlayerListTop();
        int bottomY = adminPlayerListBottom();

        for (AdminColumn column : adminColumns()) {
            gg.m_280509_(x, topY, x + colWidth, bottomY, 0x33202020);
            gg.m_280509_(x, topY, x + colWidth, topY + 18, column.color);
            gg.m_280653_(f_96547_, Component.m_237113_(column.title + " (" + column.players.size() + ")"), x + colWidth / 2, topY + 5, 0xFFFFFF);

            // Same row arithmetic as handlePlayerClick, offset by playerScroll.
            for (int i = 0; i < adminVisibleRows(); i++) {
                int index = i + playerScroll;
                if (index >= column.players.size()) {
                    break;
                }

                AdminPlayerEntry player = column.players.get(index);
                int y = topY + 20 + (i * PLAYER_ROW_HEIGHT);
                if (player.name.equals(selectedPlayer)) {
                    gg.m_280509_(x + 2, y - 1, x + colWidth - 2, y + PLAYER_ROW_HEIGHT - 1, 0x55306090);
                }
                gg.m_280614_(f_96547_, Component.m_237113_(trim(player.name + (player.locked ? " [L]" : ""), colWidth - 12)), x + 6, y, 0xE0E0E0, false);
            }

            x += colWidth + GAP;
        }

        gg.m_280614_(f_96547_, Component.m_237113_("Selected player: " + (selectedPlayer.isBlank() ? "none" : selectedPlayer)), voteLeft(), adminPlayerButtonsTop() - 14, 0xFFD080, false);
    }

    private String voteStatusLine() {
        if (!ClientState.dmVoteActive()) {
            return "Vote idle";
        }
        // Remaining seconds as reported, with a marker while frozen.
        return "Vote: " + ClientState.dmVoteSecondsRemaining() + "s" + (ClientState.dmVoteFrozen() ? " [FROZEN]" : "");
    }

    private String dmStatus() {
        // Checked in priority order: celebration, then live match, then voting, else waiting.
        if (ClientState.dmCelebrating()) {
            return "celebration";
        }
        if (ClientState.dmMatchActive()) {
            return "live";
        }
        if (ClientState.dmVoteActive()) {
            return "voting";
        }
        return "waiting";
    }

    private void drawTeamColumn(GuiGraphics gg, int x, int y, int w, int h, String title, List<String> players, int color, boolean selected) {
        gg.m_280509_(x, y, x + w, y + h, 0x66202020);
        gg.m_280509_(x, y, x + w, y + 18, color);
        // The chosen preference gets a 1-pixel white outline made of four thin rectangles.
        if (selected) {
            gg.m_280509_(x, y, x + w, y + 1, 0xFFFFFFFF);
            gg.m_280509_(x, y, x + 1, y + h, 0xFFFFFFFF);
            gg.m_280509_(x + w - 1, y, x + w, y + h, 0xFFFFFFFF);
            gg.m_280509_(x, y + h - 1, x + w, y + h, 0xFFFFFFFF);
        }
        gg.m_280653_(f_96547_, Component.m_237113_(title), x + (w / 2), y + 5, 0xFFFFFF);

        int lineY = y + 24;
        // 12-pixel lines below a 24-pixel header; for example h = 100 fits (100 - 30) / 12 = 5
        // names, and further players are not drawn.
        int maxLines = Math.max(2, (h - 30) / 12);
        if (players.isEmpty()) {
            gg.m_280614_(f_96547_, Component.m_237113_("(empty)"), x + 8, lineY, 0xAFAFAF, false);
        } else {
            for (int i = 0; i < players.size() && i < maxLines; i++) {
                gg.m_280614_(f_96547_, Component.m_237113_(trim(players.get(i), w - 12)), x + 8, lineY + (i * 12), 0xE0E0E0, false);
            }
        }
    }

    private String trim(String text, int width) {
        // Null becomes empty text, and the width never drops below 24 pixels before the font's
        // m_92834_ trims it.
        return f_96547_.m_92834_(text == null ? "" : text, Math.max(24, width));
    }

    /**
     * Regroups the parallel name, preference and lock lists into three columns, built anew on each
     * call. A missing or unknown preference lands in RANDOM. The column order matches the
     * left-to-right layout used by rendering, clicking and scrolling.
     */
    private List<AdminColumn> adminColumns() {
        List<AdminPlayerEntry> team1 = new ArrayList<>();
        List<AdminPlayerEntry> random = new ArrayList<>();
        List<AdminPlayerEntry> team2 = new ArrayList<>();

        for (int i = 0; i < ClientState.dmPlayerNames().size(); i++) {
            String name = ClientState.dmPlayerNames().get(i);
            String pref = i < ClientState.dmPlayerPrefs().size() ? ClientState.dmPlayerPrefs().get(i) : "random";
            boolean locked = i < ClientState.dmPlayerLocks().size() && Boolean.TRUE.equals(ClientState.dmPlayerLocks().get(i));
            AdminPlayerEntry entry = new AdminPlayerEntry(name, locked);

            switch (pref) {
                case "team1" -> team1.add(entry);
                case "team2" -> team2.add(entry);
                default -> random.add(entry);
            }
        }

        return List.of(
                new AdminColumn("TEAM 1", 0xFFB04A4A, team1),
                new AdminColumn("RANDOM", 0xFFB0A04A, random),
                new AdminColumn("TEAM 2", 0xFF4A78B0, team2)
        );
    }

    private record AdminPlayerEntry(String name, boolean locked) {
    }

    private record AdminColumn(String title, int color, List<AdminPlayerEntry> players) {
    }
}
