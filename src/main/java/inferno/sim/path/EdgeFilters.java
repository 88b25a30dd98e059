package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.util.function.Predicate;

/**
 * Edge filters. A filter accepts an edge that may be crossed; an edge it rejects acts like a
 * wall. Every filter is serializable.
 */
public class EdgeFilters
{
    private EdgeFilters()
    {
    }

    /** Every edge may be crossed. An enum, so the singleton survives a restore. */
    private enum AcceptAll implements Predicate<WingedEdge>
    {
        /**
         * An enum constant deserializes to the same instance, so identity checks on the filter
         * still hold.
         */
        INSTANCE;

        @Override
        public boolean test(WingedEdge e)
        {
            return true;
        }
    }

    /** Rejects the edges of closed doors. */
    private enum RejectClosedDoors implements Predicate<WingedEdge>
    {
        INSTANCE;

        @Override
        public boolean test(WingedEdge e)
        {
            // Edges with no data always pass.
            return e.data == null || !e.data.node.isClosed();
        }
    }

    /**
     * Rejects exits and closed doors and, for OBEY_ONEWAY, every one-way door (an edge filter
     * cannot see the crossing direction).
     */
    private enum RejectDangerous implements Predicate<WingedEdge>
    {
        OBEY_ONEWAY,
        IGNORE_ONEWAY;

        @Override
        public boolean test(WingedEdge e)
        {
            // Exits are rejected before the data check, so an exit with no data is still rejected.
            if (e.isExit()) return false;
            if (e.data == null) return true;
            if (e.data.node.isClosed()) return false;
            // Under OBEY_ONEWAY a door with any direction is rejected both ways.
            return !(this == OBEY_ONEWAY && e.data.node.getDoorDir() != null);
        }
    }

    public static Predicate<WingedEdge> acceptAll()
    {
        return AcceptAll.INSTANCE;
    }

    /**
     * False for a door edge whose door is closed, true otherwise.
     */
    public static Predicate<WingedEdge> rejectAllClosedDoors()
    {
        return RejectClosedDoors.INSTANCE;
    }

    /**
     * Rejects the edges a wandering agent must not cross: closed doors and exits, and with
     * obeyOnewayDoors also one-way door edges.
     */
    public static Predicate<WingedEdge> rejectAllDangerous(boolean obeyOnewayDoors)
    {
        // Two constants instead of a flag field keep each choice a serializable singleton.
        return obeyOnewayDoors ? RejectDangerous.OBEY_ONEWAY : RejectDangerous.IGNORE_ONEWAY;
    }
}
