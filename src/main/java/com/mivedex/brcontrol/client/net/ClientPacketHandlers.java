/*
 * Client-side entry points that pass each incoming server update or screen request straight to
 * ClientState, so network code has one fixed set of static calls and the client data lives in
 * ClientState. Every method forwards its arguments unchanged and in the order they arrive, without
 * checking, copying or transforming them. openZonePresetEditor is the only method that makes two
 * calls: it stores the editor data before asking for the screen.
 */
package com.mivedex.brcontrol.client.net;

import com.mivedex.brcontrol.client.ClientState;
import com.mivedex.brcontrol.net.KitSummary;
import com.mivedex.brcontrol.zone.ZoneStageType;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.util.List;

/**
 * Holds only static methods; the private constructor stops anyone from creating an instance.
 */
public final class ClientPacketHandlers {
    private ClientPacketHandlers() {
    }

    public static void openMainMenu() {
        ClientState.openMainMenu();
    }

    /**
     * The kit list is passed on as received, so a null or empty list is not filtered here.
     */
    public static void openKitScreen(List<KitSummary> kits) {
        ClientState.openKitScreen(kits);
    }

    /**
     * The preset ids and the chosen preset are stored first and the editor is opened second, so
     * the open call runs after this packet's data is already in ClientState.
     */
    public static void openZonePresetEditor(List<String> presetIds, ZonePresetManager.PresetData preset) {
        ClientState.setZonePresetEditor(presetIds, preset);
        ClientState.openZonePresetEditor();
    }

    public static void setZone(boolean active, double centerX, double centerZ, double radius, double renderHeight, int secondsRemaining, int phaseIndex, int phaseCount, ZoneStageType stageType) {
        ClientState.setZone(active, centerX, centerZ, radius, renderHeight, secondsRemaining, phaseIndex, phaseCount, stageType);
    }

    public static void setBRConfig(int chestsMin, int chestsMax, int groundMin, int groundMax, int heliMin, int heliMax, int planeMin, int planeMax, int mixedMin, int mixedMax, String presetMode, String mainPool, String zonePreset, boolean useZone, boolean respawnEnabled, int zoneWallHeight) {
        ClientState.setBRConfig(chestsMin, chestsMax, groundMin, groundMax, heliMin, heliMax, planeMin, planeMax, mixedMin, mixedMax, presetMode, mainPool, zonePreset, useZone, respawnEnabled, zoneWallHeight);
    }

    /**
     * Team and player details arrive as separate lists (ids, labels and sizes; names, teams and
     * locks). They are forwarded unchanged, so pairing entries by position is left to ClientState
     * and the sender.
     */
    public static void setBRLobbyState(boolean queued, String selectedTeamId, boolean teamLocked, boolean forceSolo, boolean active, boolean celebration, boolean preparing, boolean combatEnabled, int combatSecondsRemaining, List<String> teamIds, List<String> teamLabels, List<Integer> teamSizes, List<String> playerNames, List<String> playerTeams, List<Boolean> playerLocked, List<String> infoLines) {
        ClientState.setBRLobbyState(queued, selectedTeamId, teamLocked, forceSolo, active, celebration, preparing, combatEnabled, combatSecondsRemaining, teamIds, teamLabels, teamSizes, playerNames, playerTeams, playerLocked, infoLines);
    }

    public static void setDMConfig(int timeLimitSeconds, int killLimit, int celebrationSeconds, int voteDurationSeconds, boolean blockDamageDisabled) {
        ClientState.setDMConfig(timeLimitSeconds, killLimit, celebrationSeconds, voteDurationSeconds, blockDamageDisabled);
    }

    /**
     * Like the other setters, the deathmatch queue, vote and roster fields are forwarded in
     * declaration order. Adding a field means changing this signature, the call below and
     * ClientState's method together.
     */
    public static void setDMQueueState(
            boolean queued,
            String teamPreference,
            boolean teamLocked,
            boolean matchActive,
            boolean celebrating,
            boolean warmupActive,
            String warmupStatus,
            boolean canApplyKitNow,
            String pendingKitId,
            String currentVoteId,
            boolean voteActive,
            boolean voteFrozen,
            int voteSecondsRemaining,
            List<String> team1Players,
            List<String> team2Players,
            List<String> randomPlayers,
            List<String> mapIds,
            List<String> mapNames,
            List<Integer> mapVotes,
            int randomVotes,
            List<String> playerNames,
            List<String> playerPrefs,
            List<Boolean> playerLocks
    ) {
        ClientState.setDMQueueState(
                queued,
                teamPreference,
                teamLocked,
                matchActive,
                celebrating,
                warmupActive,
                warmupStatus,
                canApplyKitNow,
                pendingKitId,
                currentVoteId,
                voteActive,
                voteFrozen,
                voteSecondsRemaining,
                team1Players,
                team2Players,
                randomPlayers,
                mapIds,
                mapNames,
                mapVotes,
                randomVotes,
                playerNames,
                playerPrefs,
                playerLocks
        );
    }
}
