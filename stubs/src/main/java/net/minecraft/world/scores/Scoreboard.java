// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

// Objectives, scores by holder, teams and display slots (0 list, 1 sidebar, 2 below name, 3-18 team sidebars).
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new LinkedHashMap<>();
    private final Objective[] displaySlots = new Objective[19];
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByHolder = new LinkedHashMap<>();

    // getObjective
    public Objective m_83477_(String name) {
        return objectives.get(name);
    }

    // addObjective
    public Objective m_83436_(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType) {
        if (objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        }
        Objective objective = new Objective(this, name, criteria, displayName, renderType);
        // Calls no change hook, here or in the other methods, unlike the game, whose scoreboard
        // reports each added, removed or changed objective, score and team.
        objectives.put(name, objective);
        return objective;
    }

    // removeObjective: also from display slots and scores.
    public void m_83502_(Objective objective) {
        objectives.remove(objective.getName());
        for (int i = 0; i < displaySlots.length; i++) {
            if (displaySlots[i] == objective) {
                displaySlots[i] = null;
            }
        }
        for (Map<Objective, Score> holderScores : scores.values()) {
            holderScores.remove(objective);
        }
        scores.values().removeIf(Map::isEmpty);
    }

    // setDisplayObjective
    public void m_7136_(int slot, Objective objective) {
        displaySlots[slot] = objective;
    }

    // getDisplayObjective
    public Objective m_83416_(int slot) {
        return displaySlots[slot];
    }

    // getOrCreatePlayerScore
    public Score m_83471_(String holder, Objective objective) {
        return scores.computeIfAbsent(holder, h -> new LinkedHashMap<>())
                .computeIfAbsent(objective, o -> new Score(o, holder));
    }

    // resetPlayerScore: a null objective resets all of the holder's scores.
    public void m_83479_(String holder, Objective objective) {
        if (objective == null) {
            scores.remove(holder);
            return;
        }
        Map<Objective, Score> holderScores = scores.get(holder);
        if (holderScores != null) {
            holderScores.remove(objective);
            if (holderScores.isEmpty()) {
                scores.remove(holder);
            }
        }
    }

    // getTrackedPlayers
    public Collection<String> m_83482_() {
        return new ArrayList<>(scores.keySet());
    }

    // getPlayerTeam
    public PlayerTeam m_83489_(String name) {
        return teams.get(name);
    }

    // addPlayerTeam
    public PlayerTeam m_83492_(String name) {
        // Throws on a taken name, where the game logs a warning and returns the existing team.
        if (teams.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    // removePlayerTeam
    public void m_83475_(PlayerTeam team) {
        teams.remove(team.m_5758_());
        for (String holder : team.m_6809_()) {
            teamsByHolder.remove(holder);
        }
    }

    // getPlayersTeam
    public PlayerTeam m_83500_(String holder) {
        return teamsByHolder.get(holder);
    }

    // addPlayerToTeam: leaves any other team first.
    public boolean m_6546_(String holder, PlayerTeam team) {
        PlayerTeam current = m_83500_(holder);
        if (current != null) {
            m_6519_(holder, current);
        }
        teamsByHolder.put(holder, team);
        return team.m_6809_().add(holder);
    }

    // removePlayerFromTeam
    public void m_6519_(String holder, PlayerTeam team) {
        if (m_83500_(holder) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + team.m_5758_() + "'.");
        }
        teamsByHolder.remove(holder);
        team.m_6809_().remove(holder);
    }
}
