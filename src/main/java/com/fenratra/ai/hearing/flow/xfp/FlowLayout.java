package com.fenratra.ai.hearing.flow.xfp;

import com.fenratra.ai.hearing.flow.xfp.FlowIr.ComponentIr;
import com.fenratra.ai.hearing.flow.xfp.FlowIr.LinkIr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Auto-lays out flow components on the canvas via a longest-path topological layering.
 *
 * <p>Layout conventions:
 * <ul>
 *   <li>Depth (Y) axis: longest-path topological layering → each component sits one row below its
 *       deepest predecessor, so links always flow downward.</li>
 *   <li>Lane (X) axis: the first non-{@value #STATE_BRANCH} outgoing link of each component
 *       continues on the component's lane; branches and every further outgoing link take new
 *       lanes.</li>
 * </ul>
 *
 * <p>{@code occupied.add(...)} decides collisions: if a cell is taken, the node moves right.
 */
public final class FlowLayout {

    /** Canvas offset of the first cell. */
    private static final int BASE_X = 16;
    private static final int BASE_Y = 16;
    /** Row spacing. */
    private static final int ROW_HEIGHT = 68;
    /** Spacing between lanes. */
    private static final int LANE_WIDTH = 136;
    /** {@link LinkIr#fromState()} value that marks a branch edge — pushed to a fresh lane. */
    private static final String STATE_BRANCH = "branch";

    /** Canvas position of a component. */
    public record Position(int x, int y) {}

    private FlowLayout() {
    }

    /** Lays out {@code components}; the returned map iterates in component order. */
    public static Map<String, Position> layout(List<ComponentIr> components, List<LinkIr> links) {
        // 1. Adjacency + indegree (links referencing unknown components are ignored).
        List<String> names = new ArrayList<>();
        for (ComponentIr c : components) {
            // A repeated name keeps its first position, and later duplicates share that one slot.
            // Null or nameless components get no position.
            if (c != null && c.name() != null && !names.contains(c.name())) {
                names.add(c.name());
            }
        }
        Map<String, List<LinkIr>> outgoing = new HashMap<>();
        Map<String, Integer> indegree = new HashMap<>();
        for (String n : names) {
            indegree.put(n, 0);
        }
        if (links != null) {
            for (LinkIr l : links) {
                // Links touching an unknown component are dropped. Otherwise an unknown source
                // would keep its target's indegree above zero for good.
                if (l == null || !names.contains(l.from()) || !names.contains(l.to())) {
                    continue;
                }
                outgoing.computeIfAbsent(l.from(), k -> new ArrayList<>()).add(l);
                // Parallel links count twice here. They are also decremented twice in
                // topologicalOrder, so the counts still reach zero.
                indegree.merge(l.to(), 1, Integer::sum);
            }
        }

        // 2. Topological order; components keep their authoring order where links allow it.
        List<String> topoOrder = topologicalOrder(names, outgoing, indegree);

        // 3. Depth + lane claim in one pass. laneProposal stores the lane a child is offered by its
        // sources; when several sources propose a lane, the lowest one wins. The FIRST non-branch
        // outgoing link of each component continues along the component's lane; every other
        // outgoing link takes the next free lane.
        Map<String, Integer> depth = new HashMap<>();
        Map<String, Integer> lane = new HashMap<>();
        Map<String, Integer> laneProposal = new HashMap<>();
        int nextFreeLane = 0;
        for (String name : topoOrder) {
            // For acyclic input every predecessor comes earlier in topoOrder, so a node's depth is
            // final by the time it is visited.
            depth.putIfAbsent(name, 0);
            Integer proposed = laneProposal.get(name);
            int chosenLane;
            if (proposed != null) {
                chosenLane = proposed;
            } else {
                // Roots and nodes with no proposal open a new lane.
                chosenLane = nextFreeLane;
                nextFreeLane++;
            }
            lane.put(name, chosenLane);
            boolean firstDefault = true;
            for (LinkIr l : sortedOutgoing(outgoing.get(name))) {
                depth.merge(l.to(), depth.get(name) + 1, Math::max);
                // First non-branch child inherits the source's lane; every other outgoing link
                // takes the next free lane.
                int proposal;
                if (firstDefault && !isBranch(l)) {
                    proposal = chosenLane;
                    firstDefault = false;
                } else {
                    // The lane number is consumed even if a lower proposal wins below, so lane
                    // numbers can have gaps.
                    proposal = nextFreeLane++;
                }
                // The lowest offer wins. For example, offers 3 then 0 leave lane 0.
                laneProposal.merge(l.to(), proposal, Math::min);
            }
        }

        // 4. Materialize in (depth, lane) cells; a node whose cell is taken slides right.
        Map<String, Position> ret = new LinkedHashMap<>();
        Set<Cell> occupied = new HashSet<>();
        // Collisions are resolved in authoring order, not topological order, so earlier-authored
        // components keep their cell.
        for (String name : names) {
            int cellDepth = depth.getOrDefault(name, 0);
            int cellLane = lane.getOrDefault(name, 0);
            // Set.add returns false for a taken cell, so the node slides one lane right until it
            // finds a free one.
            while (!occupied.add(new Cell(cellLane, cellDepth))) {
                cellLane++;
            }
            // Example: lane 2, depth 3 gives x = 16 + 2*136 = 288 and y = 16 + 3*68 = 220.
            ret.put(name, new Position(BASE_X + cellLane * LANE_WIDTH, BASE_Y + cellDepth * ROW_HEIGHT));
        }
        return ret;
    }

    /**
     * Kahn-style topological ordering: ready nodes are appended in {@code names} order; nodes on
     * cycles are appended at the end in the same order.
     */
    private static List<String> topologicalOrder(List<String> names,
            Map<String, List<LinkIr>> outgoing, Map<String, Integer> indegree) {
        Map<String, Integer> remaining = new HashMap<>(indegree);
        Set<String> done = new HashSet<>();
        List<String> order = new ArrayList<>();
        boolean progressed = true;
        // Stops when all names are placed, or when a full pass places nothing and only cycles
        // remain.
        while (progressed && order.size() < names.size()) {
            progressed = false;
            for (String name : names) {
                if (done.contains(name)) {
                    continue;
                }
                // Every name has an entry because indegree was seeded with 0 for all names, so
                // this never unboxes null.
                if (remaining.get(name) == 0) {
                    order.add(name);
                    done.add(name);
                    progressed = true;
                    for (LinkIr l : outgoing.getOrDefault(name, List.of())) {
                        remaining.merge(l.to(), -1, Integer::sum);
                    }
                }
            }
        }
        // Append anything still unreached (cycles) in authoring order.
        for (String name : names) {
            if (!done.contains(name)) {
                order.add(name);
            }
        }
        return order;
    }

    /** Branches are sorted to the back so non-branch links are processed first. */
    private static List<LinkIr> sortedOutgoing(List<LinkIr> links) {
        // A component with no outgoing links has no map entry.
        if (links == null) {
            return List.of();
        }
        List<LinkIr> ret = new ArrayList<>();
        // Two passes keep the original order within the non-branch group and within the branch
        // group.
        for (LinkIr l : links) {
            if (!isBranch(l)) {
                ret.add(l);
            }
        }
        for (LinkIr l : links) {
            if (isBranch(l)) {
                ret.add(l);
            }
        }
        return ret;
    }

    private static boolean isBranch(LinkIr l) {
        // Calling equals on the constant makes a null fromState count as non-branch.
        return STATE_BRANCH.equals(l.fromState());
    }

    /** Canvas cell coordinate (pre-pixel). Lane on the X axis, depth on the Y axis. */
    private record Cell(int lane, int depth) {
    }
}
