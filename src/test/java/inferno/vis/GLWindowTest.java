package inferno.vis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import inferno.data2.Tri;
import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.OccAgent;
import inferno.sim.Param;
import inferno.vis.rend.Prim;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendWingedEdge;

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
import org.lwjgl.opengl.GL11;

import thunderheadeng.gui.guiIntField;

/**
 * The debug window of an engine built with show_vis on the example; needs an X display (Xvfb).
 */
public class GLWindowTest {
  @Rule
  public TemporaryFolder d_tmp = new TemporaryFolder();

  @Test
  public void windowShowsModelAndTogglesLayers() throws Exception {
    Assume.assumeTrue(System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());

    SimpleParser parser;
    try (InputStream in = getClass().getResourceAsStream("/example.txt")) {
      parser = new SimpleParser(in);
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
      JButton pause = (JButton) all.stream().filter(c -> c instanceof JButton && ">".equals(((JButton) c).getText()))
          .findFirst().get();
      assertTrue(button(all, "Pan").isSelected());
      assertNotNull(button(all, "Zoom"));

      // The frame holds the mesh and the occupants, and the occupants appear on screen in their colour.
      List<Prim> prims = view.getPrims();
      assertTrue(prims.stream().anyMatch(p -> p.src instanceof Tri));
      assertEquals(4, prims.stream().filter(p -> p.src instanceof OccAgent && p.layers.length == 1
          && p.layers[0] == RendOccAgent.OCC_FILTER.class && p.mode == GL11.GL_TRIANGLE_FAN).count());
      Color3b c = parser.getKB().getAgents().get(0).getOcc().visColor;
      int occRgb = (c.x & 0xff) << 16 | (c.y & 0xff) << 8 | (c.z & 0xff);
      Robot robot = new Robot();
      waitFor(() -> countPixels(robot, view, occRgb) > 50);

      // "Occupants" hides the layer through its filter, and shows it again.
      JToggleButton occ = button(all, "Occupants");
      OccAgent agent = parser.getKB().getAgents().get(0);
      EventQueue.invokeAndWait(occ::doClick);
      assertFalse(view.getFilters().accept(RendOccAgent.OCC_FILTER.class, agent));
      waitFor(() -> countPixels(robot, view, occRgb) == 0);
      EventQueue.invokeAndWait(occ::doClick);
      assertTrue(view.getFilters().accept(RendOccAgent.OCC_FILTER.class, agent));
      waitFor(() -> countPixels(robot, view, occRgb) > 50);

      // "Show Tris" starts hidden; selecting it removes the filter of the inner edges.
      Prim inner = prims.stream().filter(p -> p.layers.length == 1 && p.layers[0] == RendWingedEdge.TRI_OUTLINE_FILTER.class)
          .findFirst().get();
      assertFalse(view.shows(inner));
      EventQueue.invokeAndWait(button(all, "Show Tris")::doClick);
      assertTrue(view.shows(inner));

      // The pause button resumes and pauses the engine.
      EventQueue.invokeAndWait(pause::doClick);
      assertFalse(engine.isPaused());
      EventQueue.invokeAndWait(pause::doClick);
      assertTrue(engine.isPaused());
    } finally {
      if (win != null) EventQueue.invokeAndWait(win::dispose);
    }
  }

  private static int countPixels(Robot robot, Component view, int rgb) {
    Rectangle r = new Rectangle(view.getLocationOnScreen(), view.getSize());
    BufferedImage img = robot.createScreenCapture(r);
    int n = 0;
    for (int y = 0; y < img.getHeight(); y++)
      for (int x = 0; x < img.getWidth(); x++)
        if ((img.getRGB(x, y) & 0xffffff) == rgb) n++;
    return n;
  }

  private static void waitFor(BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
      Thread.sleep(50);
    assertTrue(cond.getAsBoolean());
  }

  private static void collect(Container c, List<Component> out) {
    for (Component k : c.getComponents()) {
      out.add(k);
      if (k instanceof Container) collect((Container) k, out);
    }
  }

  private static <T> T find(List<Component> all, Class<T> type) {
    return all.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
  }

  private static JToggleButton button(List<Component> all, String text) {
    return (JToggleButton) all.stream().filter(c -> c instanceof JToggleButton && text.equals(((AbstractButton) c).getText()))
        .findFirst().get();
  }
}
