package inferno.sim;

import inferno.data2.ANode;

import java.io.Serializable;

/**
 * The queue of a flow-limited door. Agents are released through the door at its flow rate times
 * its width.
 */
public class DoorQueue implements Serializable {
  private static final long serialVersionUID = 1L;

  private final ANode d_door;
  private final IDoorFlowrate d_flow;
  private final double d_width;

  public DoorQueue(ANode door, IDoorFlowrate flow, double width) {
    d_door = door;
    d_flow = flow;
    d_width = width;
  }
}
