/*
 * Keeps the client's copy of zone, battle royale, deathmatch and zone-editor data in static
 * fields, and opens the mod's screens. Each set method overwrites one whole group in a single
 * call. It swaps null strings for fixed defaults and copies incoming lists into fresh ArrayLists,
 * using empty lists for null. The BR lobby, DM config and DM queue groups each bump an int version
 * counter on every set, so a reader can compare a saved version with the current one to spot new
 * data. The zone preset editor reads these fields when opened, so setZonePresetEditor must run
 * before openZonePresetEditor for the editor to see fresh data.
 */
package com.mivedex.brcontrol.client;

import com.mivedex.brcontrol.client.screen.KitSelectionScreen;
import com.mivedex.brcontrol.client.screen.MainControlScreen;
import com.mivedex.brcontrol.client.screen.ZonePresetEditorScreen;
import com.mivedex.brcontrol.net.KitSummary;
import com.mivedex.brcontrol.zone.ZoneStageType;
import com.mivedex.brcontrol.zonepreset.ZonePresetManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Final with a private constructor, so it is used only through its static members.
 */
public final class ClientState {
    private ClientState() {
    }

    /**
     * Only setZone writes the zone fields, all nine at once. Unlike the lobby and queue groups
     * there is no version counter, so readers just poll the current values.
     */
    private static boolean zoneActive;
    private static double zoneCenterX;
    private static double zoneCenterZ;
    private static double zoneRadius;
    private static double zoneRenderHeight;
    private static int zoneSecondsRemaining;
    private static int zonePhaseIndex;
    private static int zonePhaseCount;
    /**
     * Starts as HOLD, and setZone maps a null stage back to HOLD, so zoneStageType() never returns
     * null.
     */
    private static ZoneStageType zoneStageType = ZoneStageType.HOLD;

    /**
     * Stays false until the first setBRConfig call and nothing here resets it. It tells whether
     * the ranges below hold received values or are still their zero defaults.
     */
    private static boolean brConfigLoaded;
    private static int brChestsMin;
    private static int brChestsMax;
    private static int brGroundMin;
    private static int brGroundMax;
    private static int brHeliMin;
    private static int brHeliMax;
    private static int brPlaneMin;
    private static int brPlaneMax;
    private static int brMixedMin;
    private static int brMixedMax;
    /**
     * These three defaults are the same strings setBRConfig substitutes for null. The value is
     * therefore identical before any config arrives and after a config with that field null.
     */
    private static String brPresetMode = "default";
    private static String brMainPool = "battle_royale:battle_royale_pool";
    private static String brZonePreset = "auto_4phase";
    private static boolean brUseZone;
    private static boolean brRespawnEnabled;
    /**
     * Starts at 100. Once a config arrives it is the received height clamped to at least 1.
     */
    private static int brZoneWallHeight = 100;

    private static boolean brQueued;
    private static String brSelectedTeamId = "";
    private static boolean brTeamLocked;
    private static boolean brForceSolo;
    private static boolean brMatchActive;
    private static boolean brCelebrating;
    private static boolean brPreparing;
    private static boolean brCombatEnabled;
    private static int brCombatSecondsRemaining;
    /**
     * setBRLobbyState replaces these lobby lists and never modifies them. Each getter returns the
     * stored list itself, so a caller that mutates it changes what other readers see until the
     * next set replaces it.
     */
    private static List<String> brTeamIds = new ArrayList<>();
    private static List<String> brTeamLabels = new ArrayList<>();
    private static List<Integer> brTeamSizes = new ArrayList<>();
    private static List<String> brPlayerNames = new ArrayList<>();
    private static List<String> brPlayerTeams = new ArrayList<>();
    private static List<Boolean> brPlayerLocked = new ArrayList<>();
    private static List<String> brInfoLines = new ArrayList<>();
    /**
     * Incremented on every setBRLobbyState call, even when the data is unchanged.
     */
    private static int brLobbyStateVersion;

    /**
     * dmConfigLoaded flips to true on the first setDMConfig and dmConfigVersion counts the calls.
     * Callers can gate on a first load and also notice later updates.
     */
    private static boolean dmConfigLoaded;
    private static int dmTimeLimitSeconds;
    private static int dmKillLimit;
    private static int dmCelebrationSeconds;
    private static int dmVoteDurationSeconds;
    private static boolean dmBlockDamageDisabled;
    private static int dmConfigVersion;

    private static boolean dmQueued;
    /**
     * Defaults to "random", the same string setDMQueueState uses when the preference is null.
     */
    private static String dmTeamPreference = "random";
    private static boolean dmTeamLocked;
    private static boolean dmMatchActive;
    private static boolean dmCelebrating;
    private static boolean dmWarmupActive;
    private static String dmWarmupStatus = "";
    private static boolean dmCanApplyKitNow;
    private static String dmPendingKitId = "";
    private static String dmCurrentVoteId = "";
    private static boolean dmVoteActive;
    private static boolean dmVoteFrozen;
    private static int dmVoteSecondsRemaining;

    /**
     * DM team rosters, map choices and per-player preference lists. Each is empty until
     * setDMQueueState stores a fresh copy.
     */
    private static List<String> dmTeam1Players = new ArrayList<>();
    private static List<String> dmTeam2Players = new ArrayList<>();
    private static List<String> dmRandomPlayers = new ArrayList<>();
    private static List<String> dmMapIds = new ArrayList<>();
    private static List<String> dmMapNames = new ArrayList<>();
    private static List<Integer> dmMapVotes = new ArrayList<>();
    private static int dmRandomVotes;
    private static List<String> dmPlayerNames = new ArrayList<>();
    private static List<String> dmPlayerPrefs = new ArrayList<>();
    private static List<Boolean> dmPlayerLocks = new ArrayList<>();
    private static int dmQueueStateVersion;

    private static List<String> editorPresetIds = new ArrayList<>();
    /**
     * Null until setZonePresetEditor stores a preset, and it may be set back to null. It is stored
     * by reference, not copied.
     */
    private static ZonePresetManager.PresetData editorPreset;

    /**
     * Builds a new MainControlScreen on every call rather than reusing one, and passes it to
     * m_91152_ on the client instance.
     */
    public static void openMainMenu() {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new MainControlScreen());
    }

    /**
     * The kit list goes to the screen as given, without the copying the set methods do.
     */
    public static void openKitScreen(List<KitSummary> kits) {
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.m_91152_(new KitSelectionScreen(kits));
    }

    /**
     * Uses the editor data last stored by setZonePresetEditor.
     */
    public static void openZonePresetEditor() {
        Minecraft minecraft = Minecraft.m_91087_();
        // If the current f_91080_ is already a ZonePresetEditorScreen, the data is pushed into it
        // through applyServerData and no new screen is built. An open editor is thus refreshed in
        // place.
        if (minecraft.f_91080_ instanceof ZonePresetEditorScreen editor) {
            editor.applyServerData(editorPresetIds, editorPreset);
            return;
        }
        // Otherwise a new editor is opened with the previous f_91080_ value as its first argument,
        // along with the stored id list and preset. The list handed over is the stored one, not a
        // copy.
        minecraft.m_91152_(new ZonePresetEditorScreen(minecraft.f_91080_, editorPresetIds, editorPreset));
    }

    /**
     * Overwrites every zone field in one call with no clamping. A negative radius or seconds value
     * is stored as passed.
     */
    public static void setZone(boolean active, double centerX, double centerZ, double radius, double renderHeight,
                               int secondsRemaining, int phaseIndex, int phaseCount, ZoneStageType stageType) {
        zoneActive = active;
        zoneCenterX = centerX;
        zoneCenterZ = centerZ;
        zoneRadius = radius;
        zoneRenderHeight = renderHeight;
        zoneSecondsRemaining = secondsRemaining;
        zonePhaseIndex = phaseIndex;
        zonePhaseCount = phaseCount;
        zoneStageType = stageType == null ? ZoneStageType.HOLD : stageType;
    }

    /**
     * Takes the ten min/max counts as sent, with no check that a min is below its max.
     */
    public static void setBRConfig(int chestsMin, int chestsMax,
                                   int groundMin, int groundMax,
                                   int heliMin, int heliMax,
                                   int planeMin, int planeMax,
                                   int mixedMin, int mixedMax,
                                   String presetMode,
                                   String mainPool,
                                   String zonePreset,
                                   boolean useZone,
                                   boolean respawnEnabled,
                                   int zoneWallHeight) {
        // Set first, so brConfigLoaded is true as soon as any config has been applied.
        brConfigLoaded = true;
        brChestsMin = chestsMin;
        brChestsMax = chestsMax;
        brGroundMin = groundMin;
        brGroundMax = groundMax;
        brHeliMin = heliMin;
        brHeliMax = heliMax;
        brPlaneMin = planeMin;
        brPlaneMax = planeMax;
        brMixedMin = mixedMin;
        brMixedMax = mixedMax;
        brPresetMode = presetMode == null ? "default" : presetMode;
        brMainPool = mainPool == null ? "battle_royale:battle_royale_pool" : mainPool;
        brZonePreset = zonePreset == null ? "auto_4phase" : zonePreset;
        brUseZone = useZone;
        brRespawnEnabled = respawnEnabled;
        // Clamps the wall height to at least 1: 0 or -20 become 1, while 100 stays 100.
        brZoneWallHeight = Math.max(1, zoneWallHeight);
    }

    /**
     * Replaces the whole BR lobby snapshot at once.
     */
    public static void setBRLobbyState(boolean queued, String selectedTeamId, boolean teamLocked, boolean forceSolo,
                                       boolean active, boolean celebration, boolean preparing,
                                       boolean combatEnabled, int combatSecondsRemaining,
                                       List<String> teamIds, List<String> teamLabels, List<Integer> teamSizes,
                                       List<String> playerNames, List<String> playerTeams, List<Boolean> playerLocked,
                                       List<String> infoLines) {
        brQueued = queued;
        brSelectedTeamId = selectedTeamId == null ? "" : selectedTeamId;
        brTeamLocked = teamLocked;
        brForceSolo = forceSolo;
        brMatchActive = active;
        brCelebrating = celebration;
        brPreparing = preparing;
        brCombatEnabled = combatEnabled;
        brCombatSecondsRemaining = combatSecondsRemaining;

        // Each list is copied into a new ArrayList, or becomes an empty one when null, so later
        // changes to the caller's lists do not reach this state. Lengths are kept exactly as
        // passed.
        brTeamIds = teamIds == null ? new ArrayList<>() : new ArrayList<>(teamIds);
        brTeamLabels = teamLabels == null ? new ArrayList<>() : new ArrayList<>(teamLabels);
        brTeamSizes = teamSizes == null ? new ArrayList<>() : new ArrayList<>(teamSizes);
        brPlayerNames = playerNames == null ? new ArrayList<>() : new ArrayList<>(playerNames);
        brPlayerTeams = playerTeams == null ? new ArrayList<>() : new ArrayList<>(playerTeams);
        brPlayerLocked = playerLocked == null ? new ArrayList<>() : new ArrayList<>(playerLocked);
        brInfoLines = infoLines == null ? new ArrayList<>() : new ArrayList<>(infoLines);
        // Bumped last, after every field is written. Being an int, it wraps to a negative value
        // after 2147483647 calls, which still differs from the last seen value for equality
        // checks.
        brLobbyStateVersion++;
    }

    /**
     * Stores the five values unchecked; unlike setBRConfig it applies no clamp.
     */
    public static void setDMConfig(int timeLimitSeconds, int killLimit, int celebrationSeconds, int voteDurationSeconds,
                                   boolean blockDamageDisabled) {
        dmConfigLoaded = true;
        dmTimeLimitSeconds = timeLimitSeconds;
        dmKillLimit = killLimit;
        dmCelebrationSeconds = celebrationSeconds;
        dmVoteDurationSeconds = voteDurationSeconds;
        dmBlockDamageDisabled = blockDamageDisabled;
        // Counts DM config updates for readers that compare against a saved value.
        dmConfigVersion++;
    }

    /**
     * Replaces the whole DM queue snapshot. When null, the team preference falls back to "random"
     * and the other strings to "".
     */
    public static void setDMQueueState(boolean queued, String teamPreference, boolean teamLocked,
                                       boolean matchActive, boolean celebrating, boolean warmupActive,
                                       String warmupStatus, boolean canApplyKitNow, String pendingKitId,
                                       String currentVoteId, boolean voteActive, boolean voteFrozen,
                                       int voteSecondsRemaining,
                                       List<String> team1Players, List<String> team2Players, List<String> randomPlayers,
                                       List<String> mapIds, List<String> mapNames, List<Integer> mapVotes,
                                       int randomVotes, List<String> playerNames, List<String> playerPrefs,
                                       List<Boolean> playerLocks) {
        dmQueued = queued;
        dmTeamPreference = teamPreference == null ? "random" : teamPreference;
        dmTeamLocked = teamLocked;
        dmMatchActive = matchActive;
        dmCelebrating = celebrating;
        dmWarmupActive = warmupActive;
        dmWarmupStatus = warmupStatus == null ? "" : warmupStatus;
        dmCanApplyKitNow = canApplyKitNow;
        dmPendingKitId = pendingKitId == null ? "" : pendingKitId;
        dmCurrentVoteId = currentVoteId == null ? "" : currentVoteId;
        dmVoteActive = voteActive;
        dmVoteFrozen = voteFrozen;
        dmVoteSecondsRemaining = voteSecondsRemaining;

        // Lists are copied as in setBRLobbyState: a new ArrayList of the input, or an empty list
        // for null.
        dmTeam1Players = team1Players == null ? new ArrayList<>() : new ArrayList<>(team1Players);
        dmTeam2Players = team2Players == null ? new ArrayList<>() : new ArrayList<>(team2Players);
        dmRandomPlayers = randomPlayers == null ? new ArrayList<>() : new ArrayList<>(randomPlayers);
        dmMapIds = mapIds == null ? new ArrayList<>() : new ArrayList<>(mapIds);
        dmMapNames = mapNames == null ? new ArrayList<>() : new ArrayList<>(mapNames);
        dmMapVotes = mapVotes == null ? new ArrayList<>() : new ArrayList<>(mapVotes);
        // dmRandomVotes is a plain int kept beside the per-map vote list, not an entry in it.
        dmRandomVotes = randomVotes;
        dmPlayerNames = playerNames == null ? new ArrayList<>() : new ArrayList<>(playerNames);
        dmPlayerPrefs = playerPrefs == null ? new ArrayList<>() : new ArrayList<>(playerPrefs);
        dmPlayerLocks = playerLocks == null ? new ArrayList<>() : new ArrayList<>(playerLocks);
        // Incremented after all fields are written.
        dmQueueStateVersion++;
    }

    /**
     * Only stores the data. It neither opens nor refreshes the editor; openZonePresetEditor does
     * that using these fields.
     */
    public static void setZonePresetEditor(List<String> presetIds, ZonePresetManager.PresetData preset) {
        editorPresetIds = presetIds == null ? new ArrayList<>() : new ArrayList<>(presetIds);
        // The preset reference is kept as given, including null.
        editorPreset = preset;
    }

    /**
     * The getters below return the last stored values, or the field defaults if the matching set
     * method has not run yet.
     */
    public static boolean zoneActive() {
        return zoneActive;
    }

    public static double zoneCenterX() {
        return zoneCenterX;
    }

    public static double zoneCenterZ() {
        return zoneCenterZ;
    }

    public static double zoneRadius() {
        return zoneRadius;
    }

    public static double zoneRenderHeight() {
        return zoneRenderHeight;
    }

    public static int zoneSecondsRemaining() {
        return zoneSecondsRemaining;
    }

    public static int zonePhaseIndex() {
        return zonePhaseIndex;
    }

    public static int zonePhaseCount() {
        return zonePhaseCount;
    }

    public static ZoneStageType zoneStageType() {
        return zoneStageType;
    }

    public static boolean brConfigLoaded() {
        return brConfigLoaded;
    }

    public static int brChestsMin() {
        return brChestsMin;
    }

    public static int brChestsMax() {
        return brChestsMax;
    }

    public static int brGroundMin() {
        return brGroundMin;
    }

    public static int brGroundMax() {
        return brGroundMax;
    }

    public static int brHeliMin() {
        return brHeliMin;
    }

    public static int brHeliMax() {
        return brHeliMax;
    }

    public static int brPlaneMin() {
        return brPlaneMin;
    }

    public static int brPlaneMax() {
        return brPlaneMax;
    }

    public static int brMixedMin() {
        return brMixedMin;
    }

    public static int brMixedMax() {
        return brMixedMax;
    }

    public static String brPresetMode() {
        return brPresetMode;
    }

    public static String brMainPool() {
        return brMainPool;
    }

    public static String brZonePreset() {
        return brZonePreset;
    }

    public static boolean brUseZone() {
        return brUseZone;
    }

    public static boolean brRespawnEnabled() {
        return brRespawnEnabled;
    }

    public static int brZoneWallHeight() {
        return brZoneWallHeight;
    }

    public static boolean brQueued() {
        return brQueued;
    }

    public static String brSelectedTeamId() {
        return brSelectedTeamId;
    }

    public static boolean brTeamLocked() {
        return brTeamLocked;
    }

    public static boolean brForceSolo() {
        return brForceSolo;
    }

    public static boolean brMatchActive() {
        return brMatchActive;
    }

    public static boolean brCelebrating() {
        return brCelebrating;
    }

    public static boolean brPreparing() {
        return brPreparing;
    }

    public static boolean brCombatEnabled() {
        return brCombatEnabled;
    }

    public static int brCombatSecondsRemaining() {
        return brCombatSecondsRemaining;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public static List<String> brTeamIds() {
        return brTeamIds;
    }

    public static List<String> brTeamLabels() {
        return brTeamLabels;
    }

    public static List<Integer> brTeamSizes() {
        return brTeamSizes;
    }

    public static List<String> brPlayerNames() {
        return brPlayerNames;
    }

    public static List<String> brPlayerTeams() {
        return brPlayerTeams;
    }

    public static List<Boolean> brPlayerLocked() {
        return brPlayerLocked;
    }

    public static List<String> brInfoLines() {
        return brInfoLines;
    }

    /**
     * Compare with a previously read value to tell whether setBRLobbyState has run since.
     */
    public static int brLobbyStateVersion() {
        return brLobbyStateVersion;
    }

    public static boolean dmConfigLoaded() {
        return dmConfigLoaded;
    }

    public static int dmTimeLimitSeconds() {
        return dmTimeLimitSeconds;
    }

    public static int dmKillLimit() {
        return dmKillLimit;
    }

    public static int dmCelebrationSeconds() {
        return dmCelebrationSeconds;
    }

    public static int dmVoteDurationSeconds() {
        return dmVoteDurationSeconds;
    }

    public static boolean dmBlockDamageDisabled() {
        return dmBlockDamageDisabled;
    }

    /**
     * Changes on each setDMConfig call, including the first one that also sets dmConfigLoaded.
     */
    public static int dmConfigVersion() {
        return dmConfigVersion;
    }

    public static boolean dmQueued() {
        return dmQueued;
    }

    public static String dmTeamPreference() {
        return dmTeamPreference;
    }

    public static boolean dmTeamLocked() {
        return dmTeamLocked;
    }

    public static boolean dmMatchActive() {
        return dmMatchActive;
    }

    public static boolean dmCelebrating() {
        return dmCelebrating;
    }

    public static boolean dmWarmupActive() {
        return dmWarmupActive;
    }

    public static String dmWarmupStatus() {
        return dmWarmupStatus;
    }

    public static boolean dmCanApplyKitNow() {
        return dmCanApplyKitNow;
    }

    public static String dmPendingKitId() {
        return dmPendingKitId;
    }

    public static String dmCurrentVoteId() {
        return dmCurrentVoteId;
    }

    public static boolean dmVoteActive() {
        return dmVoteActive;
    }

    public static boolean dmVoteFrozen() {
        return dmVoteFrozen;
    }

    public static int dmVoteSecondsRemaining() {
        return dmVoteSecondsRemaining;
    }

    /**
     * Like the BR list getters, these return the stored DM lists directly.
     */
    public static List<String> dmTeam1Players() {
        return dmTeam1Players;
    }

    public static List<String> dmTeam2Players() {
        return dmTeam2Players;
    }

    public static List<String> dmRandomPlayers() {
        return dmRandomPlayers;
    }

    public static List<String> dmMapIds() {
        return dmMapIds;
    }

    public static List<String> dmMapNames() {
        return dmMapNames;
    }

    public static List<Integer> dmMapVotes() {
        return dmMapVotes;
    }

    public static int dmRandomVotes() {
        return dmRandomVotes;
    }

    public static List<String> dmPlayerNames() {
        return dmPlayerNames;
    }

    public static List<String> dmPlayerPrefs() {
        return dmPlayerPrefs;
    }

    public static List<Boolean> dmPlayerLocks() {
        return dmPlayerLocks;
    }

    public static int dmQueueStateVersion() {
        // Compare with a saved value to detect a newer setDMQueueState call.
        return dmQueueStateVersion;
    }

    /**
     * Returns the stored id list, the same object openZonePresetEditor passes on.
     */
    public static List<String> editorPresetIds() {
        return editorPresetIds;
    }

    /**
     * Returns null when no preset has been stored.
     */
    public static ZonePresetManager.PresetData editorPreset() {
        return editorPreset;
    }
}
