package inferno.sim;

import inferno.data2.Elevator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the elevators and the groups of linked elevators that share calls, and runs them.
 */
public class ElevatorControl implements Serializable {
  private static final long serialVersionUID = 1L;

  private final List<Elevator> d_elevators = new ArrayList<>();
  private final List<List<Elevator>> d_groups = new ArrayList<>();

  public ElevatorControl() {
  }

  public void addElevator(Elevator e) {
    d_elevators.add(e);
  }

  public Elevator getElevator(int index) {
    return d_elevators.get(index);
  }

  /**
   * Links the elevators into one group that shares calls.
   */
  public void linkElevators(Collection<Elevator> group) {
    d_groups.add(new ArrayList<>(group));
  }

  /**
   * Moves the cars and loads and unloads occupants.
   */
  public void update(KB kb) {
    // GAP #6
    throw new UnsupportedOperationException();
  }
}
