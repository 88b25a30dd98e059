/*
 * Builds an Engine with visualisation on from the bundled example and checks its debug window. It
 * walks the component tree to find the view, tool bars and buttons, counts exact-colour pixels in
 * screen captures of the view, and clicks buttons on the event thread. Checks that wait on a
 * repaint poll; without a display the test is skipped.
 */
package inferno.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.Param;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.vecmath.Color3b;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import thunderheadeng.gui.guiIntField;

/**
 * The debug window of an engine built with show_vis on the example; needs an X display (Xvfb).
 */
public class GLWindowTest {
  /** The colours of RendTri's room triangles and of RendWingedEdge's inner edges. */
  private static final int ROOM_RGB = 0xe0e0e0, INNER_RGB = 0x999999;

  @Rule
  public TemporaryFolder d_tmp = new TemporaryFolder();

  @Test
  public void windowShowsModelAndTogglesLayers() throws Exception {
    Assume.assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());

    SimpleParser parser;
    try (InputStream in = getClass().getResourceAsStream("/example.txt")) {
      parser = new SimpleParser(in);
      // Sends the run's output files into the temporary folder, which is removed after the test.
      parser.getParam().setOutputBase(d_tmp.getRoot() + "/example");
      parser.run();
    }
    Param param = parser.getParam();
    param.show_vis = true;
    Engine engine = new Engine(null, parser.getKB(), param, null);
    GLWindow win = engine.getGLView();
    try {
      assertNotNull(win);
      assertTrue(engine.isPaused());
      waitFor(win::isShowing);

      // Both tool bars, the view and the control panel.
      List<Component> all = new ArrayList<>();
      collect(win.getContentPane(), all);
      GLView view = find(all, GLView.class);
      assertNotNull(view);
      assertEquals(2, all.stream().filter(c -> c instanceof JToolBar).count());
      assertNotNull(find(all, guiIntField.class));
      // While paused the pause button reads ">"; get() fails the test if no such button exists.
      JButton pause = (JButton) all.stream().filter(c -> c instanceof JButton && ">".equals(((JButton) c).getText()))
          .findFirst().get();
      assertTrue(button(all, "Pan").isSelected());
      assertNotNull(button(all, "Zoom"));

      // The mesh and the occupants appear on screen, the occupants in their colour.
      Color3b c = parser.getKB().getAgents().get(0).getOcc().visColor;
      // Packs the colour into 0xRRGGBB; the masks are needed because byte components are signed,
      // so 200 is stored as -56 and would otherwise spread sign bits over the higher channels.
      int occRgb = (c.x & 0xff) << 16 | (c.y & 0xff) << 8 | (c.z & 0xff);
      Robot robot = new Robot();
      waitFor(() -> countPixels(robot, view, ROOM_RGB) > 1000);
      waitFor(() -> countPixels(robot, view, occRgb) > 50);

      // "Occupants" hides the layer through its filter, and shows it again.
      JToggleButton occ = button(all, "Occupants");
      // Swing components are clicked on the event dispatch thread; the pixel checks still poll,
      // since the view repaints later.
      EventQueue.invokeAndWait(occ::doClick);
      waitFor(() -> countPixels(robot, view, occRgb) == 0);
      EventQueue.invokeAndWait(occ::doClick);
      waitFor(() -> countPixels(robot, view, occRgb) > 50);

      // "Show Tris" starts hidden; selecting it shows the inner edges.
      assertEquals(0, countPixels(robot, view, INNER_RGB));
      EventQueue.invokeAndWait(button(all, "Show Tris")::doClick);
      waitFor(() -> countPixels(robot, view, INNER_RGB) > 0);

      // The pause button resumes and pauses the engine.
      EventQueue.invokeAndWait(pause::doClick);
      // invokeAndWait returns after the click's listeners have run, so the paused state is checked
      // at once.
      assertFalse(engine.isPaused());
      EventQueue.invokeAndWait(pause::doClick);
      assertTrue(engine.isPaused());
    } finally {
      // Disposed on the event thread even when an assertion fails, so no window outlives the test.
      if (win != null) EventQueue.invokeAndWait(win::dispose);
    }
  }

  /**
   * Counts pixels in the view's screen area whose RGB equals rgb exactly, alpha dropped by the
   * mask; whatever lies on screen over the view is what gets counted.
   */
  private static int countPixels(Robot robot, Component view, int rgb) {
    Rectangle r = new Rectangle(view.getLocationOnScreen(), view.getSize());
    BufferedImage img = robot.createScreenCapture(r);
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
    return n;
  }

  /**
   * Polls up to 100 times, 50 ms apart, about 5 seconds, then asserts once more so a condition
   * still false fails the test.
   */
  private static void waitFor(BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(cond.getAsBoolean());
  }

  /**
   * Depth first, each component added before its children, so find returns the first match in that
   * order.
   */
  private static void collect(Container c, List<Component> out) {
    for (Component k : c.getComponents()) {
      out.add(k);
      if (k instanceof Container) collect((Container) k, out);
    }
  }

  private static <T> T find(List<Component> all, Class<T> type) {
    return all.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  /**
   * Only toggle buttons with exactly this text match; get() throws when none does.
   */
  private static JToggleButton button(List<Component> all, String text) {
    return (JToggleButton) all.stream().filter(c -> c instanceof JToggleButton && text.equals(((AbstractButton) c).getText()))
        .findFirst().get();
  }
}
