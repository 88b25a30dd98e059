package inferno.sim;

import inferno.data2.ANode;
import inferno.parse2.SimpleParser;
import inferno.util.MTListProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import thunderheadeng.util.TeciProps;

/**
 * Reads a model with SimpleParser and steps its KB and agents with the calls of
 * Engine.runSingleThread, in the same order (the licence check keeps Engine.run out of tests).
 * The parallel phases go through MTListProcessor on the KB's pool, as in Engine.
 */
class SimLoop {
  final KB kb;
  final Param p;
  final Engine engine;
  final double dt;
  double t = 0;
  private final MTListProcessor<OccAgent> d_proc;
  private double d_tDoorQueue = Double.NEGATIVE_INFINITY;
  private double d_tCycle;
  private double d_cycleInterval;
  private double d_tVis = 0;

  /** The example model shipped with the main code. */
  static String example() throws IOException {
    try (InputStream in = SimLoop.class.getResourceAsStream("/example.txt")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Parses text; outputs are named under dir. */
  SimLoop(String text, File dir) throws Exception {
    SimpleParser parser = new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    parser.run();
    kb = parser.getKB();
    p = kb.getParams();
    p.setOutputBase(new File(dir, "m").getPath());
    engine = new Engine(new TeciProps(), kb, p, null);
    dt = p.dt_init;
    d_proc = new MTListProcessor<OccAgent>(3, MTListProcessor.Schedule.DYNAMIC, kb.getThreadPool());
    d_proc.setList(kb.getAgents());
    start();
  }

  ANode node(String name) {
    for (ANode n : kb.getNodes()) {
      if (n.name.equals(name)) return n;
    }
    throw new IllegalArgumentException(name);
  }

  /** The one-time set-up of a fresh start. */
  private void start() {
    kb.trimMeshes(p.max_trim_error);
    runEvents();
    kb.getPathEstimates().init();
    kb.getPathEstimates().pauseWorkers();
    Set<OccAgent> failed = Collections.synchronizedSet(new LinkedHashSet<OccAgent>());
    d_proc.process((a, thread, ix) -> {
      if (!a.isDone() && !a.init(kb, p)) failed.add(a);
    });
    kb.getPathEstimates().resumeWorkers();
    kb.invalidateAgents(failed);
    for (CameraAgent c : kb.getCameraAgents()) {
      c.init(kb, p);
    }
    if (p.handle_collisions && p.reactive_steering) {
      kb.updateOccFinder(dt);
      for (OccAgent a : kb.getAgents()) {
        if (a.clipsBoundary(kb) || kb.occOverlapsOthers(a, a.getPos(), 0.01)) {
          throw new IllegalStateException("overlapping occupant " + a.getOcc().name);
        }
      }
    }
    kb.updateNodeCounts();
    d_cycleInterval = CycleBreaker.getUpdateInterval(kb.getAgents());
    d_tCycle = d_cycleInterval == 0 ? Double.POSITIVE_INFINITY : d_cycleInterval;
  }

  /** The events at or before now, run as ops on the engine. */
  private void runEvents() {
    NavigableMap<Double, EngineOp> due = kb.getEvents().headMap(t, true);
    for (Map.Entry<Double, EngineOp> e : due.entrySet()) {
      e.getValue().run(engine);
    }
    due.clear();
  }

  /** One step of the main loop. */
  void step() {
    kb.clearPerTimeStepCaches();
    runEvents();
    if (p.handle_collisions) kb.updateOccFinder(dt);
    if (d_tDoorQueue <= t + 1e-6) {
      kb.getPathEstimates().updateDoorQueues();
      d_tDoorQueue = t + p.door_queue_update_interval;
    }
    kb.getPathEstimates().pauseWorkers();
    d_proc.process((a, thread, ix) -> {
      if (!a.isDone()) a.preMove(kb, p, dt);
    });
    kb.getPathEstimates().resumeWorkers();
    for (CameraAgent c : kb.getCameraAgents()) {
      c.preMove(kb, p, dt);
    }
    d_proc.process((a, thread, ix) -> {
      if (!a.isDone()) a.update(kb, p, dt);
    });
    for (CameraAgent c : kb.getCameraAgents()) {
      c.update(kb, p, dt);
    }
    kb.updateNodeCounts();
    kb.updateDoors(dt);
    kb.getElevatorControl().update(kb);
    if (d_tCycle <= t) {
      CycleBreaker.resolve(kb, dt, kb.getAgents());
      d_tCycle += d_cycleInterval;
    }
    d_proc.process((a, thread, ix) -> {
      if (!a.isDone()) a.getAiCore().update(engine, kb, a);
    });
    t = Math.round((t + dt) / dt) * dt;
    kb.setCurrentSimTime(t);
    if (p.handle_collisions) {
      for (OccAgent a : kb.getAgents()) {
        if (a.isDone()) kb.getOccFinder().remove(a);
      }
    }
    if (t >= d_tVis) {
      kb.pruneFinishedAgents();
      d_tVis += p.dt_vis;
    }
  }

  /** Steps until no agent is left or the time passes tMax; returns the time. */
  double run(double tMax) {
    try {
      while (!kb.getAgents().isEmpty() && t <= tMax) {
        step();
      }
      return t;
    } finally {
      kb.getThreadPool().stopAndClearThreads();
    }
  }
}
