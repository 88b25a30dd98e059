package inferno.data2.ai;

/**
 * Marks idle goals, during which an agent counts as inactive.
 */
public interface IIdleGoal {
}
