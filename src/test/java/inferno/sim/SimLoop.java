package inferno.sim;

import inferno.data2.ANode;
import inferno.io.SerializedOutputStream;
import inferno.parse2.SimpleParser;
import inferno.sim.profiling.TimeAccum;
import inferno.util.MTListProcessor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import thunderheadeng.util.theUtil;

/**
 * Reads a model with SimpleParser and runs its Engine as Engine.runSingleThread does, through
 * Engine's own phases (events and ops, the agent procedures, the clock) and output writers. The
 * licence check keeps Engine.run out of tests, so those private pieces are reached by reflection.
 */
class SimLoop {
  final Engine engine;
  final KB kb;
  final Param p;
  final double dt;
  /** The engine's time. */
  double t;
  /** The occupant history frames written. */
  int visFrames;
  /**
   * One processor runs the agent procedures over the KB's agent list.
   */
  private final MTListProcessor<OccAgent> d_proc;
  private final MTListProcessor.IProc<OccAgent> d_preMove, d_update, d_ai;
  /** UpdateProc.prepare, which takes the step's dt from the engine. */
  private final Method d_prepare;
  private final TimeAccum d_ticks;
  private final OccVisWriter d_occHist;
  private final GeomVisWriter d_geomHist;
  private final RoomUsageWriter d_roomWriter;
  private final DoorUsageWriter d_doorWriter;
  private final Collection<OccDataWriter> d_occWriters;
  private final Collection<DensityWriter> d_densityWriters;
  private final PrintStream d_rooms, d_doors;
  private final double d_cycleInterval;
  /** Engine's step, as its updateTime takes it. */
  private final BigDecimal d_dtStep;
  /**
   * Negative infinity makes the first step refresh the door queues.
   */
  private double d_tDoorQueue = Double.NEGATIVE_INFINITY;
  private double d_tVis, d_tData, d_tCycle;

  /** The example model shipped with the main code. */
  static String example() throws IOException {
    // A missing resource returns null here and fails with a NullPointerException.
    try (InputStream in = SimLoop.class.getResourceAsStream("/example.txt")) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Calls Engine's private method name on e. */
  static Object call(Engine e, String name, Object... args) throws Exception {
    // Only the name and the argument count are matched. Among overloads of one arity, the first
    // one getDeclaredMethods lists is used.
    for (Method m : Engine.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        try {
          return m.invoke(e, args);
        } catch (InvocationTargetException ex) {
          // The engine's own exception is rethrown, not the reflective wrapper.
          throw (Exception) ex.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Parses text, names the outputs dir/m and starts afresh. */
  SimLoop(String text, File dir) throws Exception {
    this(text, dir, false);
  }

  /** The same, with each occupant's own CSV file when occFiles is set. */
  SimLoop(String text, File dir, boolean occFiles) throws Exception {
    this(engine(text, dir, occFiles), true);
  }

  /** Runs e from its time: a fresh start, or a restored snapshot that goes on. */
  SimLoop(Engine e, boolean fresh) throws Exception {
    engine = e;
    kb = e.getKB();
    p = e.getParam();
    // Every step uses the initial dt.
    dt = p.dt_init;
    t = e.t();
    // After a fresh start, start() sets d_tVis to 0 again.
    d_tVis = (double) call(e, "getInitTime", p.dt_vis);
    d_tData = (double) call(e, "getInitTime", p.dt_csv_data);
    // Taken once, from the agents present now.
    d_cycleInterval = CycleBreaker.getUpdateInterval(kb.getAgents());
    d_tCycle = (double) call(e, "getInitTime", d_cycleInterval);
    d_occHist = f("d_occHistWriter");
    d_geomHist = f("d_geomHistWriter");
    d_roomWriter = f("d_roomUsageWriter");
    d_doorWriter = f("d_doorUsageWriter");
    d_occWriters = f("d_occDataWriters");
    d_densityWriters = f("d_densityWriters");
    d_rooms = Output.openTxtStream((SerializedOutputStream) f("d_roomUsageStream"));
    d_doors = Output.openTxtStream((SerializedOutputStream) f("d_doorUsageStream"));
    for (OccDataWriter w : d_occWriters) w.open(p);
    for (DensityWriter w : d_densityWriters) w.open();
    d_ticks = f("d_ticks");
    d_dtStep = f("d_dt");
    // Ends the start-up timing here. run() ends the SIMULATION timing.
    d_ticks.end("STARTUP");
    d_ticks.begin("SIMULATION");
    d_proc = new MTListProcessor<OccAgent>(Engine.getNumProcThreads(), MTListProcessor.Schedule.DYNAMIC,
        kb.getThreadPool());
    d_proc.setList(kb.getAgents());
    d_preMove = proc("PreMoveProc", e, dt);
    d_update = proc("UpdateProc", e);
    // prepare must run before each update pass, which step() does.
    d_prepare = d_update.getClass().getDeclaredMethod("prepare", Engine.class);
    d_prepare.setAccessible(true);
    d_ai = proc("AiUpdateProc", e);
    if (fresh) start();
    // After start(), so the KB holds the time the loop begins from.
    kb.setCurrentSimTime(t);
  }

  private static Engine engine(String text, File dir, boolean occFiles) throws Exception {
    SimpleParser parser = new SimpleParser(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    parser.run();
    KB kb = parser.getKB();
    // Every output file is named from dir/m.
    kb.getParams().setOutputBase(new File(dir, "m").getPath());
    // 1 turns on each occupant's own time-history CSV.
    if (occFiles) for (OccAgent a : kb.getOccs()) a.getOcc().outputTimeHistory = 1;
    return new Engine(null, kb, kb.getParams(), null);
  }

  @SuppressWarnings("unchecked")
  private <T> T f(String name) throws ReflectiveOperationException {
    Field fld = Engine.class.getDeclaredField(name);
    fld.setAccessible(true);
    return (T) fld.get(engine);
  }

  /** A new one of Engine's private agent procedures, made with args (the engine first). */
  @SuppressWarnings("unchecked")
  private static MTListProcessor.IProc<OccAgent> proc(String name, Object... args) throws ReflectiveOperationException {
    for (Class<?> c : Engine.class.getDeclaredClasses()) {
      if (c.getSimpleName().equals(name)) {
        // Takes the first declared constructor. args must match its parameters in order, the
        // engine first.
        Constructor<?> k = c.getDeclaredConstructors()[0];
        k.setAccessible(true);
        return (MTListProcessor.IProc<OccAgent>) k.newInstance(args);
      }
    }
    throw new ClassNotFoundException(name);
  }

  ANode node(String name) {
    for (ANode n : kb.getNodes()) {
      if (n.name.equals(name)) return n;
    }
    throw new IllegalArgumentException(name);
  }

  /** The one-time set-up of a fresh start, then the headers and the frames at t = 0. */
  @SuppressWarnings("unchecked")
  private void start() throws Exception {
    // Events due at 0 run before the path estimates are set up, so a door closed at 0 is already
    // closed when they are built.
    kb.trimMeshes(p.max_trim_error);
    runOps();
    kb.getPathEstimates().init();
    // Path workers pause while the agent pass runs and resume after it, as in step().
    kb.getPathEstimates().pauseWorkers();
    MTListProcessor.IProc<OccAgent> init = proc("InitProc", engine);
    d_proc.process(init);
    kb.getPathEstimates().resumeWorkers();
    Field failed = init.getClass().getDeclaredField("failed");
    failed.setAccessible(true);
    // Agents whose init failed are invalidated before anything else uses them.
    kb.invalidateAgents((Collection<OccAgent>) failed.get(init));
    for (CameraAgent c : kb.getCameraAgents()) {
      c.init(kb, p);
    }
    // Occupants that overlap at the start are refused only when both collision handling and
    // reactive steering are on.
    if (p.handle_collisions && p.reactive_steering && !((List<?>) call(engine, "getInvalidAgents", dt)).isEmpty()) {
      throw new IllegalStateException("overlapping occupants");
    }
    kb.updateNodeCounts();
    // With 0 here, the first step writes a frame too. From then on frames follow every dt_vis.
    d_tVis = 0;
    updateDensity();
    d_occHist.writeHeader(kb);
    d_geomHist.writeHeader(kb);
    d_roomWriter.writeHeader(d_rooms);
    d_doorWriter.writeHeader(d_doors);
    for (OccDataWriter w : d_occWriters) w.writeHeader();
    for (DensityWriter w : d_densityWriters) w.writeHeader();
    // The t = 0 frame counts toward visFrames.
    d_occHist.writeFrame(kb, t, kb.getAgents());
    visFrames++;
    d_geomHist.writeFrame(kb, t);
    writeData();
  }

  /** The events due now, then the queued ops. */
  private void runOps() throws Exception {
    call(engine, "processTimeBasedEvents");
    call(engine, "processOpQueue");
  }

  private void updateDensity() {
    if (d_densityWriters.isEmpty()) return;
    for (ANode n : kb.getNodes()) {
      n.updateDensityField(kb);
    }
  }

  private void writeData() {
    d_roomWriter.writeFrame(d_rooms, t);
    d_doorWriter.writeFrame(d_doors, t);
    for (OccDataWriter w : d_occWriters) w.writeFrame(t);
    for (DensityWriter w : d_densityWriters) w.writeFrame(kb, t);
  }

  /** One pass of the main loop; true when Engine would end the run. */
  boolean step() throws Exception {
    // Caches are cleared first so that nothing in this step reads last step's values.
    kb.clearPerTimeStepCaches();
    runOps();
    if (p.handle_collisions) kb.updateOccFinder(dt);
    // A refresh within 1e-6 s of its time counts as due. The next one comes
    // door_queue_update_interval later.
    if (theUtil.le(d_tDoorQueue, t, 1e-06)) {
      kb.getPathEstimates().updateDoorQueues();
      d_tDoorQueue = t + p.door_queue_update_interval;
    }
    kb.getPathEstimates().pauseWorkers();
    d_proc.process(d_preMove);
    kb.getPathEstimates().resumeWorkers();
    for (CameraAgent c : kb.getCameraAgents()) {
      c.preMove(kb, p, dt);
    }
    // Hands the step's dt to the update procedure before it runs.
    d_prepare.invoke(d_update, engine);
    d_proc.process(d_update);
    for (CameraAgent c : kb.getCameraAgents()) {
      c.update(kb, p, dt);
    }
    kb.updateNodeCounts();
    kb.updateDoors(dt);
    kb.getElevatorControl().update(kb);
    // The cycle breaker runs after doors and elevators and before the AI pass. Its time advances
    // by a fixed interval, so late checks do not shift the schedule.
    if (d_tCycle <= t) {
      CycleBreaker.resolve(kb, dt, kb.getAgents());
      d_tCycle += d_cycleInterval;
    }
    d_proc.process(d_ai);
    // updateTime takes the BigDecimal step, and t is read back from the engine.
    call(engine, "updateTime", d_dtStep);
    t = engine.t();
    // A max_time of 0 sets no limit.
    boolean done = (p.shutdown_empty && kb.getAgents().isEmpty()) || (p.max_time != 0 && p.max_time < t);
    if (p.handle_collisions) {
      for (OccAgent a : kb.getAgents()) {
        // Finished agents leave the collision finder so that no one steers around them.
        if (a.isDone()) kb.getOccFinder().remove(a);
      }
    }
    // Finished agents are pruned only on frame steps, after the occupant frame. Until then
    // getAgents still holds them, which the run loop depends on.
    if (t >= d_tVis || done) {
      d_occHist.writeFrame(kb, t, kb.getAgents());
      visFrames++;
      d_tVis += p.dt_vis;
      kb.pruneFinishedAgents();
      d_geomHist.writeFrame(kb, t);
    }
    // Data rows come every dt_csv_data, independently of the frames.
    if (t >= d_tData) {
      updateDensity();
      writeData();
      d_tData += p.dt_csv_data;
    }
    return done;
  }

  /**
   * Steps until no agent is left or the time passes tMax, then ends the run as Engine does: the
   * last rows, the summary, performance and cumulative files, and the outputs closed. Returns the
   * time.
   */
  double run(double tMax) throws Exception {
    try {
      // Only the agents and tMax end this loop. step()'s own end condition, max_time included, is
      // not consulted.
      while (!kb.getAgents().isEmpty() && t <= tMax) {
        step();
      }
      // One last data row at the final time.
      writeData();
      d_ticks.end("SIMULATION");
      PrintStream out = Output.openTxtStream(p.out_summary);
      call(engine, "printSummary", out, kb);
      Output.close(out);
      out = Output.openTxtStream(p.out_performance);
      call(engine, "printPerformance", out);
      Output.close(out);
      out = OccDataCumulativeWriter.open(p);
      OccDataCumulativeWriter.writeHeader(out);
      OccDataCumulativeWriter.writeData(out, kb, kb.getOccStats());
      OccDataCumulativeWriter.close(out);
      return t;
    } finally {
      d_occHist.close();
      d_geomHist.close();
      Output.close(d_rooms);
      Output.close(d_doors);
      for (OccDataWriter w : d_occWriters) w.close();
      for (DensityWriter w : d_densityWriters) w.close();
      kb.getThreadPool().stopAndClearThreads();
    }
  }
}
