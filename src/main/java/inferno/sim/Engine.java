/*
 * Runs an occupant simulation step by step on its own thread, after a license check. Each step
 * applies due scripted events and queued ops, computes steering, moves occupant and camera agents,
 * and updates node counts, doors, elevators, cycle breaking and AI. It then advances the clock by
 * dt and writes any due visual, CSV, snapshot and progress output. Other threads steer a run only
 * through pause/resume, cancel, scheduleSnapshot and pushOp; the queued ops run on the engine
 * thread between steps. Observers get a metadata map keyed by the META_ constants. Snapshots
 * serialize the engine, and readObject rebuilds the transient control state; a restored run skips
 * initialization because its step counter is nonzero.
 */
package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.NullProps;
import inferno.data2.Props;
import inferno.data2.Region;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.IProgressNote;
import inferno.io.InfernoIO;
import inferno.io.SerializedOutputStream;
import inferno.sim.profiling.TimeAccum;
import inferno.util.MTListProcessor;
import inferno.vis.GLWindow;

import java.awt.EventQueue;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.PathfinderLM;

import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.theTimer;
import thunderheadeng.util.theUtil;

/**
 * Drives the simulation.
 */
public class Engine extends Observable implements Serializable {

  /**
   * Holds a delay as the millisecond and nanosecond arguments that Object.wait(long, int) takes;
   * split keeps nanos within 0..999999.
   */
  private static class WaitTime {
    public final long millis;
    public final int nanos;
    public WaitTime(long millis, int nanos) {
      this.millis = millis;
      this.nanos = nanos;
    }
  }

  /**
   * Thrown by checkCancel to unwind runSingleThread back to the thread body, which reports
   * "canceled" instead of a stack trace.
   */
  private class CanceledException extends Exception {
    private static final long serialVersionUID = -7950819412021714212L;
  }

  static final long serialVersionUID = 1L;

  /**
   * Keys of the map that postMessage sends to observers; mkMetaMap fills every one of them.
   */
  public static final String META_TIME_TS = "ts";
  public static final String META_TIME_SIM = "simulation_time";
  public static final String META_TIME_WALL = "wall_clock_time";
  public static final String META_TIME_DT = "dt";
  public static final String META_OCCS_REM = "occupants_remaining";
  public static final String META_DTG_MAX = "distance_to_goal_max";
  public static final String META_DTG_AVG = "distance_to_goal_avg";
  public static final String META_DTG_MIN = "distance_to_goal_min";
  public static final String META_STUCK_STATUS = "stuck_status";

  private final TeciProps d_prefs;
  private final KB d_kb;
  /**
   * Agent list taken from the KB at construction; the loop's empty test on it drives the
   * shutdown_empty ending.
   */
  private final List<OccAgent> d_occAgents;
  private final List<CameraAgent> d_camAgents;
  private final Param d_param;

  /**
   * Profiling accumulator with named begin/end sections; the STARTUP and SIMULATION totals feed
   * the printed summary.
   */
  private final TimeAccum d_ticks;

  /**
   * Step counter; zero means a fresh run, so runSingleThread initializes agents and writes file
   * headers only in that case.
   */
  private long d_ts;
  /**
   * Kept as BigDecimal so that repeated additions into d_simTime stay exact, e.g. ten steps of 0.1
   * sum to exactly 1.0, not 0.9999999999999999.
   */
  private BigDecimal d_dt;
  /**
   * Wall seconds spent on the last step's work; only updated in realtime mode.
   */
  private double d_wallDt;
  private BigDecimal d_simTime;

  private OccVisWriter d_occHistWriter;
  private GeomVisWriter d_geomHistWriter;
  private SerializedOutputStream d_roomUsageStream;
  private SerializedOutputStream d_doorUsageStream;
  private RoomUsageWriter d_roomUsageWriter;
  private DoorUsageWriter d_doorUsageWriter;
  private Deque<OccDataWriter> d_occDataWriters;
  private Deque<DensityWriter> d_densityWriters;

  /**
   * Transient fields are not written to snapshots; readObject and the constructor both rebuild
   * them.
   */
  private transient PathfinderLM d_license;
  private transient GLWindow d_glView;
  /**
   * Count of outstanding pause requests; the engine holds in checkPause while it is positive, so
   * each pause needs a matching resume.
   */
  private transient int d_paused;
  /**
   * True while the engine thread is parked in checkPause, which lets pause(true) return at once if
   * the engine is already holding.
   */
  private transient boolean d_enginePaused;
  private transient AtomicBoolean d_cancel;
  private transient AtomicBoolean d_writeSnapshot;
  private transient AtomicBoolean d_finished;
  /**
   * Points at the accumulator of the most recently built or restored engine, so other code can
   * reach the profiler without an engine reference.
   */
  public static TimeAccum TIME_ACCUM;
  private transient Runnable d_timedCallback;
  private transient double d_timedCallbackInterval;
  private transient double d_timedCallbackLastInvoked;
  /**
   * Set by the timer check, by forceCallback or by scheduleCallbackNotification;
   * notifyTimedCallback runs the callback only while it is set and then clears it.
   */
  private transient AtomicBoolean d_notifyCallback;
  /**
   * Filled from any thread and by processTimeBasedEvents, and drained only on the engine thread by
   * processOpQueue.
   */
  private List<EngineOp> d_opQueue;

  /**
   * Wires the KB, parameters and writers; output files are opened later by runSingleThread.
   * Profiling of STARTUP begins here and ends when the loop starts. With show_vis, the window
   * opens and one pause is recorded, so the run holds at its first step until resume.
   */
  public Engine(TeciProps prefs, KB kb, Param param, TimeAccum ticks) throws FileNotFoundException {
    d_prefs = prefs;
    d_license = new PathfinderLM();

    d_kb = kb;
    d_param = param;

    d_ticks = ticks != null ? ticks : new TimeAccum();
    TIME_ACCUM = d_ticks;
    d_ticks.begin("STARTUP");
    d_occAgents = d_kb.getAgents();
    d_camAgents = d_kb.getCameraAgents();
    d_simTime = BigDecimal.ZERO;
    d_dt = BigDecimal.valueOf(d_param.dt_init);
    d_paused = 0;
    d_enginePaused = false;
    d_cancel = new AtomicBoolean(false);
    d_writeSnapshot = new AtomicBoolean(false);
    d_finished = new AtomicBoolean(false);
    d_occHistWriter = new OccVisWriter(d_param.out_occ_time_history);
    d_geomHistWriter = new GeomVisWriter(d_param.out_geom_time_history);
    d_roomUsageStream = new SerializedOutputStream(d_param.out_room_usage);
    d_doorUsageStream = new SerializedOutputStream(d_param.out_door_usage);
    d_roomUsageWriter = new RoomUsageWriter(d_kb);
    d_doorUsageWriter = new DoorUsageWriter(d_kb);
    d_occDataWriters = new ArrayDeque<OccDataWriter>();
    addOccWriters();
    d_densityWriters = new ArrayDeque<DensityWriter>();
    addDensityWriters();
    if(d_param.show_vis) {
      createVis();
      pause();
    }
    // An infinite interval with no runnable means no timed callback fires until setTimedCallback
    // is called again; it also records t() as the timer base.
    setTimedCallback(Double.POSITIVE_INFINITY, null);
    d_notifyCallback = new AtomicBoolean(false);
    d_opQueue = Collections.synchronizedList(new ArrayList<EngineOp>());
    d_ts = 0;
  }

  /**
   * Restore transient members.
   */
  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject(); // must be called first
    // Unlike the constructor, restoring does not pause even when the window is shown, so a
    // restored run starts at once.
    d_license = new PathfinderLM();

    d_paused = 0;
    d_enginePaused = false;
    d_cancel = new AtomicBoolean(false);
    d_writeSnapshot = new AtomicBoolean(false);
    d_finished = new AtomicBoolean(false);
    if(d_param.show_vis) {
      createVis();
    }
    d_notifyCallback = new AtomicBoolean(false);
    // Point the static profiler handle at the restored accumulator.
    TIME_ACCUM = d_ticks;
  }
  
  /**
   * Builds one writer covering every density region, each registered with its type, name and area,
   * and only when the KB has regions.
   */
  public void addDensityWriters() {
    if( ! d_kb.getDensityRegions().isEmpty() ) {
      DensityWriter w = new DensityWriter("dw", d_param);
      for(Pair<Region, KB.DensityRegionType> e : d_kb.getDensityRegions()) {
        Region r = e.v1;
        w.addRegion(e.v2, r.name, r.area, null);
      }
      d_densityWriters.add(w);
    }
  }

  /**
   * One per-occupant data writer for each agent whose occupant has a positive outputTimeHistory.
   */
  private void addOccWriters() {
    for (OccAgent agent : d_kb.getAgents()) {
      if(0 < agent.getOcc().outputTimeHistory) {
        d_occDataWriters.add(new OccDataWriter(d_kb.getParams(), agent));
      }
    }
  }

  /**
   * The timer base is reset to the current sim time, so the first call comes one full interval
   * later.
   */
  public void setTimedCallback(double interval, Runnable runnable) {
    d_timedCallback = runnable;
    d_timedCallbackInterval = interval;
    d_timedCallbackLastInvoked = t();
  }

  private void checkTimedCallback() {
    // Simulation seconds, not wall time: with the last call at 10.0 and an interval of 5, this
    // fires on the first step where t() reaches 15.0.
    if(t() >= d_timedCallbackLastInvoked + d_timedCallbackInterval) {
      d_notifyCallback.set(true);
      notifyTimedCallback();
    }
  }
  /**
   * The base moves to the time the callback actually ran, not to base plus interval; with interval
   * 5 and 0.4 s steps from 10.0 it runs at 15.2, then waits until 20.2.
   */
  private void notifyTimedCallback() {
    if(null != d_timedCallback && d_notifyCallback.get()) {
      d_timedCallback.run();
      d_timedCallbackLastInvoked = t();
      d_notifyCallback.set(false);
    }
  }
  /**
   * Runs the callback now, if one is set, regardless of the timer.
   */
  private void forceCallback() {
    d_notifyCallback.set(true); // force an update
    notifyTimedCallback();
  }

  /**
   * The snapshot is written on the engine thread at the next checkSnapshot, which comes at the end
   * of the current step or on cancel.
   */
  public void scheduleSnapshot() {
    d_writeSnapshot.set(true);
  }
  
  public GLWindow getGLView() {
    return d_glView;
  }

  /**
   * Swaps in a real Props sink and opens the window. Closing the window drops the view under the
   * engine lock and queues an op that restores NullProps on the engine thread, so the swap happens
   * between steps.
   */
  private void createVis() {
    d_kb.setProps(new Props());
    d_glView = new GLWindow("Debug", this);
    d_glView.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosed(WindowEvent e) {
        // Shares the engine lock with the render blocks in updateVis, so the view cannot become
        // null between their null check and the render call.
        synchronized (Engine.this) {
          d_glView = null;
          d_param.show_vis = false;
        }
        pushOp(new EngineOp() {
          @Override
          public void run(Engine engine) {
            d_kb.setProps(new NullProps());
          }
        });
      }
    });

    // Mark the window shown and draw a first frame at once.
    d_param.show_vis = true;
    updateVis();
  }

  /**
   * Does nothing if the window is already showing.
   */
  public synchronized void showVis() {
    if( d_param.show_vis ) return;
    createVis();
  }

  public Param getParam() {
    return d_param;
  }

  public int getAgentCount() {
    return d_kb.getOccs().size();
  }

  /**
   * The engine sees the flag at its next checkCancel; the resume lets a paused engine leave
   * checkPause and reach that check.
   */
  public void cancel() {
    d_cancel.set(true);
    // resume in case it's paused
    resume();
  }

  /**
   * Runs on the engine thread right after checkPause, so a pending snapshot request is still
   * written before the run unwinds.
   */
  public void checkCancel() throws CanceledException{
    if(d_cancel.get()) {
      // write a snapshot if requested
      checkSnapshot();
      // then bail
      throw new CanceledException();
    }
  }

  public void pause() {
    pause(false);
  }

  /**
   * Each call adds one pause that needs a resume. With wait true it blocks until checkPause calls
   * notifyAll on reaching the hold, unless the engine is already parked there.
   */
  public synchronized void pause(boolean wait) {
    d_paused++;
    if( wait && 0 < d_paused && !d_enginePaused ) {
      try {
        wait();
      } catch (InterruptedException e) {
        // who cares
      }
    }
  }

  public synchronized void resume() {
    d_paused--;
  }

  public synchronized boolean isPaused() {
    return 0 < d_paused;
  }

  /**
   * schedule immediate callback notification, if a callback is set. Does not
   * depend on timer.
   */
  public void scheduleCallbackNotification() {
    d_notifyCallback.set(true);
  }

  /**
   * Check pause request. If paused, this method loops processing queued ops
   * until resume() is called. A blocking pause() call returns once the engine
   * reaches this check.
   */
  private synchronized void checkPause(PrintStream out) {
    // Called at the top of each step while holding the engine lock.
    if( 0 < d_paused ) {
      out.println("paused");
      // pause the accumulator so the profiler doesn't catch
      // a wait state.
      d_ticks.end("SIMULATION");
      d_enginePaused = true;
      // Tells the callback that the engine is now holding.
      forceCallback(); // force an update
      notifyAll(); // in case we're in a pause() call
      // While held, queued ops still run and their callbacks fire, so edits pushed during a pause
      // take effect. wait(100) releases the engine lock, which lets the synchronized resume on
      // another thread decrement the counter, and limits each poll to 100 ms.
      while( 0 < d_paused ) {
        processOpQueue();
        notifyTimedCallback(); // callback if ops have been pushed
        try {
          wait(100);
        } catch (InterruptedException e) {
          // who cares
          e.printStackTrace();
        }        
      }
      d_enginePaused = false;
      // Restart SIMULATION profiling that was stopped above, so the held time is left out.
      d_ticks.begin("SIMULATION");
      out.println("resume");
      forceCallback(); // force an immediate callback/update
    }
  }

  /**
   * Path-estimate workers are held paused while ops run and are resumed after the pass, so ops act
   * on the KB with those workers idle.
   */
  private void processOpQueue() {
    getKB().getPathEstimates().pauseWorkers();
    synchronized(d_opQueue) {
      // Indexed, so an op that calls pushOp from inside run adds one that runs in this pass.
      for( int i = 0; i < d_opQueue.size(); i++ ) {
        EngineOp op = d_opQueue.get(i);
        op.run(this);
        // Wakes any pushOp(op, true) caller waiting on this op.
        synchronized(op){
          op.notifyAll();
        }
      }
      // Cleared while the list lock is still held; synchronized-list adds from other threads block
      // on that lock during the pass, so no op pushed meanwhile is dropped.
      d_opQueue.clear();
    }
    getKB().getPathEstimates().resumeWorkers();
  }

  public void pushOp(EngineOp op) {
    pushOp(op, false);
  }

  /**
   * Schedules an EngineOp to be run by the engine thread. Ops pushed from
   * different threads run in no particular order.
   * @param wait If true this is a blocking call and will wait until the
   * operation is executed. Care should be taken to ensure that the op gets
   * processed and doesn't leave the caller hung.
   */
  public void pushOp(EngineOp op, boolean wait) {
    // Non-blocking case: queue and return at once.
    if(!wait) {
      d_opQueue.add(op);
    } else {
      // hold the op's lock while queueing so its notification can't be missed
      synchronized(op) {
        d_opQueue.add(op);
        try {
          // Returns once the engine has run the op and notified; on interrupt it returns silently
          // whether or not the op ran.
          op.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private void processTimeBasedEvents() {
    // headMap is a live view, so clearing it removes the taken entries from the KB's event map;
    // with events at 1.0, 2.5 and 4.0 and t()=2.5, the first two are queued in time order.
    NavigableMap<Double, EngineOp> submap =
        d_kb.getEvents().headMap(t(), true); // get all events at or before the current time
    d_opQueue.addAll(submap.values());
    submap.clear(); // remove from event list
  }

  /**
   * True while any scripted event is still waiting in the KB map.
   */
  public boolean hasFutureTimeBasedEvents() {
    return !d_kb.getEvents().isEmpty();
  }

  /**
   * Starts a thread named "Engine" and returns at once. A failed license start or authorization
   * exits the JVM. The finally block marks the run finished, fires a last callback and closes the
   * license manager however the run ended.
   */
  public void run() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          boolean authed =
              d_license.startFromPrefs(d_prefs,
                  MerlinPrefs.KEY_LICENSEDIR_PROP,
                  MerlinPrefs.KEY_LICENSEDSERVER_PROP);
          System.out.println(d_license.getDescription());

          if( !authed ) {
            System.out.println("unable to start license manager");
            System.exit(0);
          }

          if( !d_license.isAuthorized() ) {
            System.out.println("unable to authorize license manager");
            System.exit(0);
          }
        } catch (Throwable t) {
          t.printStackTrace();
          System.exit(0);
        }

        try {
          runSingleThread();
        } catch (CanceledException e) {
          d_param.out.println("canceled");
        } catch (Exception e) { // let the engine thread handle fatal exceptions
          e.printStackTrace();
          printException(d_param.err, e);
        } finally {
          // Set before the final callback, so the callback sees isFinished() as true.
          d_finished.set(true);
          try {
            forceCallback(); // notify callback that we're done
          } catch (Throwable t) {
            t.printStackTrace();
          }
          d_license.closeLM();
        }
      }}, "Engine"
    ).start();
  }

  public KB getKB() {
    return d_kb;
  }

  public boolean isFinished() {
    return d_finished.get();
  }

  /**
   * Polls the finished flag, sleeping updateInterval milliseconds between checks.
   */
  public void waitUntilFinished(long updateInterval) {
    while(!isFinished()) {
      try {
        Thread.sleep(updateInterval);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }
  
  /**
   * Used only by the assert in postMessage.
   */
  private boolean metaComplete(Map<String, Object> meta) {
    return meta.containsKey(META_TIME_TS)
        && meta.containsKey(META_TIME_SIM)
        && meta.containsKey(META_TIME_WALL)
        && meta.containsKey(META_TIME_DT)
        && meta.containsKey(META_OCCS_REM)
        && meta.containsKey(META_DTG_MAX)
        && meta.containsKey(META_DTG_AVG);
  }
  
  private void postMessage(Map<String, Object> metaData) {
    // Observable.notifyObservers does nothing unless setChanged was called first; observers run on
    // the engine thread.
    setChanged();
    assert metaComplete(metaData);
    notifyObservers(metaData);
  }

  /**
   * Synchronized with updateTime, so other threads read the latest clock.
   */
  public synchronized double t() {
    return d_simTime.doubleValue();
  }

  /**
   * Advances the exact clock and mirrors it into the KB, whose readers use the double form.
   */
  private synchronized void updateTime(BigDecimal interval) {
    d_simTime = d_simTime.add(interval);
    d_kb.setCurrentSimTime(d_simTime.doubleValue());
  }

  /**
   * Next multiple of the interval strictly after the current time: t=7 with interval 5 gives
   * ceil(1.4)*5=10, and t=10 gives 15. An interval of 0 means never.
   */
  private double getInitTime(double interval) {
    if(interval == 0) return Double.POSITIVE_INFINITY;
    double tInit = Math.ceil(t() / interval) * interval;
    if(tInit == t()) tInit += interval;
    return tInit;
  }

  public long getCurrentTimeStep() {
    return d_ts;
  }

  public double getCurrentDt() {
    return d_dt.doubleValue();
  }
  
  public double getPreviousWallDt() {
    return d_wallDt;
  }

  /**
   * The nthreads system property overrides the processor count, e.g. -Dnthreads=4 gives 4; a
   * non-numeric value prints a trace and falls back to the processor count.
   */
  public static int getNumProcThreads() {
    String np = Integer.toString(Runtime.getRuntime().availableProcessors());
    //default to the number of available processors, unless nthread specified.
    String nthStr = System.getProperty("nthreads", np);
    int nth = Integer.parseInt(np);
    try {
      nth = Integer.parseInt(nthStr);
    } catch(NumberFormatException nfe) {
      nfe.printStackTrace();
    }
    return nth;
  }

  /**
   * Does the whole run on the calling thread: opens the output streams and, on a fresh run, checks
   * doors, initializes agents and writes headers. It then loops over steps until done and writes
   * the final output files. Cancellation arrives as CanceledException; the finally closes every
   * stream and stops the KB thread pool on every exit path.
   */
  private void runSingleThread() throws CanceledException, FileNotFoundException {
    if( !d_license.isAuthorized() ){
      System.out.println("no license");
      System.exit(0);
    }

    assert d_kb.isValid();

    // Reset on every run, including restores, because realtime mode may have changed dt during the
    // earlier run.
    d_dt = BigDecimal.valueOf(d_param.dt_init);

    // wall clock time spent on initialization and in the main loop
    double wallInit = 0;
    double wallTime = 0;
    double simTimeStart = t();

    // real-time delay
    double delay = 0;

    // next door queue update time
    double tDoorQueueUpdate = Double.NEGATIVE_INFINITY;

    // next update times for vis, snapshot, and data output
    double tVis = getInitTime(d_param.dt_vis);
    // Each schedule holds the next sim time at which its output is due.
    double tData = getInitTime(d_param.dt_csv_data);
    double tSnap = getInitTime(d_param.dt_snapshot);
    // Measured in wall seconds, unlike the other schedules.
    double tMeta = wallTime + d_param.dt_wall_meta;
    // A max_time of 0 means no time limit.
    double tMax = d_param.max_time == 0 ? Double.POSITIVE_INFINITY : d_param.max_time;
    // If the interval is 0, getInitTime returns infinity and the cycle breaker never runs.
    double tCycleInterval = CycleBreaker.getUpdateInterval(d_occAgents);
    double tCycle = getInitTime(tCycleInterval);

    // Evaluated only when meta is written, so stuck checks follow the wall-clock meta schedule.
    StuckChecker stuckChecker = new StuckChecker();

    PrintStream roomStream = null, doorStream = null;
    List<Closeable> streams = new ArrayList<Closeable>();
    // If any open fails, the streams opened so far are closed before the exception goes on.
    try {
      roomStream = Output.openTxtStream(d_roomUsageStream);
      streams.add(roomStream);
      doorStream = Output.openTxtStream(d_doorUsageStream);
      streams.add(doorStream);
      for(OccDataWriter writer : d_occDataWriters) {
        writer.open(d_param);
        streams.add(writer);
      }
      for(DensityWriter writer : d_densityWriters) {
        writer.open();
        streams.add(writer);
      }
    } catch (FileNotFoundException e) {
      for(Closeable stream : streams) Output.close(stream);
      throw e;
    }

    // Agents are spread dynamically over the KB's thread pool for each parallel stage.
    MTListProcessor<OccAgent> occProcessor =
        new MTListProcessor<OccAgent>(getNumProcThreads(), MTListProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
    occProcessor.setList(d_occAgents);
    InitProc<OccAgent> initProc = new InitProc<OccAgent>(this);
    AiUpdateProc aiProc = new AiUpdateProc(this);
    // Built with the initial dt; the loop overwrites its dt before every steering pass.
    PreMoveProc<OccAgent> move = new PreMoveProc<OccAgent>(this, d_dt.doubleValue());
    UpdateProc<OccAgent> updater = new UpdateProc<OccAgent>(this);
    theTimer timer = new theTimer();

    MTListProcessor<ANode> nodeProcessor =
        new MTListProcessor<ANode>(getNumProcThreads(), MTListProcessor.Schedule.DYNAMIC, d_kb.getThreadPool());
    nodeProcessor.setList(d_kb.getNodes());
    MTListProcessor.IProc<ANode> densityProc = new MTListProcessor.IProc<ANode>() {
      @Override
      public void process(ANode t, int index, int slot) {
        t.updateDensityField(d_kb);
      }
    };
    /**
     * SIMULATOR ENGINE LOOP
     */
    try {
      d_ticks.end("STARTUP");
      d_ticks.begin("SIMULATION");
      // Fresh runs only; a restored run skips straight to the loop.
      if(d_ts == 0) {
        timer.reset();
        boolean cancel = false;
        if(d_kb.hasQueueingDoors()) {
          // thick doors are a fatal error
          List<ANode> toPrint = new ArrayList<ANode>();
          // Queuing doors with positive area are fatal; all their names are printed before the run
          // stops.
          for( ANode door : d_kb.getQueuingDoors() ) {
            if(0 < door.getArea()) {
              toPrint.add(door);
              cancel = true;
            }
          }
          if(!toPrint.isEmpty()) {
            d_param.err.println("Fatal Error - Thick Doors");
            for( ANode node : toPrint ) {
              d_param.err.println(node.name);
            }
            cancel = true;
          }
        }
        if(cancel) {
          d_param.err.printf("Simulation Aborted");
          // Returning still passes through the finally below, so streams close and the thread pool
          // stops.
          return;
        }
        d_ticks.begin("SHRINK INTERNAL EDGES");
        d_kb.trimMeshes(d_param.max_trim_error);
        d_ticks.end("SHRINK INTERNAL EDGES");

        d_ticks.begin("SCRIPT");
        // Events due at the start time and ops pushed before the run are applied before agents
        // initialize.
        processTimeBasedEvents();
        processOpQueue();
        d_ticks.end("SCRIPT");

        // initialize world data

        d_ticks.begin("INIT");
        d_kb.getPathEstimates().init();
        d_kb.getPathEstimates().pauseWorkers();
        // Agents whose init returns false are gathered in a synchronized set by the workers and
        // invalidated in a single pass afterwards.
        occProcessor.process(initProc);
        d_kb.getPathEstimates().resumeWorkers();
        d_kb.invalidateAgents(initProc.failed);
        for( CameraAgent agent : d_camAgents ) {
          agent.init(d_kb, d_param);
        }

        // Overlap check runs only in steering mode with collisions; it warns and the run
        // continues.
        if(d_param.handle_collisions && d_param.reactive_steering) {
          List<OccAgent> invalid = getInvalidAgents(d_dt.doubleValue());
          if(0 < invalid.size()) {
            d_param.err.printf("[Warning] %d Overlapping Occupants%n", invalid.size());
            List<String> names = new ArrayList<String>();
            for( OccAgent occ : invalid ) {
              // Names are flushed once the list passes N, so 10 overlapping agents print one line
              // of 8 names, then one of 2.
              final int N = 7;
              names.add(occ.getOcc().name);
              if(N < names.size()) {
                d_param.err.println(names.toString());
                names.clear();
              }
            }
            d_param.err.println(names.toString());
          }
        }

        d_ticks.end("INIT");

        d_ticks.begin("UPDATE NODE COUNTS");
        d_kb.updateNodeCounts();
        d_ticks.end("UPDATE NODE COUNTS");

        // overwrite the first time value for vis output:
        // tVis = 0 even if t() is non-zero on start.
        tVis = 0;

        // The density field is computed for the first frame only when density writers exist.
        if( !d_densityWriters.isEmpty() ) {
          d_ticks.begin("UPDATE DENSITY FIELD");
          nodeProcessor.process(densityProc);
          d_ticks.end("UPDATE DENSITY FIELD");
        }

        d_ticks.begin("WRITE OUTPUT");
        d_occHistWriter.writeHeader(d_kb);
        d_geomHistWriter.writeHeader(d_kb);
        d_roomUsageWriter.writeHeader(roomStream);
        d_doorUsageWriter.writeHeader(doorStream);
        for(OccDataWriter odw : d_occDataWriters) {
          odw.writeHeader();
        }
        for(DensityWriter dw : d_densityWriters) {
          dw.writeHeader();
        }

        //write initial time step of csv data.
        d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
        d_geomHistWriter.writeFrame(d_kb, t());
        d_roomUsageWriter.writeFrame(roomStream, t());
        d_doorUsageWriter.writeFrame(doorStream, t());
        for(OccDataWriter odw : d_occDataWriters) {
          odw.writeFrame(t());
        }
        for(DensityWriter writer : d_densityWriters) {
          writer.writeFrame(d_kb, t());
        }

        d_ticks.end("WRITE OUTPUT");

        // Wall time spent on initialization, added to the wall clock used for meta output.
        wallInit = timer.curr();
      }

      d_kb.setCurrentSimTime(t());
      updateVis();

      String msg = d_ts == 0 ? "SIMULATION BEGIN" : String.format("SIMULATION RESUME from t=%g", t());
      d_param.out.println(msg);
      d_ticks.begin("CALLBACK");
      checkTimedCallback();
      d_ticks.end("CALLBACK");

      // Nothing to simulate if there are no agents or the start time is already past the limit.
      boolean done =
          d_occAgents.isEmpty() ||
              (t() > tMax);

      // main simulation loop
      while(!done) {

        // Incremented first, so d_ts is nonzero from the first step and any snapshot taken from
        // now on restores into the resume path.
        d_ts++; 

        // A cancel issued during a pause releases it, and checkCancel right after catches it.
        checkPause(d_param.out);
        checkCancel();

        if(0 < d_param.slower) {
          // slow the simulation down
          try {
            // Delay of param.slower milliseconds per step.
            Thread.sleep(d_param.slower);
          } catch(Throwable t) {
            t.printStackTrace();
          }
        }

        timer.reset();

        // Per-step caches are cleared before any stage of this step reads them.
        d_kb.clearPerTimeStepCaches();

        d_ticks.begin("SCRIPT");
        // Events and ops see t() still at the start of this step.
        processTimeBasedEvents();
        processOpQueue();
        d_ticks.end("SCRIPT");

        // update collision space tracking, and projection of occ positions
        if(d_param.handle_collisions) {
          d_ticks.begin("UPDATE OCC FINDER");
          d_kb.updateOccFinder(d_dt.doubleValue());
          d_ticks.end("UPDATE OCC FINDER");
        }

        // update door queue estimates cache
        if(theUtil.le(tDoorQueueUpdate, t(), 1e-06)) {
          d_kb.getPathEstimates().updateDoorQueues();
          tDoorQueueUpdate = t() + d_param.door_queue_update_interval;
        }

        // steering calculation. Computes new forces, modifies node extra costs
        d_ticks.begin("STEERING CALC");
        // Every agent's preMove finishes before any update begins; the workers stay paused during
        // the parallel pass.
        d_kb.getPathEstimates().pauseWorkers();
        // Picks up any dt change made by realtime pacing on the previous step.
        move.d_dt = d_dt.doubleValue();
        occProcessor.process(move); // compute new forces

        d_kb.getPathEstimates().resumeWorkers();
        for(CameraAgent agent : d_camAgents) {
          agent.preMove(d_kb, d_param, move.d_dt);
        }
        d_ticks.end("STEERING CALC");

        // update
        d_ticks.begin("UPDATE LOCATION");

        // Copies this step's dt, so every agent in the pass uses the same value.
        updater.prepare(this);
        occProcessor.process(updater);

        for(CameraAgent agent : d_camAgents) {
          agent.update(d_kb, d_param, updater.dt);
        }
        d_ticks.end("UPDATE LOCATION");

        d_ticks.begin("UPDATE NODE COUNTS");
        d_kb.updateNodeCounts();
        d_ticks.end("UPDATE NODE COUNTS");

        d_ticks.begin("UPDATE DOORS");
        d_kb.updateDoors(d_dt.doubleValue());
        d_ticks.end("UPDATE DOORS");

        d_ticks.begin("UPDATE ELEVATORS");
        d_kb.getElevatorControl().update(d_kb);
        d_ticks.end("UPDATE ELEVATORS");

        // cycle breaker
        if(tCycle <= t()) {
          d_ticks.begin("CYCLE BREAKER");
          CycleBreaker.resolve(d_kb, d_dt.doubleValue(), d_occAgents);
          d_ticks.end("CYCLE BREAKER");
          tCycle += tCycleInterval;
        }

        // update AI
        d_ticks.begin("UPDATE AI");
        occProcessor.process(aiProc);
        d_ticks.end("UPDATE AI");        

        // The clock advances only after every update, so output below is stamped with the end time
        // of the step.
        updateTime(d_dt);

        // check for end of simulation
        done |=
            (d_param.shutdown_empty && d_occAgents.isEmpty()) ||
                (tMax < t());

        d_ticks.begin("CALLBACK");
        checkTimedCallback();
        d_ticks.end("CALLBACK");

        if( d_param.handle_collisions ) {
          d_ticks.begin("UPDATE OCC FINDER");
          // Finished occupants are taken out of collision tracking.
          for(OccAgent occ : d_occAgents) {
            if(occ.isDone()) {
              d_kb.getOccFinder().remove(occ);
            }
          }
          d_ticks.end("UPDATE OCC FINDER");
        }

        updateVis();

        d_ticks.begin("WRITE OUTPUT");
        // The final step always writes a visual frame, even if one is not yet due.
        if( t() >= tVis || done ) {
          d_occHistWriter.writeFrame(d_kb, t(), d_occAgents);
          tVis += d_param.dt_vis;

          //it's safe to prune finished occupants now, after updateVis
          d_kb.pruneFinishedAgents();
          d_geomHistWriter.writeFrame(d_kb, t());
        }

        // The else branch recomputes the density field every step when the smooth_voronoi system
        // property is present.
        if( t() >= tData ) {
          if( !d_densityWriters.isEmpty() ) {
            d_ticks.begin("UPDATE DENSITY FIELD");
            nodeProcessor.process(densityProc);
            d_ticks.end("UPDATE DENSITY FIELD");
          }

          d_roomUsageWriter.writeFrame(roomStream, t());
          d_doorUsageWriter.writeFrame(doorStream, t());
          for(OccDataWriter odw : d_occDataWriters) {
            odw.writeFrame(t());
          }
          for(DensityWriter writer : d_densityWriters) {
            writer.writeFrame(d_kb, t());
          }

          tData += d_param.dt_csv_data;
        } else if( null != System.getProperty("smooth_voronoi") ) {
          d_ticks.begin("UPDATE DENSITY FIELD");
          nodeProcessor.process(densityProc);
          d_ticks.end("UPDATE DENSITY FIELD");
        }
        d_ticks.end("WRITE OUTPUT");

        d_ticks.begin("WRITE SNAPSHOT");
        // Skips whole intervals already passed, so a long step yields one snapshot: with
        // dt_snapshot 10, tSnap 10 and t=25.3, the flag is set and tSnap moves to 20, then 30.
        if(t() >= tSnap) {
          d_writeSnapshot.set(true);
          do {
            tSnap += d_param.dt_snapshot;
          } while(tSnap < t());
        }
        // Also writes snapshots requested through scheduleSnapshot.
        checkSnapshot();
        d_ticks.end("WRITE SNAPSHOT");

        // Wall seconds since start, including initialization and this step so far.
        double wallNow = wallInit + wallTime + timer.curr();
        if(wallNow >= tMeta || done) {
          writeMeta(d_ts, t(), d_dt.doubleValue(), wallNow, stuckChecker);
          tMeta = wallNow + d_param.dt_wall_meta;
        }

        // Target wall time is the sim time elapsed since start plus the accumulated lag allowance
        // in delay. When ahead, the engine waits the gap, e.g. sim elapsed 3.2 s against wall 3.05
        // s waits 0.15 s. When behind, dt becomes the step's compute time capped at 0.2 s, and
        // compute time beyond the old dt is added to delay.
        if( d_param.realtime ) {
          // get real-time delay
          double mydelay = t() - simTimeStart + delay;
          // get the time taken for computation, output, etc.
          double dt = timer.curr();
          d_wallDt = dt;
          double wallElapsed = wallTime + dt;

          int delayComp = theUtil.compare(wallElapsed, mydelay, 1e-06);
          if(delayComp < 0) {
            // ahead of real time, wait for the difference
            WaitTime waitTime = split(mydelay - wallElapsed);
            d_ticks.begin("REALTIME CORRECTION");
            synchronized (this) {
              try {
                wait(waitTime.millis, waitTime.nanos);
              } catch(InterruptedException e) {
                // who cares
                e.printStackTrace();
              }
            }
            d_ticks.end("REALTIME CORRECTION");
            // After waiting, dt follows compute time but never drops below dt_init.
            d_dt = BigDecimal.valueOf(Math.max(d_param.dt_init, dt));
          } else if(delayComp > 0) {
            double dt1 = dt;
            dt = Math.min(.2, dt);
            if( dt1 > d_dt.doubleValue() ) {
              // running behind, increase maximum time gap
              delay += dt1 - d_dt.doubleValue();
            }
            // increase step size since we're behind
            d_dt = BigDecimal.valueOf(dt);
          }
        }
        // The timer is not reset after the wait, so this total includes any realtime wait.
        wallTime += timer.curr();
      } // while not done
      d_param.out.println("SIMULATION END");

      // update and write final state

      d_ticks.begin("WRITE OUTPUT");
      //write final time step for most records.
      d_roomUsageWriter.writeFrame(roomStream, t());
      d_doorUsageWriter.writeFrame(doorStream, t());
      for(OccDataWriter odw : d_occDataWriters) {
        odw.writeFrame(t());
      }
      for(DensityWriter writer : d_densityWriters) {
        writer.writeFrame(d_kb, t());
      }
      d_ticks.end("WRITE OUTPUT");

      d_ticks.end("SIMULATION");

      // Failures opening each file are collected so the later files are still tried; all but the
      // last are printed, the last is thrown, and the console summary is then skipped.
      List<FileNotFoundException> err = new ArrayList<FileNotFoundException>();

      PrintStream out = null;
      try {
        out = Output.openTxtStream(d_param.out_summary);
        printSummary(out, d_kb);
        Output.close(out);
      } catch(FileNotFoundException fnfe) {
        err.add(fnfe);
      }

      try {
        out = Output.openTxtStream(d_param.out_performance);
        printPerformance(out);
        Output.close(out);
      } catch(FileNotFoundException fnfe) {
        err.add(fnfe);
      }

      d_ticks.begin("WRITE OUTPUT");
      try {
        out = OccDataCumulativeWriter.open(d_param);
        OccDataCumulativeWriter.writeHeader(out);
        OccDataCumulativeWriter.writeData(out, d_kb, d_kb.getOccStats());
        OccDataCumulativeWriter.close(out);
      } catch(FileNotFoundException fnfe) {
        err.add(fnfe);
      } finally {
        d_ticks.end("WRITE OUTPUT");
      }

      if( !err.isEmpty() ) {
        d_param.out.flush();
        // print all but the last one to stderr
        for(int i = 0; i < err.size()-1; ++i) {
          err.get(i).printStackTrace();
          printException(d_param.err, err.get(i));
        }
        // throw the last exception here
        throw err.get(err.size()-1);
      }

      printSummary(d_param.out, d_kb);
      printPerformance(System.out);

    } catch(CanceledException e) {
      // print performance summary before rethrowing e
      printPerformance(System.out);
      throw e;
    } finally {
      // Reached on every exit, including the thick-door return and exceptions.
      d_occHistWriter.close();
      d_geomHistWriter.close();
      // close all the other streams
      for(Closeable os : streams) Output.close(os);
      d_kb.getThreadPool().stopAndClearThreads();
    }
  }

  /**
   * Prints one line per exception in the cause chain, outermost first.
   */
  private static void printException(PrintStream err, Throwable t) {
    while(null != t) {
      err.println(String.format("[%s] %s", t.getClass().getSimpleName(), t.getMessage()));
      t = t.getCause();
    }
  }

  /**
   * Converts seconds into wait arguments: 1.5 s becomes 1500 ms and 0 ns, while a delay under one
   * millisecond goes entirely into nanos.
   */
  private WaitTime split(double time) {
    long nanos = (long) (time * 1e9);
    if(999999 < nanos) {
      long ms = nanos / 1000000;
      return new WaitTime(ms, (int)(nanos - ms * 1000000));
    } else {
      return new WaitTime(0, (int)nanos);
    }
  }

  private void printPerformance(PrintStream out) {
    d_ticks.printSummary(out, "SIMULATION");
  }

  private void checkSnapshot() {
    // getAndSet consumes the request, so each request writes one file.
    if(!d_writeSnapshot.getAndSet(false)) return;
    // save snapshot with correct zero padding
    // instead of base-10 float we just tell it
    // the number of digits after the decimal
    // we need for the given time step

    // integral part - has to hold the max time
    // (e.g. we don't want snapshot_93.4.snapshot
    // and snapshot_100.7.snapshot). It caps at 5 digits.
    int whole = 5;
    if( d_param.max_time < Double.MAX_VALUE &&
        d_param.max_time > 0 )
    {
      // Integer width comes from the rounded max_time and is capped at 5; an unlimited max_time
      // also gets 5.
      whole = Math.min(5, Long.toString(Math.round(d_param.max_time)).length());
    }

    // fractional part
    int part = new DecimalFormat("#.############").format(d_param.dt_init - Math.floor(d_param.dt_init)).length()-2;
    // At least one decimal; e.g. max_time 300 with a whole-number dt_init gives "%05.1f", so t=12
    // names the file base_012.0.snapshot.
    if( part < 1 ) part = 1;
    String fmt = "%0" + (whole + part + 1) + "." + part + "f";

    String path = String.format("%s_" + fmt + ".snapshot", d_param.out_snapshot_base, t());
    d_param.out.printf("Writing snapshot, %s...%n", new File(path).getName());
    InfernoIO io = new InfernoIO();
    // A failed write is reported and the run goes on.
    if(!io.writeSnapshot(path, this)) {
      d_param.err.println(String.format("Error writing snapshot: %s->%s%n",
              io.getError(), io.getError().getLocalizedMessage()));
      io.getError().printStackTrace();
    } else {
      d_param.out.println("Snapshot written.");
    }
  }

  /**
   * Prints run totals, exit-time statistics and a per-node usage table. "Did not Finish" lines
   * appear only while active agents remain. Flow is shown only for doors in use for more than one
   * second, e.g. 120 people between 10 s and 70 s gives 2.00 pers/s.
   */
  private void printSummary(PrintStream out, KB kb) {
    // Print simulation summary information.
    double tStartup = d_ticks.getTime("STARTUP");
    double tSim = d_ticks.getTime("SIMULATION");
    OccStats.QuantityStats statsET = kb.getOccStats().getExitTimeStats(kb);

    out.println("");
    out.println(Intl.intl("***SUMMARY***SUMMARY***SUMMARY***SUMMARY***SUMMARY***"));
    out.println("");
    out.printf( Intl.intl("Simulation:         %s%n"), getBaseName());
    out.printf( Intl.intl("Version:            %s%n"), "2015.1.0515");
    out.printf( Intl.intl("Mode:               %s%n"), getModeDesc());
    out.printf( Intl.intl("Total Occupants:    %d%n"), kb.getOccs().size());

    if(!kb.getActiveAgents().isEmpty()) {
      int numNotFinished = kb.getActiveAgents().size();
      out.printf( Intl.intl("  Exited:           %d%n"), kb.getOccs().size() - numNotFinished);
      out.printf( Intl.intl("  Did not Finish:   %d%n"), numNotFinished);
    }

    out.printf( Intl.intl("Exit Times (s):    %n"));
    out.printf( Intl.intl("  Min:              %1.1f%n"), statsET.min);
    out.printf( Intl.intl("  Max:              %1.1f%n"), statsET.max);
    out.printf( Intl.intl("  Average:          %1.1f%n"), statsET.avg);
    out.printf( Intl.intl("  StdDev:           %1.1f%n"), statsET.stddev);
    out.println("");
    out.printf( Intl.intl("[Components] All:   %d%n"), kb.getNodes().size());
    out.printf( Intl.intl("[Components] Doors: %d%n"), kb.getDoorNodes().size());
    out.printf( Intl.intl("Triangles:          %d%n"), kb.getMesh().getTris().length);
    out.printf( Intl.intl("Startup Time:       %1.1fs%n"), tStartup);
    out.printf( Intl.intl("CPU Time:           %1.1fs%n"), tSim);
    out.println("");
    out.println(Intl.intl("           ROOM/DOOR   FIRST IN   LAST OUT  TOTAL USE  FLOW AVG."));
    out.println(Intl.intl("                         (s)        (s)      (pers)    (pers/s) "));
    out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));
    for( ANode node : kb.getNodes() ) {
      double firstUse = node.getTimeFirstPersonEntered();
      double lastUse = node.getTimeLastPersonExited();
      int totalUse = node.getTotalUsage();
      String flow = "         ";
      if( kb.getDoorNodes().contains(node) &&
          1.0 < (lastUse-firstUse) ) // don't include if used less than a second
      {
        flow = String.format("%9.2f", totalUse / (lastUse-firstUse));
      }
      out.printf("%-20s  %9.1f  %9.1f  %9d  %s%n",
              node.name,
              firstUse,
              lastUse,
              totalUse,
              flow);
    }
    out.println(Intl.intl("--------------------  ---------  ---------  ---------  ---------"));
  }

  private String getBaseName() {
    String path = d_param.out_snapshot_base;
    // Text after the last separator; with no separator, lastIndexOf gives -1 and the whole string
    // is kept.
    return path.substring(path.lastIndexOf(System.getProperty("file.separator"))+1);
  }

  private String getModeDesc() {
    if(d_param.reactive_steering) {
      // Flow-limited only when the queuing door count equals the count of all doors.
      if( d_kb.getQueuingDoors().size() == d_kb.getDoorNodes().size() ) {
        return Intl.intl("Steering (Flow-limited)");
      }
      return Intl.intl("Steering");
    } else if(d_param.handle_collisions) {
      return Intl.intl("SFPE (Prevent Collisions)");
    } else {
      return Intl.intl("SFPE (Basic)");
    }
  }

  private List<OccAgent> getInvalidAgents(double dt) {
    // The occupant finder is refreshed first; an agent is flagged if it clips a boundary or
    // overlaps another within 0.01.
    d_kb.updateOccFinder(dt); // need to update OccFinder to check for invalid positions

    // check for overlaps
    List<OccAgent> ret = new ArrayList<OccAgent>();
    for( OccAgent occ : d_occAgents ) {
      if( occ.clipsBoundary(d_kb) || d_kb.occOverlapsOthers(occ, occ.getPos(), 0.01) ) {
        ret.add(occ);
      }
    }

    return ret;
  }

  private void writeMeta(long ts, double simTime, double dt, double wallTime, StuckChecker stuckChecker) {
    postMessage(mkMetaMap(ts, simTime, wallTime, dt, stuckChecker));
  }

  /**
   * Packs min, max and average distance to goal into x, y and z. Agents without a path follow are
   * skipped, and an empty list or no agent with a path gives all zeros.
   */
  private Point3d getAllDTGs(List<OccAgent> agents) {
    if(agents.isEmpty()) return new Point3d();
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    double sum = 0;
    int n=0;
    
    for (OccAgent agent : agents) {
      if (agent.getPathFollow() == null) continue;
      n++;
      double dtg = GoalUtil.distToGoal(agent);
      min = Math.min(dtg, min);
      max = Math.max(dtg, max);
      sum += dtg;
    }

    if(0 == n) {
      return new Point3d(0,0,0);
    } else {
      return new Point3d(min, max, sum/n);
    }
  }

  private Map<String, Object> mkMetaMap(long ts, double simTime, double wallTime, double dt, StuckChecker stuckChecker) {
    Map<String, Object> ret = new Hashtable<String, Object>();
    ret.put(META_TIME_TS, ts);
    ret.put(META_TIME_SIM, simTime);
    ret.put(META_TIME_WALL, wallTime);
    ret.put(META_TIME_DT, dt);
    ret.put(META_OCCS_REM, d_kb.getActiveAgents().size());
    Point3d dtgs = getAllDTGs(d_occAgents);
    ret.put(META_DTG_MIN, dtgs.x);
    ret.put(META_DTG_MAX, dtgs.y);
    ret.put(META_DTG_AVG, dtgs.z);
    // Calling isStuck also advances the checker's comparison window.
    ret.put(META_STUCK_STATUS, stuckChecker.isStuck(this));
    return ret;
  }
  

  /**
   * Collects mesh vertices, edges, triangles, agents and node density fields, then renders them on
   * the AWT event thread. When called from another thread, the engine blocks until rendering ends.
   * The engine lock keeps a window close from clearing the view mid-render.
   */
  private void updateVis() {
    d_ticks.begin("RENDERER");
    if(d_param.show_vis) {
      final List<Object> allRender = new ArrayList<>();
      allRender.addAll(Arrays.asList(d_kb.getMesh().getVerts()));
      allRender.addAll(Arrays.asList(d_kb.getMesh().getEdges()));
      allRender.addAll(Arrays.asList(d_kb.getMesh().getTris()));
      allRender.addAll(d_occAgents);
      for(ANode node : d_kb.getNodes()) {
        allRender.add(node.getDensityField());
      }
      try {
        if( !EventQueue.isDispatchThread() ) {
          EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
              synchronized (Engine.this) {
                if( null != d_glView ) {
                  d_glView.render(allRender);                  
                }
              }
            }
          });
        } else {
          synchronized (this) {
            if( null != d_glView ) {
              d_glView.render(allRender);              
            }
          }
        }
      } catch (InvocationTargetException e) {
        // don't care
        e.printStackTrace();
      } catch (InterruptedException e) {
        // don't care
        e.printStackTrace();
      }
    }
    d_ticks.end("RENDERER");
  }

  /**
   * Base for the parallel stages: agents already done are skipped, so every stage ignores finished
   * agents.
   */
  @SuppressWarnings("serial")
  private abstract static class AAgentProc<T extends IAgent> implements MTListProcessor.IProc<T> {
    private final Engine d_engine;
    public AAgentProc(Engine engine) {
      d_engine = engine;
    }
    @Override
    public void process(T t, int index, int slot) {
      if(!t.isDone()) {
        process(d_engine, t, index, slot);
      }
    }
    protected abstract void process(Engine engine, T t, int index, int slot);
  }

  @SuppressWarnings("serial")
  private static class InitProc<T extends IAgent> extends AAgentProc<T> {
    /**
     * Workers add to this concurrently, hence the synchronized wrapper; the linked set keeps the
     * order of insertion.
     */
    public final Set<T> failed;
    public InitProc(Engine engine) {
      super(engine);
      failed = Collections.synchronizedSet(new LinkedHashSet<T>());
    }

    @Override
    protected void process(Engine engine, T t, int index, int slot) {
      if(!t.init(engine.d_kb, engine.d_kb.getParams())) {
        failed.add(t);
      }
    }
  }

  @SuppressWarnings("serial")
  private static class UpdateProc<T extends IAgent> extends AAgentProc<T> {
    /**
     * Fixed by prepare before each pass, so all agents in one update share a dt.
     */
    private double dt;
    public UpdateProc(Engine engine) {
      super(engine);
    }

    public void prepare(Engine engine) {
      dt = engine.d_dt.doubleValue();
    }

    @Override
    protected void process(Engine engine, T t, int index, int slot) {
      t.update( engine.d_kb, engine.d_kb.getParams(), dt);
    }
  }

  @SuppressWarnings("serial")
  private static class PreMoveProc<T extends IAgent> extends AAgentProc<T> {
    /**
     * Written by the engine loop before each steering pass.
     */
    private double d_dt;
    public PreMoveProc(Engine engine, double dt) {
      super(engine);
      d_dt = dt;
    }

    @Override
    protected void process(Engine engine, T t, int index, int slot) {
      t.preMove(engine.d_kb, engine.d_kb.getParams(), d_dt);
    }
  }

  @SuppressWarnings("serial")
  private static class AiUpdateProc extends AAgentProc<OccAgent> {
    public AiUpdateProc(Engine engine) {
      super(engine);
    }

    @Override
    protected void process(Engine engine, OccAgent t, int index, int slot) {
      // Each active agent runs its own AI core, which gets the engine and the KB.
      t.getAiCore().update(engine, engine.d_kb, t);
    }
  }
  
  /**
   * Compares per-agent progress notes taken more than 10 sim seconds apart. The run counts as
   * stuck only if the same number of agents is active and none has made progress. Example: a
   * baseline taken at t=0 is compared at the first meta write after t=10.
   */
  private static class StuckChecker {
    private static final double T_STUCK_CHECK = 10;
    private Map<OccAgent, IProgressNote> d_occProgress;
    private double d_lastCheckTime;
    private boolean d_stuck;
    
    public StuckChecker() {
      d_occProgress = null;
      d_lastCheckTime = Double.NaN;
      d_stuck = false;
    }
    
    private void update(Engine e) {
      if(null == d_occProgress) {
        d_occProgress = getCurrentProgress(e.getKB());
      }
      double t = e.t();
      // NaN marks that no check has happened yet, so the first call only records a baseline.
      if(Double.isNaN(d_lastCheckTime)) {
        d_lastCheckTime = t;
      }
      
      // update stuck
      if((t-d_lastCheckTime) > T_STUCK_CHECK) {
        Map<OccAgent, IProgressNote> next = getCurrentProgress(e.getKB());
        d_stuck = checkStuck(e, t, next);
        d_lastCheckTime = t;
        d_occProgress = next;
      }
    }
    
    private Map<OccAgent, IProgressNote> getCurrentProgress(KB kb) {
      // Keyed by agent identity, not equals.
      Map<OccAgent, IProgressNote> out = new IdentityHashMap<>();
      for(OccAgent a : kb.getActiveAgents()) {
        out.put(a, a.getProgress(kb));
      }
      return out;
    }
    
    private boolean checkStuck(Engine e, double t, Map<OccAgent, IProgressNote> next) {
      // no active agents, or agents have finished since the last check
      if(0 == next.size() ||
          d_occProgress.size() != next.size())
      {
        return false;
      }
      for(Map.Entry<OccAgent, IProgressNote> entry : d_occProgress.entrySet()) {
        OccAgent a = entry.getKey();
        IProgressNote hist = entry.getValue();
        IProgressNote curr = next.get(a);
        // Agents missing from the newer notes are skipped; any single agent that made progress
        // clears the stuck state.
        if(null != curr && curr.isMakingProgress(e.getKB(), a, hist)) {
          // we know that this agent has made enough progress
          return false;
        }
      }
      // if we made it out of the above loops, all agents
      // are not making progress
      return true;
    }
    
    public boolean isStuck(Engine e) {
      update(e);
      return d_stuck;
    }
  }
}
