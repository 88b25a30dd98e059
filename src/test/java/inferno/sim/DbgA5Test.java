package inferno.sim;

import org.junit.Test;

public class DbgA5Test {
  @Test
  public void dbg() throws Exception {
    String txt = SimLoop.example();
    if (System.getProperty("corr") != null) { java.lang.reflect.Field f = StepTest.class.getDeclaredField("CORRIDOR"); f.setAccessible(true); txt = (String) f.get(null); }
    if (System.getProperty("sfpe") != null) txt = txt.replace("[param]\n", "[param]\nreactive_steering false\n");
    SimLoop loop = new SimLoop(txt, new java.io.File("/tmp/a5dbg"));
    int n = 0;
    while (!loop.kb.getAgents().isEmpty() && loop.t < 60) {
      loop.step();
      if (n++ % 8 == 0) {
        StringBuilder sb = new StringBuilder(String.format("t=%.2f", loop.t));
        for (OccAgent a : loop.kb.getOccs()) sb.append(String.format(" | %s (%.2f,%.2f) v=%.2f %s%s", a.getOcc().name, a.getPos().x, a.getPos().y, a.getVel().length(), a.getOcc().curNode == null ? "-" : a.getOcc().curNode.name, a.isDone() ? " DONE" : ""));
        System.out.println(sb);
      }
    }
    for (inferno.data2.ANode nd : loop.kb.getNodes()) System.out.println(nd.name + " use=" + nd.getTotalUsage() + " first=" + nd.getTimeFirstPersonEntered() + " last=" + nd.getTimeLastPersonExited());
    for (OccAgent a : loop.kb.getOccs()) System.out.println(a.getOcc().name + " exit=" + a.getExitTime() + " dist=" + a.getOcc().totalDistanceMeters);
    loop.kb.getThreadPool().stopAndClearThreads();
  }
}
