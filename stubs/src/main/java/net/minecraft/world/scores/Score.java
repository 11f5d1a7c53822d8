// Stand-in for the host (Minecraft 1.20.1): not the game's code.
package net.minecraft.world.scores;

public class Score {
    private final Objective objective;
    private final String owner;
    private int score;

    public Score(Objective objective, String owner) {
        this.objective = objective;
        this.owner = owner;
    }

    // setScore
    public void m_83402_(int score) {
        // Notifies no scoreboard of the change, unlike the game.
        this.score = score;
    }

    public String getOwner() {
        return owner;
    }

    public Objective getObjective() {
        return objective;
    }
}
