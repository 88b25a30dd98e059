/*
 * Reads a sectioned text simulation description into a KB and its Param. run() walks the input
 * line by line, and each bracketed header switches which handler the following lines go to.
 * Sections that need the finished navigation mesh (edges, profiles, occupants, events) are only
 * buffered as raw strings. finishParsing() then builds the mesh and parses those buffers in
 * dependency order. Most handlers split a line with getTokens and step through the tokens with
 * TokenIterator, while the parsed version number and the file-order triangle map carry state
 * between calls; construct, call run() once, then read getKB() and getParam().
 */
package inferno.parse2;

import inferno.data2.ANode;
import inferno.data2.Blockage;
import inferno.data2.Camera;
import inferno.data2.DoorDir;
import inferno.data2.Elevator;
import inferno.data2.ElevatorLevel;
import inferno.data2.ITimeEstimate;
import inferno.data2.Material;
import inferno.data2.Mesh;
import inferno.data2.MeshBuilder;
import inferno.data2.OccPriority;
import inferno.data2.Occupant;
import inferno.data2.Region;
import inferno.data2.SpeedModifier;
import inferno.data2.Terrain;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.PointGoal;
import inferno.data2.ai.RoomGoal;
import inferno.data2.ai.WaitGoal;
import inferno.data2.ai.WaitIntervalGoal;
import inferno.data2.ai.WaitTime;
import inferno.data2.ai.WaitUntilInsideGoal;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;
import inferno.sim.ElevatorControl;
import inferno.sim.EngineOp;
import inferno.sim.IDoorFlowrate;
import inferno.sim.KB;
import inferno.sim.OccAdder;
import inferno.sim.Param;
import inferno.sim.steering.ITpSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import javax.vecmath.Color3b;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;

import javax.measure.unit.SI;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import thunderheadeng.geometry.AABox;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.theUtil;

/**
 * Parser for the sectioned text simulation file format.
 */
public class SimpleParser {
    
    /**
     * Sections of the file; a header line "[name]" selects the constant whose token equals name
     * ignoring case, and UNKNOWN covers any unmatched header so its lines are only reported.
     */
    private static enum State {
        UNKNOWN(""),
        VERSION("version"),
        PARAM("param"),
        MATERIALS("materials"),
        NODES("nodes"),
        DOORS("doors"),
        STAIRS("stairs"),
        OCCS("occupants"),
        VERTS("verts"),
        NAVMESH("navmesh"),
        GEOMMESH("geommesh"),
        PROFILES("profiles"),
        EDGES("edges"),
        FLOORS("floors"),
        ELEVATOR_DISCHARGE("elevator-discharge"),
        ELEVATOR_LEVEL_DATA("elevator-level-data"),
        ELEVATOR_LINKS("elevator-links"),
        ELEVATOR_PRIORITY("elevator-priority"),
        BLOCKAGES("blockages"),
        CAMERAS("cameras"),
        EVENTS("events"),
        JSON("json"),
        META("meta"),
        CURVES("curves");
        
        public final String token;
        
        private State(String p_token) {
            token = p_token;
        }
    }
    
    /**
     * Format versions compared against the number read from the version section; d_version is
     * tested with == and with >= or > against these, so order matters: version 1 takes "ca" as
     * red, later ones take "cr", and blockage lines carry a material index only from VERSION_004
     * on.
     */
    private static final int VERSION_001      = 1;
    private static final int VERSION_002      = 2;
    private static final int VERSION_003      = 3;
    private static final int VERSION_004      = 4;
    public static final int  VERSION_005      = 5;
    public static final int  VERSION_006      = 6;
    
    // events
    private static final String CMD_ADD_BLOCKAGE = "add_blockage";
    private static final String CMD_REMOVE_BLOCKAGE = "remove_blockage";
    private static final String CMD_OPEN_DOOR = "open_door";
    private static final String CMD_CLOSE_DOOR = "close_door";
    private static final String CMD_SET_SPEED_MOD = "set_speed_mod";
    
    private final InputStream d_is;
    private final KB d_kb;
    private final Param d_param;
    
    /**
     * Count and text of the most recently read line, kept so a caller can report where a parse
     * failed after run() throws.
     */
    private long d_lastLineN;
    private String d_lastLine;
    
    /**
     * Starts at VERSION_001, so a file without a version section is read with version-1 token
     * rules.
     */
    private int d_version = VERSION_001;

    // terrain used for navmesh triangles marked as stairs
    private final Terrain d_stairTerrain = new Terrain(7.0, 11.0);

    // set of MTris in file order
    private Map<Integer, MeshBuilder.MTri> d_triFileOrder;
    
    /**
     * Value-keyed pool so occupants with equal colour components end up holding the same Color3b
     * instance.
     */
    private Map<Color3b, Color3b> d_colorPool;
    
    
    /**
     * The KB is created here around this parser's own Param, so values set from the param section
     * are seen by the KB that the rest of parsing fills.
     */
    public SimpleParser(InputStream p_is) {
        d_is = p_is;
        d_lastLineN = 0;
        d_lastLine = null;
        d_param = new Param();
        d_kb = new KB(d_param);
        
        d_triFileOrder = new HashMap<Integer, MeshBuilder.MTri>();
        d_colorPool = new HashMap<Color3b, Color3b>();
    }
    
    public KB getKB() {
        return d_kb;
    }
    
    public Param getParam() {
        return d_param;
    }

    public long getLastLineN() {
        return d_lastLineN;
    }
    
    public String getLastLine() {
        return d_lastLine;
    }

    /**
     * Reads the whole stream and then calls finishParsing; because finishParsing builds the mesh
     * from the navmesh builder, the input needs a navmesh section with at least one triangle line.
     * Sections that do not need the mesh (nodes, doors, stairs, elevators, blockages, cameras,
     * JSON, meta) take effect at once, so nodes must appear before any section that refers to them
     * by index.
     */
    public void run() throws Exception {
        State s = State.UNKNOWN;
        Scanner scanner = new Scanner(d_is,"UTF-8");
        
        List<Point3d> verts = new ArrayList<Point3d>();
        MeshBuilder navmeshB = null, geommeshB = null;
        List<List<IGoal>> profiles = new ArrayList<List<IGoal>>();
        List<Material> mats = new ArrayList<Material>();
        List<IFunction1d> curves = new ArrayList<IFunction1d>();
        List<String> edges = new ArrayList<String>();
        
        // these sections are buffered and parsed once the mesh is built
        List<String> occs = new ArrayList<String>();
        List<String> occProfileSpecs = new ArrayList<String>();
        List<String> eventSpecs = new ArrayList<String>();
        
        while (scanner.hasNext()) {
            // Lines are trimmed before testing, so indented comments, headers and blank lines are
            // recognised too.
            String line = scanner.nextLine().trim();
            ++d_lastLineN;
            d_lastLine = line;
            
            if (line.length() == 0) {
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            // The header text is taken as everything between the first and last character, so
            // "[Navmesh]" selects NAVMESH; once a header is read, every later line goes to that
            // section until the next header.
            if (line.startsWith("[")) {
                // new section
                s = State.UNKNOWN;
                String section = line.substring(1,line.length()-1);
                for (State s0 : State.values()) {
                    if (s0.token.equalsIgnoreCase(section)) {
                        s = s0;
                        break;
                    }
                }
                
                String msg = "";
                if (s != State.UNKNOWN) {
                    msg = "reading " + s.token;
                } else {
                    msg = "Unrecognized section: " + line;
                }
                System.out.println(msg);
                
                continue;
            }
            
            // Each builder is created lazily at the first data line of its section and given the
            // vertex list gathered from verts lines so far, so vertices are expected before
            // triangles.
            if (s == State.NAVMESH && navmeshB == null) {
                navmeshB = new MeshBuilder(verts);
            } else if (s == State.GEOMMESH && geommeshB == null) {
                geommeshB = new MeshBuilder(verts);
            }
            
            
            switch (s) {
                case VERSION: {
                    d_version = parseVersion(line);
                    break;
                }

                // Materials and curves are kept in file order, so a blockage material index or an
                // occupant "fundamental" value is a 0-based position in these lists.
                case MATERIALS:
                    mats.add(parseMat(line));
                    break;
                    
                case CURVES:
                    curves.add(parseCurve(line));
                    break;

                case NODES:
                    parseNode(line);
                    break;

                case DOORS:
                    parseDoor(line);
                    break;

                // Buffered: handled in finishParsing after the mesh exists.
                case OCCS:
                    occs.add(line);
                    break;

                case VERTS:
                    verts.add(parseVert(line));
                    break;

                case NAVMESH:
                    parseMeshTri(navmeshB, line);
                    break;

                case GEOMMESH:
                    parseMeshTri(geommeshB, line);
                    break;

                case PARAM:
                    parseParam(line);
                    break;

                case PROFILES:
                    occProfileSpecs.add(line);
                    break;

                case EDGES:
                    edges.add(line);
                    break;

                case STAIRS:
                    parseStair(line);
                    break;
                    
                case ELEVATOR_DISCHARGE:
                    parseElevator(line);
                    break;

                case ELEVATOR_LEVEL_DATA:
                    parseElevatorLevelData(line);
                    break;

                case ELEVATOR_LINKS:
                    parseElevatorLink(line);
                    break;

                case ELEVATOR_PRIORITY:
                    parseElevatorPriority(line);
                    break;

                // Blockages are parsed immediately, but their triangle numbers are file positions
                // until finishParsing remaps them.
                case BLOCKAGES:
                    parseBlockage(line, mats);
                    break;

                case CAMERAS:
                    parseCamera(line);
                    break;

                case EVENTS:
                    eventSpecs.add(line);
                    break;

                case JSON:
                    parseJSON(line);
                    break;

                case META:
                    parseMeta(line);
                    break;
                    
                case UNKNOWN:
                    System.out.println("Ignoring Line: " + line);
                    break;
            }
        }
        
        // The geommesh builder is filled from its section but never passed on.
        if (geommeshB != null) {
            System.err.println("WARNING: Section geommesh is deprecated and will be ignored.");
        }

        finishParsing(navmeshB, profiles, curves, edges, occs, 
                occProfileSpecs, eventSpecs);
    }
    
    /**
     * Order is required: blockage triangle ids are remapped and edges added before finish() builds
     * the mesh; profiles are parsed after setMesh because GOTO POINT looks triangles up on the
     * mesh; occupants come after profiles because they index them; events come after d_kb.init()
     * and read blockages and mesh triangles.
     */
    public void finishParsing(MeshBuilder p_navmeshB, List<List<IGoal>> p_profiles, List<IFunction1d> p_curves,
            List<String> p_edges, List<String> p_occs, 
            List<String> p_occProfileSpecs, List<String> p_eventSpecs) throws IOException {

        // update blockage ids
        for (Blockage b : d_kb.getBlockages()) {
            // The array is rewritten in place. Example: a blockage listing 4 gets the index that
            // the builder reports for the fifth triangle successfully added from the navmesh
            // section.
            int[] trids = b.getTriIds();
            for (int i = 0; i < trids.length; i++) {
                int k = trids[i];
                trids[i] = p_navmeshB.indexOf(d_triFileOrder.get(k));
            }
        }

        // edges must be parsed after triangles
        for (String str : p_edges) {
            parseEdge(p_navmeshB, str);
        }
        
        // The built mesh is installed on the KB before anything below asks d_kb.getMesh().
        Mesh mesh = p_navmeshB.finish(new ArrayList<>(), new ConstantUnitSrc(SI.METER));
        d_param.out.println("mesh has "+mesh.getTris().length+" triangles");
        d_kb.setMesh(mesh);
        
        for (String str : p_occProfileSpecs) {
            p_profiles.add(parseOccProf(str));
        }
        
        // Both generators use the fixed seed 0, so the same file always gives the same default
        // seeds and priorities. A draw happens only for an occupant that is added and lacks an
        // explicit rseed or priority, so adding such a key to one occupant changes the defaults of
        // all later ones.
        Random randSeed = new Random(0);
        Random randPrio = new Random(0);
        OccAdder occAdder = new OccAdder(d_kb.getMesh());
        for (String str : p_occs) {
            Occupant occ = parseOcc(str, occAdder, randSeed, randPrio, p_profiles, p_curves);
            // A rejected occupant is reported and skipped; the rest continue to load.
            if (occ == null) {
                System.err.println("Invalid occupant specified: "+str);
            }
        }
        occAdder.finish(d_kb);
        
        d_kb.init();
        
        for (String str : p_eventSpecs) {
            parseEvent(str);
        }
    }

    /**
     * The version section holds a bare integer; a later version line overwrites an earlier one.
     */
    public int parseVersion(String p_line) {
        int version = Integer.parseInt(p_line);
        return version;
    }
    
    /**
     * Format: "name refrac scatterDiam", optionally after a "key:" prefix that getTokens drops.
     */
    public Material parseMat(String line) {
        String[] tkns = getTokens(line,true);
        String name = tkns[0];
        double refrac = Double.parseDouble(tkns[1]);
        double scatterDiam = Double.parseDouble(tkns[2]);
        
        return new Material(name, refrac, scatterDiam);
    }
    
    /**
     * Splits on spaces and '=' so "type=1d format=pw extrapolate=true 0 1 2 3" reads the options
     * and then the pairs (0,1) and (2,3), giving xs [0,2] and ys [1,3]. Only type 1d and format pw
     * are accepted; any other value throws.
     */
    public IFunction1d parseCurve(String p_line) throws IOException {
        TokenIterator it = new TokenIterator(getTokens(p_line, " =", true));
        
        boolean extrapolate = false;
        loop: while (it.hasMore()) {
            String k = it.next();
            switch (k.toLowerCase()) {
                case "type":
                    String type = it.next();
                    switch (type.toLowerCase()) {
                        case "1d":
                            break;
                        
                        default:
                            throw new IOException(String.format("Unknown curve type: %s", type));
                    }
                    break;
                    
                case "format":
                    String format = it.next();
                    switch (format.toLowerCase()) {
                        case "pw":
                            break;
                            
                        default:
                            throw new IOException(String.format("Unknown curve format: %s", format));
                    }
                    break;
                    
                case "extrapolate":
                    extrapolate = Boolean.parseBoolean(it.next());
                    break;
                    
                // The first token that is not an option key is the first x value, so it is pushed
                // back before reading pairs.
                default:
                    it.rewind(1);
                    break loop;
            }
        }
        
        List<Double> xs = new ArrayList<Double>();
        List<Double> ys = new ArrayList<Double>();
        // Values are consumed in x,y pairs; an odd count makes the final nextDouble read past the
        // token list and throw.
        while (it.hasMore()) {
            xs.add(it.nextDouble());
            ys.add(it.nextDouble());
        }
        
        IFunction1d f = new PiecewiseFunction1d(theUtil.toDoubleArray(xs), 
                theUtil.toDoubleArray(ys), extrapolate);
        
        return f;
    }

    /**
     * Nodes are appended in file order, and that 0-based position is how every other section
     * refers to a node.
     */
    public void parseNode(String p_line) {
        String nm = getTokens(p_line,true)[0];
        ANode nd = new ANode(nm);
        d_kb.addNode(nd);
    }

    /**
     * Format: node index, width, left node index or "-", right node index or "-", flow rate or
     * "-", then an optional direction; "-" on either side leaves that neighbour null.
     */
    public void parseDoor(String p_line) throws IOException {
        TokenIterator it = new TokenIterator(getTokens(p_line, true));
        
        int           nodeix = it.nextInt();
        ANode         node = d_kb.getNodes().get(nodeix);
        
        double        width = it.nextDouble();
        
        String        lix = it.next();
        ANode         l = null;
        if (!lix.equals("-")) {
            l = d_kb.getNodes().get(Integer.parseInt(lix));
        }
        
        String        rix = it.next();
        ANode         r = null;
        if (!rix.equals("-")) {
            r = d_kb.getNodes().get(Integer.parseInt(rix));
        }
        
        IDoorFlowrate doorFlow = parseFlowrate(it);

        DoorDir       dir = parseDoorDir(it);
        
        node.createDoorQueueData(d_kb, getParam(), l, r, doorFlow, width);
        node.setDoorDir(dir);
    }
    
    /**
     * "-" gives null; a value that parses as infinite (for example "Infinity") gives the unlimited
     * rate; any other number gives a fixed rate, and a non-number throws NumberFormatException.
     */
    private IDoorFlowrate parseFlowrate(TokenIterator it) throws IOException {
        String tkn = it.next();
        if (tkn.equals("-")) {
            return null;
        }
        
        Double val = Double.parseDouble(tkn);
        return Double.isInfinite(val) ? 
                IDoorFlowrate.UNLIMITED :
                new IDoorFlowrate.Fixed(val);
    }
    
    /**
     * A missing token and "-" both give null, "dir+" and "dir-" map to the two directions, and
     * anything else is rejected with an IOException.
     */
    private DoorDir parseDoorDir(TokenIterator it) throws IOException {
        if (!it.hasMore()) {
            return null;
        }
        
        String tkn = it.next();
        if (tkn.equals("-")) {
            return null;
        }
        
        if (tkn.equals("dir+")) {
            return DoorDir.POSITIVE;
        }
        
        if (tkn.equals("dir-")) {
            return DoorDir.NEGATIVE;
        }

        throw new IOException(String.format("Unknown door direction: %s", tkn));
    }

    /**
     * Format: node index, start elevation, end elevation; the node must already be declared.
     */
    public void parseStair(String p_line) {
        String[] tkns = getTokens(p_line,true);
        int nodeix = Integer.parseInt(tkns[0]);
        ANode node = d_kb.getNodes().get(nodeix);
        double startElev = Double.parseDouble(tkns[1]);
        double endElev = Double.parseDouble(tkns[2]);
        
        node.createStairData(d_kb, startElev, endElev);
    }
    
    /**
     * Tokens, split on space, comma, colon, equals and semicolon after dropping any "key:" prefix,
     * are: id, type, profile index, x y z, then key/value pairs. Returns null when the adder
     * rejects the occupant, in which case no pair after the position is applied.
     */
    public Occupant parseOcc(String p_line, OccAdder p_occAdder, Random p_rand, Random p_prioSeedSrc, List<List<IGoal>> p_profiles, 
                List<IFunction1d> p_curves) {
        String[] tkns = getTokens(p_line, " ,:=;",true);

        int nix = 0;
        String oid = tkns[nix++];
        String ntype = tkns[nix++];
        
        int          ixProfile = Integer.parseInt(tkns[nix++]);
        // This is the shared profile list itself; it is only replaced, never modified, when a
        // delay is added below.
        List<IGoal>  initGoals = p_profiles.get(ixProfile);

        Point3d      pnt = new Point3d(Double.parseDouble(tkns[nix++]), Double.parseDouble(tkns[nix++]),
                Double.parseDouble(tkns[nix++]));

        // Scans pairs for the first "delay" only. A positive delay builds a new list with a
        // WaitGoal in front, so "delay=5" on profile [GOTO EXIT] gives [WAIT 5, GOTO EXIT] for
        // this occupant alone; zero or negative keeps the profile.
        for (int ix = nix; ix < tkns.length-1; ix += 2) {
            if (tkns[ix].equalsIgnoreCase("delay")) {
                double delay = Double.parseDouble(tkns[ix+1]);
                if (0 < delay) {
                    List<IGoal> newGoals = new ArrayList<IGoal>(initGoals.size()+1);
                    newGoals.add(new WaitGoal(delay));
                    newGoals.addAll(initGoals);

                    initGoals = newGoals;
                }
                break;
            }
        }

        Occupant occ = p_occAdder.add(oid, ntype, initGoals, pnt);
        if (occ == null) {
            return occ;
        }

        String key;
        Long seedVal = null;
        double priority = Double.NaN;
        
        // Starts from a clone of the default colour so colour keys only change this occupant's
        // copy.
        Color3b clr = (Color3b)Occupant.DEF_COLOR.clone();
        
        // Reads pairs until fewer than two tokens remain, so a trailing key with no value is
        // dropped.
        while ((nix < tkns.length -1)) {
            key = tkns[nix++];
            final String value = tkns[nix++];
            
            switch (key.toLowerCase()) {
                case "maxvel":
                    occ.maxVel = Float.parseFloat(value);
                    break;
                    
                case "accelfactor":
                    occ.accelFactor = Float.parseFloat(value);
                    break;
                    
                case "radius":
                    occ.radius = Float.parseFloat(value);
                    break;
                    
                case "height":
                    occ.height = Float.parseFloat(value);
                    break;

                // agent drawing color
                case "ca": {
                    if (d_version == VERSION_001)
                        clr.x = parseColorComp(value);
                    break;
                }
                    
                case "cr":
                    if (d_version > VERSION_001)
                        clr.x = parseColorComp(value);
                    break;
                    
                case "cg":
                    clr.y = parseColorComp(value);
                    break;
                    
                case "cb":
                    clr.z = parseColorComp(value);
                    break;
                    
                case "reactime":
                    occ.reacTime = Float.parseFloat(value);
                    break;
                    
                // An explicit seed is kept here and suppresses the random draw below.
                case "rseed":
                    seedVal = new Long(value);
                    break;
                    
                case "priority":
                    priority = Double.parseDouble(value);
                    break;

                case "minsqueezefactor":
                    occ.minSqueezeFactor = Float.parseFloat(value);
                    break;

                case "persisttime":
                    occ.persistTime = Float.parseFloat(value);
                    break;

                case "collisionresponsetime":
                    occ.collisionResponseTime = Float.parseFloat(value);
                    break;

                case "comfortdist":
                    occ.comfortDist = Float.parseFloat(value);
                    break;

                case "slowfactor":
                    occ.slowFactor = Float.parseFloat(value);
                    break;

                case "reqassist":
                    occ.reqAssistedBy = Boolean.parseBoolean(value);
                    break;

                case "canusestairs":
                    occ.canUseStairs = Boolean.parseBoolean(value);
                    break;

                case "obeyonewaydoors":
                    occ.obeyOnewayDoors = Boolean.parseBoolean(value);
                    break;

                case "walkonescalators":
                    occ.walkOnMovingTerrain = Boolean.parseBoolean(value);
                    break;

                // Already applied in the scan before the occupant was added.
                case "delay":
                    // see top of method
                    break;

                case "localqueuetimefactor":
                    occ.localQueueTimeFactor = Double.parseDouble(value);
                    break;

                case "localtraveltimefactor":
                    occ.localTravelTimeFactor = Double.parseDouble(value);
                    break;

                case "tailtimefactor":
                    occ.tailTimeFactor = Double.parseDouble(value);
                    break;

                case "currdoorfactor":
                    occ.currDoorFactor = Double.parseDouble(value);
                    break;

                case "disttravelledfactor":
                    occ.distTravelledFactor = Double.parseDouble(value);
                    break;
                    
                case "boundarylayer":
                    occ.boundaryLayer = Float.parseFloat(value);
                    break;
                    
                // The value is a 0-based index into the curves section.
                case "fundamental":
                    occ.fundamental = p_curves.get(Integer.parseInt(value));
                    break;
                    
                // Unknown keys only print a warning so older or newer files still load.
                default:
                        System.err.printf("warning: %s \"%s\" (ignored)\n",
                                "unknown occupant parameter", key);
                    break;
            }
        }
        
        // colors are pooled so equal colors share one instance
        if (!d_colorPool.containsKey(clr)) {
            d_colorPool.put(clr, clr);
        }
        occ.visColor = d_colorPool.get(clr);

        occ.rseed = seedVal != null ? seedVal : theUtil.randomSeed(p_rand);

        // NaN marks "no priority key given"; only then is a value drawn from the priority
        // generator.
        if (Double.isNaN(priority)) {
            priority = OccPriority.init(0, p_prioSeedSrc.nextDouble());
        }
        occ.priority = priority;
        
        
        return occ;
    }
    
    /**
     * Scales a 0..1 float to 0..255 and narrows through int, so 0.5 gives 127 and 1.0 gives 255,
     * which is stored as the byte -1 with the same eight bits.
     */
    private static byte parseColorComp(String p_value) {
        return (byte)((Float.parseFloat(p_value)) * 255);
    }

    /**
     * Vertices are appended in file order; triangle and edge lines refer to them by that 0-based
     * position.
     */
    public Point3d parseVert(String p_line) {
        String[] tkns = getTokens(p_line,true);
        Point3d vert = 
                new Point3d(Double.parseDouble(tkns[0]), Double.parseDouble(tkns[1]), 
                            Double.parseDouble(tkns[2]));
        return vert;
    }
    
    /**
     * Format: node index, terrain word, three vertex indices. "open" and "stair" select a terrain;
     * any other word passes null. Returns false when the builder rejects the triangle.
     */
    public boolean parseMeshTri(MeshBuilder p_meshB, String p_line) {
        String[] tkns = getTokens(p_line,true);
        String nodeIdx = tkns[0];
        String terrain = tkns[1];
        Terrain ter = null;
        if (terrain.equalsIgnoreCase("open")) {
            ter = Terrain.OPEN;
        } else if (terrain.equalsIgnoreCase("stair")) {
            ter = d_stairTerrain;
        }
        int v1 = Integer.parseInt(tkns[2]);
        int v2 = Integer.parseInt(tkns[3]);
        int v3 = Integer.parseInt(tkns[4]);
        
        MeshBuilder.MTri t;
        int idx = Integer.parseInt(nodeIdx);
        if ((t = p_meshB.addTri(d_kb.getNodes().get(idx), ter, v1, v2, v3)) != null) {
            // The key is the current map size, so only accepted triangles are numbered: if the
            // third triangle line fails, the fourth line takes number 2, and blockage triangle
            // numbers count accepted triangles only.
            d_triFileOrder.put(d_triFileOrder.size(), t);
        } else {
            System.err.printf("[SimpleParser.parseMeshTri()] unable to add triangle %s%n", d_triFileOrder.size());
            return false;
        }
        return true;
    }
    
    
    /**
     * These token readers consume exactly as many tokens as they return values and throw if the
     * line is too short.
     */
    private Point3d parsePoint3d(TokenIterator it) throws IOException {
        return new Point3d(it.nextDouble(), it.nextDouble(), it.nextDouble());
    }
    
    private Vector3d parseVector3d(TokenIterator it) throws IOException {
        return new Vector3d(it.nextDouble(), it.nextDouble(), it.nextDouble());
    }
    
    private Point2d parsePoint2d(TokenIterator it) throws IOException {
        return new Point2d(it.nextDouble(), it.nextDouble());
    }

    private double[] parseDoubles(TokenIterator it, int count) throws IOException {
        double[] vals = new double[count];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = it.nextDouble();
        }
        return vals;
    }
    
    /**
     * Splits a string such as "(1.0, 2.0, 0.0)" on parentheses, spaces and commas and reads the
     * first three fields.
     */
    private static Point3d parsePoint3d(String p_value) {
        List<String> a = CSVLineParser.parse(p_value, "() ,", "");
        return new Point3d(Double.parseDouble(a.get(0)), Double.parseDouble(a.get(1)), Double.parseDouble(a.get(2)));
    }
    
    /**
     * "nearest" and "any" give null, meaning no explicit list; otherwise a text such as "(3, 5)"
     * becomes an unmodifiable collection of those nodes in order.
     */
    private Collection<ANode> parseNodeList(String p_value) {
        Collection<ANode> collNodes = null;
        if (p_value.equalsIgnoreCase("nearest") || p_value.equalsIgnoreCase("any")) {
            // no explicit node list
            collNodes = null;
        } else {
            List<String> a = CSVLineParser.parse(p_value, "() ,", "");
            collNodes = new ArrayDeque<ANode>();
            for (String s : a) {
                collNodes.add(d_kb.getNodes().get(Integer.parseInt(s)));
            }
            collNodes = Collections.unmodifiableCollection(collNodes);
        }
        return collNodes;
    }
    
    private static String format(Point3d p) {
        return String.format("(%.2f, %.2f, %.2f)", p.x, p.y, p.z);
    }
    
    /**
     * Goal syntax is split on spaces and commas with parentheses grouping, so a point like "(1, 2,
     * 0)" stays one token. Recognised forms are GOTO, WAIT, WAIT_INTERVAL, WAIT_TIME and
     * WAIT_UNTIL_INSIDE; any other type returns null.
     */
    private IGoal parseGoal(String p_goal) throws IOException {
        List<String> v = CSVLineParser.parse(p_goal, " ,", "()");
        
        IGoal g = null;
        
        String type = v.remove(0);
        if (type.equalsIgnoreCase("GOTO")) {
            String g_type = v.remove(0);
            
            if (g_type.equalsIgnoreCase("POINT")) {
                Point3d g_pos = parsePoint3d(v.remove(0));
                double tolerance = Double.parseDouble(v.remove(0));
                
                // Point goals are bound to the mesh triangle under the point, which is why
                // profiles are parsed only after the mesh is set.
                Tri t = d_kb.getMesh().getTri(g_pos);
                if (t == null) {
                    throw new IOException(String.format(Intl.intl("GOTO POINT, %s, is not located on navigation mesh."), format(g_pos)));
                }
                
                g = new PointGoal(new ITpSource.ConstTpSource(new TriPoint(t, g_pos)), tolerance);
            }
            else if (g_type.equalsIgnoreCase("OCCUPANT")) {
                int gOcc = Integer.parseInt(v.remove(0));
                double tolerance = Double.parseDouble(v.remove(0));
                
                // The target occupant is given only by number here; the position source reads it
                // from the KB while the goal is used.
                g = new PointGoal(new ITpSource.AgentTpSource(d_kb, gOcc), tolerance);
            }
            else if (g_type.equalsIgnoreCase("EXIT")) {
                Collection<ANode> nodes = parseNodeList(v.remove(0));
                g = new ExitGoal(nodes);
            }
            else if (g_type.equalsIgnoreCase("ROOM")) {
                Collection<ANode> nodes = new ArrayList<ANode>();
                while (!v.isEmpty()) {
                    int i = Integer.parseInt(v.remove(0));
                    nodes.add(d_kb.getNodes().get(i));
                }
                g = new RoomGoal(nodes);
            }
            else {
                Collection<ANode> nodes = parseNodeList(g_type);
                g = new ExitGoal(nodes);
            }
        }
        else if (type.equalsIgnoreCase("WAIT")) {
            // target specs are ignored
            if (v.get(0).equalsIgnoreCase("POINT")) {
                v.remove(0);
                v.remove(0);
            }
            if (v.size() >= 2) {
                v.remove(0);
            }
            
            double delay = Double.parseDouble(v.remove(0));
            g = new WaitGoal(delay);
        }
        else if (type.equalsIgnoreCase("WAIT_INTERVAL")) {
            double interval = Double.parseDouble(v.remove(0));
            g = new WaitIntervalGoal(interval);
        }
        else if (type.equalsIgnoreCase("WAIT_TIME")) {
            double dt = Double.parseDouble(v.remove(0));
            g = new WaitTime(dt);
        }
        else if (type.equalsIgnoreCase("WAIT_UNTIL_INSIDE")) {
            Collection<ANode> nodes = new ArrayList<ANode>();
            while (!v.isEmpty()) {
                int i = Integer.parseInt(v.remove(0));
                nodes.add(d_kb.getNodes().get(i));
            }
            g = new WaitUntilInsideGoal(nodes);
        }
        
        return g;
    }
    
    /**
     * A profile line is a semicolon-separated list of goals, parsed in order; profiles are then
     * indexed by their 0-based line position.
     */
    public List<IGoal> parseOccProf(String p_line) throws IOException {
        String[] tkns = getTokens(p_line,";",true);
        
        List<IGoal> goals = new ArrayList<IGoal>();
        for (String s : tkns) {
            goals.add(parseGoal(s));
        }
        
        return goals;
    }
    
    /**
     * Format: node index, acceleration, max speed, open delay, close delay. Elevators are numbered
     * by the order they are added, which is the index the level, link and priority sections use.
     */
    public void parseElevator(String p_line) throws IOException {
        String[] tkns = getTokens(p_line,true);
        int nodeix = Integer.parseInt(tkns[0]);
        ANode node = d_kb.getNodes().get(nodeix);

        double acceleration = Double.parseDouble(tkns[1]);
        double maxSpeed = Double.parseDouble(tkns[2]);
        double openDelay = Double.parseDouble(tkns[3]);
        double closeDelay = Double.parseDouble(tkns[4]);

        Elevator elevator = new Elevator(node, acceleration, maxSpeed, openDelay, closeDelay);
        d_kb.getElevatorControl().addElevator(elevator);
    }

    /**
     * Format: elevator index, node index, floor, optional area and rate, load weight, overcrowding
     * factor and overcrowding percentage. No "key:" prefix is stripped.
     */
    public void parseElevatorLevelData(String p_line) throws IOException {
        String[] tkns = getTokens(p_line, false);
        int elevatorIndex = Integer.parseInt(tkns[0]);
        int mapIndex = Integer.parseInt(tkns[1]);
        ANode mapNode = d_kb.getNodes().get(mapIndex);

        int floor = Integer.parseInt(tkns[2]);

        int ix = 3;
        // loadArea-related parameters may or may not be set in the file
        double perPurposeArea, perPurposeRate;
        // Seven or more tokens means the optional pair is present; with exactly six, both default
        // to 0 and the remaining three values start at index 3.
        if ((tkns.length >= 7)) {
            perPurposeArea = Double.parseDouble(tkns[ix++]);
            perPurposeRate = Double.parseDouble(tkns[ix++]);
        } else {
            perPurposeArea = 0.0; // defaults
            perPurposeRate = 0.0;
        }

        double loadWeight = Double.parseDouble(tkns[ix++]);
        double overcrowdingFactor = Double.parseDouble(tkns[ix++]);
        double overcrowdingPercentage = Double.parseDouble(tkns[ix++]);

        ElevatorLevel level = new ElevatorLevel(floor, mapNode, perPurposeArea,
                perPurposeRate, loadWeight, overcrowdingFactor, overcrowdingPercentage);
        d_kb.getElevatorControl().getElevator(elevatorIndex).addLevel(level);
    }

    /**
     * Every token on the line is an elevator index, and all of them are linked as one group.
     */
    public void parseElevatorLink(String p_line) throws IOException {
        String[] tkns = getTokens(p_line, false);
        ElevatorControl control = d_kb.getElevatorControl();

        Deque<Elevator> elevatorGroup = new ArrayDeque<>();
        for (String tkn : tkns) {
            elevatorGroup.add(control.getElevator(Integer.parseInt(tkn)));
        }
        d_kb.getElevatorControl().linkElevators(elevatorGroup);
    }

    /**
     * First token is the elevator index; every later token is a floor number put in the
     * top-priority list in file order.
     */
    public void parseElevatorPriority(String p_line) {
        String[] tkns = getTokens(p_line, false);
        int elevatorIndex = Integer.parseInt(tkns[0]);

        List<Integer> topPriorityFloors = new ArrayList<>();
        for (int i = 1; i < tkns.length; i++) {
            topPriorityFloors.add(Integer.parseInt(tkns[i]));
        }

        d_kb.getElevatorControl().getElevator(elevatorIndex).setTopPriorityFloors(topPriorityFloors);
    }
    
    /**
     * Reads up to max integers from what remains; with Integer.MAX_VALUE this means every
     * remaining token.
     */
    private static int[] parseIndexes(TokenIterator it, int max) {
        int[] vals = new int[Math.min(it.getRemaining(), max)];
        for (int i = 0; i < vals.length; i++) {
            vals[i] = it.nextInt();
        }
        return vals;
    }
    
    /**
     * Format: type, a material index only from VERSION_004 on, one numeric argument, then triangle
     * numbers in navmesh file order, which finishParsing rewrites to mesh indices.
     */
    public void parseBlockage(String p_line, List<Material> mats) throws IOException {
        TokenIterator it = new TokenIterator(getTokens(p_line, true));
        
        String type = it.next();
        int materialIx = -1;
        if (d_version >= VERSION_004) {
            materialIx = it.nextInt();
        }
        
        double arg1 = it.nextDouble();
        
        int[] ixs = parseIndexes(it, Integer.MAX_VALUE);
        // Without a material index the blockage has no material.
        Material mat = materialIx == -1 ? null : mats.get(materialIx);
        // The id is the blockage count before adding, so ids match list positions; parseEvent
        // relies on this when a key is a number.
        int id = getKB().getBlockages().size();
        Blockage b = new Blockage(id, type, mat, arg1, ixs);
        getKB().addBlockage(b);
    }
    
    /**
     * Splits also on parentheses so grouped vectors read as plain numbers. Fields: name, "2D"
     * (exact case) for orthographic or anything else for perspective, field of view, location,
     * reference point, up vector, zoom, 2D zoom location and a security flag.
     */
    public void parseCamera(String p_line) throws IOException {
        TokenIterator it = new TokenIterator(getTokens(p_line, " ,()", true));
        Camera c = new Camera(getKB().getCameras().size());

        c.set(Camera.PROP_NAME, it.next());
        Camera.Type ct = it.next().equals("2D") ? Camera.Type.ORTHO : Camera.Type.PERSPECTIVE;
        c.set(Camera.PROP_TYPE, ct);
        c.set(Camera.PROP_FOV, it.nextDouble());
        c.set(Camera.PROP_LOC, parsePoint3d(it));
        c.set(Camera.PROP_REF, parsePoint3d(it));
        c.set(Camera.PROP_UP, parseVector3d(it));
        c.set(Camera.PROP_ZOOM, it.nextDouble());
        c.set(Camera.PROP_ZOOM_LOC, parsePoint2d(it));
        boolean security = it.nextInt() != 0;
        c.set(Camera.PROP_SECURITY, security);
        // A nonzero security flag is followed by a PTZ orientation vector and three groups of
        // three numbers for pan, tilt and zoom.
        if (security) {
            c.set(Camera.PROP_PTZ_ORIENT, parseVector3d(it));
            c.set(Camera.PROP_PAN_INFO, parsePTZSpec(it));
            c.set(Camera.PROP_TILT_INFO, parsePTZSpec(it));
            c.set(Camera.PROP_ZOOM_INFO, parsePTZSpec(it));
        }
        getKB().addCamera(c);
    }
    
    private static Camera.PTZSpec parsePTZSpec(TokenIterator it) {
        return new Camera.PTZSpec(it.nextDouble(), it.nextDouble(), it.nextDouble());
    }
    
    /**
     * Meta lines are kept whole.
     */
    public void parseMeta(String p_line) {
        getKB().addMetaData(p_line);
    }
    
    /**
     * Format: time, command, then command arguments. Runs after KB.init(), so the events are
     * scheduled on an initialised KB and speed-modifier triangle numbers are final mesh indices,
     * not navmesh file order.
     */
    public void parseEvent(String p_line) throws IOException {
        BitSet shouldQuote = new BitSet();
        List<String> all = CSVLineParser.parse(p_line, " ,", "\"", shouldQuote);
        TokenIterator it = new TokenIterator(all);
        
        double time = it.nextDouble();
        
        String cmd = it.next();
        
        if (cmd.equalsIgnoreCase(CMD_ADD_BLOCKAGE)) {
            // Bit 2 of shouldQuote belongs to the third token, the blockage key; a quoted key is
            // looked up by name only, so "3" with quotes finds a blockage named 3.
            List<Blockage> blockages = findBlockages(it.next(), shouldQuote.get(2));
            for (Blockage b : blockages) {
                d_kb.addEvent(time, new EngineOp.AddBlockage(b));
            }
        }
        else if (cmd.equalsIgnoreCase(CMD_REMOVE_BLOCKAGE)) {
            List<Blockage> blockages = findBlockages(it.next(), shouldQuote.get(2));
            for (Blockage b : blockages) {
                d_kb.addEvent(time, new EngineOp.RemoveBlockage(b));
            }
        }
        else if (cmd.equalsIgnoreCase(CMD_OPEN_DOOR) ||
                 cmd.equalsIgnoreCase(CMD_CLOSE_DOOR)) {
            int nodeIx = it.nextInt();
            ANode node = d_kb.getNodes().get(nodeIx);
            
            // Opening passes a null estimate and closing passes FOREVER to the same operation.
            ITimeEstimate closeEst = cmd.equalsIgnoreCase(CMD_OPEN_DOOR) ? null : ITimeEstimate.FOREVER;
            d_kb.addEvent(time, new EngineOp.SetDoorClosed(node, closeEst));
        }
        else if (cmd.equalsIgnoreCase(CMD_SET_SPEED_MOD)) {
            String modName = it.next();
            double val = it.nextDouble();
            SpeedModifier.Type modType;
            if (modName.equalsIgnoreCase("CONSTANT")) {
                modType = SpeedModifier.Type.CONSTANT;
            }
            else if (modName.equalsIgnoreCase("FACTOR")) {
                modType = SpeedModifier.Type.FACTOR;
            }
            else {
                throw new IOException(String.format(Intl.intl("Invalid speed modifier type: %s"), modName));
            }
            SpeedModifier sm = new SpeedModifier(modType, val);
            
            int[] trids = parseIndexes(it, Integer.MAX_VALUE);
            List<Tri> tris = getTris(trids);
            d_kb.addEvent(time, new EngineOp.SetSpeedModifier(tris, sm));
        }
        else {
            // Unknown commands fail with an unchecked exception, unlike the IOExceptions elsewhere
            // here.
            throw new IllegalArgumentException("Unknown Command: " + cmd);
        }
    }

    public void parseJSON(String p_line) throws IOException {
        parseJSON(d_kb, p_line);
    }
    
    /**
     * The line is a single JSON object; only "density-regions" is read, with the region type taken
     * from the root "type" key. A missing type means speed, "comfort_dist" selects comfort
     * distance, and any other type skips every region on the line.
     */
    public static void parseJSON(KB kb, String line) throws IOException {
        JSONObject root = (JSONObject)JSONValue.parse(line);
        
        // parse density regions
        Object drs = root.get("density-regions");
        if (drs != null) {
            JSONArray regions = (JSONArray)drs;
            String drtName = (String)root.get("type");
            KB.DensityRegionType drt;
            if ((drtName == null) || drtName.equalsIgnoreCase("speed")) {
                drt = KB.DensityRegionType.SPEED;
            }
            else if (drtName.equalsIgnoreCase("comfort_dist")){
                drt = KB.DensityRegionType.COMFORT_DIST;
            }
            else {
                System.err.printf("Unknown density region type: %s. Skipping density region.%n",
                        drtName);
                return;
            }
            
            // Each region gives a name and "min" and "max" corner strings such as "(0,0,0)", which
            // become an axis-aligned box.
            for (Iterator<JSONObject> it = regions.iterator(); it.hasNext();){
                JSONObject region = it.next();
                String name = (String)region.get("name");
                String min = (String)region.get("min");
                String max = (String)region.get("max");
                Point3d ePMin = parsePoint3d(min);
                Point3d ePMax = parsePoint3d(max);

                Region r = new Region(name, new AABox(ePMin, ePMax));
                kb.addDensityRegion(r, drt);
            }
        }
    }
    
    /**
     * An unquoted key is tried as an id first: "2" with three blockages returns blockage 2, but
     * "7" is out of range and, like a non-number, falls through to a name lookup.
     */
    private List<Blockage> findBlockages(String p_key, boolean p_byName) {
        if (p_byName) {
            return d_kb.getBlockages(p_key);
        }
        
        // try by id, falling back to name
        try {
            int id = Integer.parseInt(p_key);
            if (0 <= id && id < d_kb.getBlockages().size()) {
                return Arrays.asList(d_kb.getBlockages().get(id));
            }
            else {
                // Thrown so the out-of-range case shares the catch below and the name fallback.
                throw new NumberFormatException();
            }
        }
        catch(NumberFormatException e) {
        }
        
        return d_kb.getBlockages(p_key);
    }

    /**
     * Indices are checked against the built mesh's triangle array, and an index outside it throws
     * an IOException.
     */
    private List<Tri> getTris(int[] trids) throws IOException {
        Tri[] tris = d_kb.getMesh().getTris();
        List<Tri> trilst = new ArrayList<Tri>(trids.length);
        for (int id : trids) {
            if (id >= tris.length || id < 0) {
                throw new IOException(String.format(Intl.intl("Invalid tri index: %d"), id));
            }
            
            trilst.add(tris[id]);
        }
        
        return trilst;
    }
    
    /**
     * "door" and "exit_door" lines give a node index and two vertex indices; "boundary" lines give
     * two vertex indices; any other kind throws. Called from finishParsing, so all triangles are
     * already in the builder.
     */
    public void parseEdge(MeshBuilder p_meshB, String p_line) {
        String[] tkns = getTokens(p_line,true);
        if (tkns[0].equalsIgnoreCase("door")) {
            ANode rm1 = d_kb.getNodes().get(Integer.parseInt(tkns[1]));
            int p1 = Integer.parseInt(tkns[2]);
            int p2 = Integer.parseInt(tkns[3]);
            p_meshB.addDoorEdge(rm1, p1, p2 );
        } else if (tkns[0].equalsIgnoreCase("exit_door")) {
            ANode rm1 = d_kb.getNodes().get(Integer.parseInt(tkns[1]));
            int p1 = Integer.parseInt(tkns[2]);
            int p2 = Integer.parseInt(tkns[3]);
            p_meshB.addExitDoorEdge(rm1, p1, p2);
        } else if (tkns[0].equalsIgnoreCase("boundary")) {
            int p1 = Integer.parseInt(tkns[1]);
            int p2 = Integer.parseInt(tkns[2]);
            p_meshB.addBoundaryEdge(p1, p2);
        } else {
            throw new RuntimeException("unknown edge type: "+tkns[0]);
        }
    }
    
    /**
     * The first token is the parameter name and the second its value; with no "key:" stripping, a
     * colon stays part of the tokens.
     */
    public void parseParam(String p_line) {
        String[] tkns = getTokens(p_line,false);
        d_param.set(tkns[0],tkns[1]);
    }
    
    /**
     * With p_checkKey, all text up to the first colon is dropped; a line with no colon keeps its
     * whole text because indexOf gives -1. Double-quoted text stays a single token even when it
     * holds delimiters.
     */
    private String[] getTokens(String p_line, String p_delimSet, boolean p_checkKey) {
        String body = p_line;
        if (p_checkKey) {
            int colIx = p_line.indexOf(':');
            body = p_line.substring(colIx + 1);
        }
        // everything that should be preserved should be in quotes
        List<String> tkns = CSVLineParser.parse(body, p_delimSet, "\"");
        
        return tkns.toArray(new String[tkns.size()]);
    }
    
    private String[] getTokens(String p_line, boolean p_checkKey) {
        return getTokens(p_line, " ,", p_checkKey);
    }
    
    private String[] removeEmpty(String[] p_array) {
        List<String> strs = new ArrayList<String>();
        for (String s : p_array) {
            if (s.length() > 0) {
                strs.add(s);
            }
        }
        return strs.toArray(new String[strs.size()]);
    }
    
    /**
     * Cursor over a token list; next() past the end throws from List.get, which is how short lines
     * surface as errors.
     */
    private static class TokenIterator {
        
        public final List<String> tokens;
        public int                tix;
        
        public TokenIterator(String[] p_tokens) {
            this(Arrays.asList(p_tokens), 0);
        }
        
        public TokenIterator(String[] p_tkns, int p_tix) {
            this(Arrays.asList(p_tkns), p_tix);
        }
        
        public TokenIterator(List<String> p_tokens) {
            this(p_tokens, 0);
        }
        
        public TokenIterator(List<String> p_tkns, int p_tix) {
            tokens = p_tkns;
            tix = p_tix;
        }
        
        public String next() {
            return tokens.get(tix++);
        }
        
        public int nextInt() {
            return Integer.parseInt(next());
        }
        
        public double nextDouble() {
            return Double.parseDouble(next());
        }
        
        public boolean hasMore() {
            return tix < tokens.size();
        }
        
        public int getRemaining() {
            return tokens.size() - tix;
        }
        
        /**
         * Moves the cursor back so tokens already read are read again; parseCurve uses it to
         * return a value it read as a possible key.
         */
        public void rewind(int p_amount) {
            tix -= p_amount;
        }
    }
}
