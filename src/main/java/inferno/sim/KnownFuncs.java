package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.value.IFunction1d;
import inferno.data2.value.PiecewiseFunction1d;

import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import thunderheadeng.util.theUtil;

/**
 * A helper class for common or "well-known" functions, experimental parameters,
 * or relationships.
 */
@SuppressWarnings("javadoc")
public class KnownFuncs {
  /**
   * The k parameter for open (flat) terrain.
   */
  public static double kForOpen()
  {
    // Reference value for flat ground; velFactor divides by this same 1.4, so open terrain yields
    // a factor of 1.0 times the fundamental diagram.
    return 1.4;
  }

  /**
   * Piecewise-linear k for stairs by slope (rise over run), continuous at each breakpoint: 1.4 at
   * 0, 1.23 at 0.5, 1.16 at 0.541, 1.08 at 0.638, 1.0 at 0.748.
   */
  public static double kForStairs(final double slope_)
  {
    final double slope = Math.abs(slope_);   //no difference whether goes up or down

    if (slope <= 0.5)
      return linInterp(0.0, 1.4, 0.5, 1.23, slope);
    if (slope <= 0.541)
      return linInterp(0.5, 1.23, 0.541, 1.16, slope);
    if (slope <= 0.638)
      return linInterp(0.541, 1.16, 0.638, 1.08, slope);
    // Past 0.748 the line -0.92*s + 1.69 continues from about 1.0 at s=0.748 and is held at its
    // value for s=1.8, about 0.034, so k never goes negative.
    if (slope <= 0.748)
      return linInterp(0.638, 1.08, 0.748, 1.0, slope);
    //steeper slopes: linear decrease, clamped at a slope of 1.8
    return yAt(-0.92, Math.min(slope, 1.80), 1.69);
  }

  /** Given a piecewise-linear input range [{@code xsSorted}[0], {@code ysSorted}[0]] .. [{@code xsSorted}[N-1], {@code ysSorted}[N-1]],
   * with equal sizes N (corresponding xs and ys), and xs assumed sorted with no duplicates, returns the interpolated value on that line
   * at location {@code x}. If {@code x} is outside the range xs[0] .. xs[N-1], one of the endpoints is returned (not extrapolated).
   * <p>Implemented using {@link Arrays#binarySearch(double[], double)}.
   *
   * @param xsSorted The independent variable x; sorted in ascending order, no duplicate entries
   * @param ysSorted The dependent variable y
   * @param x The independent value to obtain the result y, which is specified throughout a piecewise-linear-connected range of (xs,ys)
   * @return The dependent result y.
   */
  public static double stepwiseLinearInterp(final double[] xsSorted, final double[] ysSorted, final double x)
  {
    // With a duplicate or unsorted xs the search result is undefined and the interpolation may use
    // the wrong segment.
    final int iloc = Arrays.binarySearch(xsSorted, x);        //note: binarySearch requires ascending order, no duplicate entries
    if (0 <= iloc)
      return ysSorted[iloc];
    else // iloc = -(position to insert) - 1
    {
      // Decodes the insertion point; ii-1 and ii then bracket x, e.g. xs={0,1,2}, x=1.5 gives
      // iloc=-3, ii=2, interpolating between xs[1] and xs[2].
      final int ii = -(iloc+1);
      // The ii==0 check must come first so that ii-1 below is never -1; an empty xs gives ii==0
      // too and then reads ysSorted[0], which throws.
      if (ii == 0)                                   //order is important
        return ysSorted[0];
      if (ii == xsSorted.length)
        return ysSorted[xsSorted.length-1];
      return linInterp(xsSorted[ii-1], ysSorted[ii-1], xsSorted[ii], ysSorted[ii], x);
    }
  }


  /**
   * Specific flow for density rho and terrain factor k.
   * @see #velFactor
   */
  public static double getSpecificFlow(final double rho, final double k, final IFunction1d funcFundDiagram)
  {
    // Specific flow = speed factor times 1.19 m/s times density, in persons per second per metre
    // of width.
    return velFactor(rho, k, funcFundDiagram) * 1.19 * rho;
  }

  public static int maxPersons(final double area, final double rhoUlt_per_m2)
  {
    // Truncates toward negative infinity, so a fractional capacity rounds down; e.g. area 2.5 at
    // 1.9/m^2 gives 4.
    return (int) Math.floor(area * rhoUlt_per_m2);
  }

  /** Speed factor from the terrain factor k (relative to open terrain) and the fundamental diagram at density rho.
   *
   *  @return The velocity scaling factor
   */
  public static double velFactor(final double rho, final double kVal, final IFunction1d funcFundDiagram)
  {
    // Scales the diagram's density factor by k relative to open terrain; the division by 1.4 must
    // match kForOpen.
    return kVal / 1.4 * funcFundDiagram.get(rho);
  }

  /**
   * Speed depending on the distance to another person.
   * Supplied in units of meters.
   */
  public static double velInterPerson(final double rij_dist)
  {
    // Below 0.2 m the agent stops; from 0.2 to 1.2 m speed rises linearly to 1.4, e.g. 0.7 m gives
    // 0.7.
    if (rij_dist < 0.2)
      return 0.0;
    //linear interpolation
    if (0.2 <= rij_dist && rij_dist <= 1.2)
      return linInterp(0.2, 0.0, 1.2, 1.40, rij_dist);
    if (1.2 < rij_dist)
      return 1.4;
    //NaN
    assert(false);
    // Reached only for NaN input, since every comparison with NaN is false.
    return -1.0;
  }

  /**
   * Returns the y value at x on the line through (x0, y0) and (x1, y1).
   */
  public static double linInterp(final double x0, final double y0, final double x1, final double y1, final double x)
  {
    // No guard for x1 == x0; equal x values give an infinite or NaN result.
    return y0 + (x - x0) / (x1 - x0) * (y1 - y0);
  }

  public static double yAt(final double mSlope, final double x, final double yAtX0)
  {
    return mSlope*x + yAtX0;   //y = m*x + b
  }

  /** See also @see getSpeedInTri(double, boolean, Tri, double, IFunction1d)
   * <p> If the node has a door queue, the speed is returned unchanged.
   * @param speed The initial agent speed [m/s]
   * @param isReversed True if movement is against the allowed direction [binary]
   * @param tri The Tri the agent is moving in (node and terrain part) [unitless]
   * @return The new adjusted speed [m/s]
   */
  public static double getSpeedInTri(final double speed, final boolean isReversed, final Tri tri, final IFunction1d funcFundDiagram)
  {
    // Queued doors set their own pace, so density and terrain are not applied here.
    if (tri.node.doorQueue != null)
      return speed;
    final double area = tri.node.getArea();
    double occCount = tri.node.getNumOccupants();
    //a single occupant is the agent itself
    if (occCount == 1.0)
      occCount = 0.0;
    return getSpeedInTri(speed, isReversed, tri, occCount/area, funcFundDiagram);
  }

  /** Get the speed in a triangle for the given density.
   *
   * @param speed The initial agent speed [m/s]
   * @param isReversed True if movement is against the allowed direction [binary]
   * @param tri The Tri the agent is moving in (node and terrain part) [unitless]
   * @param rho The density/crowdedness [1/m^2]
   * @param funcFundDiagram represents the slowdown function as a function of density & k
   * @return The new adjusted speed [m/s]
   */
  public static double getSpeedInTri(double speed, final boolean isReversed, final Tri tri, final double rho, final IFunction1d funcFundDiagram)
  {
    // A null tri leaves the speed unchanged.
    if (tri != null)
    {
      //k depends on the terrain type
      speed *= velFactor(rho, kForTri(tri), funcFundDiagram);

      //Special directional terrain handling
      speed = tri.getSpeedModifier().getAbsoluteSpeed(speed, isReversed);
    }
    return speed;
  }

  /**
   * Returns the appropriate k based on the Tri's terrain type.
   */
  public static double kForTri(final Tri tri)
  {
    if (tri.terrain.isOpen())
      return kForOpen();
    if (tri.terrain.isStair())
      return kForStairs(tri.node.stairData.getSlope());
    // Terrain that is neither open nor stair falls back to 1.0.
    assert(false);
    return 1.0;
  }

  /** Returns the appropriate k based on the ANode's geometry type (substitute for when no tris).
   */
  public static double kForNode(final ANode an)
  {
    if (an.stairData != null)
      return kForStairs(an.stairData.getSlope());
    return kForOpen();
  }

  /** Fruin space contours (axes in feet, module in square feet), converted to meters.
   */
  private static final FruinSpaceContour[] s_fruinContours =
    new FruinSpaceContour[]{
      new FruinSpaceContour(0.0, 0.0, 0.0),
      new FruinSpaceContour(1.63, 1.63, 3.0),
      new FruinSpaceContour(2.11, 2.03, 5.0),
      new FruinSpaceContour(3.55, 3.05, 10.0),
      new FruinSpaceContour(5.00, 3.54, 20.0)};

  /** Fundamental diagram with a minimum speed factor of 0.15.
   */
  public static final IFunction1d SFPE_FUNDAMENTAL_DIAGRAM = getSFPEFundamentalDiagram(0.15);

  public static class FruinSpaceContour {
    public final double a;    //ellipse axis
    public final double b;    //ellipse axis
    public final double a2;   //a^2
    public final double b2;   //b^2
    public final double b2da2; //b^2/a^2
    public final double module;   //m^2 required per one person

    public FruinSpaceContour(double aFt, double bFt, double moduleFt2) {
      // Axes and module are stored in SI units; a2, b2 and b2da2 are precomputed so getFruinVal
      // avoids redoing them per contour.
      a = NonSI.FOOT.getConverterTo(SI.METER).convert(aFt);
      a2 = a*a;
      b = NonSI.FOOT.getConverterTo(SI.METER).convert(bFt);
      b2 = b*b;
      b2da2 = b2 / a2;
      module = NonSI.FOOT.pow(2).getConverterTo(SI.METER.pow(2)).convert(moduleFt2);
    }
  }

  /**
   * Turns a 3D point p into 2D Fruin space relative to referencePos, where x is along referenceDirHorizontal
   * and +y is the left hand side direction obtained by rotating referenceDirHorizontal by 90 deg.
   * @param referencePos Some reference point on the plane
   * @param referenceDirHorizontal The horizontal direction pointing ahead, to be the +x axis [unitless]
   * @param p The 3D point to be transformed into Fruin's coordinates (x=longitudinal, y=lateral), [m]
   * @param result The returned 2D point
   */
  public static void toFruinSpace(final Point3d referencePos, final Vector2d referenceDirHorizontal, final Point3d p, final Point2d result)
  {
    //Rotation matrix rows
    final double a = referenceDirHorizontal.x;
    // The rows form a rotation only if referenceDirHorizontal has unit length; otherwise the
    // result is scaled by its length.
    final double b = referenceDirHorizontal.y;
    final double c = -referenceDirHorizontal.y;
    final double d = referenceDirHorizontal.x;

    final double dx = p.x - referencePos.x;
    final double dy = p.y - referencePos.y;

    // Only x and y are used; height differences are ignored.
    result.set((dx*a + dy*b), (dx*c + dy*d));
  }

  /**
   * @param longit The longitudinal distance [m]
   * @param lat The lateral distance [m]
   * @param lambdaGetFruinAttribute Selects the contour attribute to interpolate
   * @return The attribute value interpolated between the contours at the specified location
   */
  public static double getFruinVal(final double longit, final double lat, final ToDoubleFunction<FruinSpaceContour> lambdaGetFruinAttribute)
  {
    // The ray direction is undefined at the origin, so the innermost contour's value is returned
    // directly.
    if (longit == 0.0 && lat == 0.0)
      return lambdaGetFruinAttribute.applyAsDouble(s_fruinContours[0]); //value at origin

    final double lt = longit;
    final double lat2 = lat*lat;
    // Only the absolute ratio is used, so the contours are symmetric front/back and left/right.
    final double ratio = (lt == 0.0) ? Double.POSITIVE_INFINITY : Math.abs(lat / lt);
    final double ratio2 = (lt == 0.0) ? Double.POSITIVE_INFINITY : ratio*ratio;
    // Compared with squared ellipse radius along the same ray, curVal = (contour radius / point
    // distance)^2; 1.0 or more means the contour reaches the point.
    final double r2inv = 1.0 / (lt*lt + lat2);    //1/r^2
    double prevVal = 0.0;
    for (int hcontour = 1; hcontour < s_fruinContours.length; ++hcontour)
    {
      final FruinSpaceContour scontour = s_fruinContours[hcontour];
      final double ellipse_x2;
      final double ellipse_y2;
      if (lt == 0.0)
      {
        ellipse_x2 = 0.0;
        ellipse_y2 = scontour.b2;
      }
      else
      {
        //squared coordinates where the ray through the point crosses the ellipse
        ellipse_x2 = scontour.b2 / (ratio2 + scontour.b2da2);
        // Skips a contour when the computed crossing lies beyond its a axis.
        if (ellipse_x2 > scontour.a2)
          continue;
        ellipse_y2 = scontour.b2da2 * (scontour.a2 - ellipse_x2);
      }
      final double curVal = (ellipse_x2 + ellipse_y2) * r2inv;
      // The last contour always ends the search, so points beyond it extrapolate linearly from the
      // outer two contours.
      if (1.0 <= curVal || hcontour == s_fruinContours.length-1)
      {
        //linear interpolate using contour radius relative to the point's distance
        final double sqrtPrevVal = Math.sqrt(prevVal);
        final double sqrtCurVal = Math.sqrt(curVal);
        return linInterp(sqrtPrevVal, lambdaGetFruinAttribute.applyAsDouble(s_fruinContours[hcontour - 1]),
                          sqrtCurVal, lambdaGetFruinAttribute.applyAsDouble(scontour),
                          1.0);
      }
      prevVal = curVal;
    }
    assert(false);//Shouldn't reach here.
    return Double.NaN;
  }

  /** Get the density associated with the passed position [m], in Fruin's coordinate system.
   * This one needs to search through s_fruinContours and call sqrt, so not a very fast operation.
   * @param longit distance (x) [m]
   * @param lat distance (y) [m]
   * @return #rho_occ/[m^2]
   */
  public static double getFruinDensity(final double longit, final double lat)
  {
    // At the origin the module is 0, giving an infinite density.
    return 1.0 / getFruinModule(longit, lat);
  }
  /** Same as getFruinDensity but returns the module (inverse) instead.
   */
  public static double getFruinModule(final double longit, final double lat)
  {
    return getFruinVal(longit, lat, contour -> contour.module);
  }

  /**
   * @param rho The density [1/m^2]
   * @param longit The longitudinal direction [m]
   * @param lat The lateral direction [m]
   * @param result The spacing point on the contour for the given density
   */
  public static void getSpacingFromDensity(final double rho, final double longit, final double lat, final Point2d result)
  {
    // rho of 0 gives an infinite module, which no contour brackets, so the outermost ellipse is
    // used.
    getSpacingFromModule(1.0 / rho, longit, lat, result);
  }

  /** @see #getSpacingFromDensity(double, double, double, Point2d)
   * @param module=1.0/rho @see #getFruinDensity
   */
  public static void getSpacingFromModule(final double module, final double longit, final double lat, final Point2d result)
  {
    // A zero module means infinite density, so the spacing collapses to the origin.
    if (module == 0.0)
    {
      result.set(0.0, 0.0);
      return;
    }
    final double ratio = (longit == 0.0) ? Double.POSITIVE_INFINITY : Math.abs(lat / longit);
    final double ratio2 = (longit == 0.0) ? Double.POSITIVE_INFINITY : (ratio * ratio);

    //start with the maximum possible space
    double finalInnerA = s_fruinContours[s_fruinContours.length-1].a;
    double finalInnerB = s_fruinContours[s_fruinContours.length-1].b;
    for (int hcontour = 1; hcontour < s_fruinContours.length; ++hcontour)
    {
      //Bracket the module between two contours
      final FruinSpaceContour contour = s_fruinContours[hcontour];
      // Finds the first contour whose module is at least the requested one and lerps a and b
      // between it and the previous contour; modules above the last keep the outermost axes.
      if (module <= contour.module)
      {
        FruinSpaceContour scontourPrev = s_fruinContours[hcontour - 1];
        final double t = (module - scontourPrev.module) / (contour.module - scontourPrev.module);
        finalInnerA = theUtil.lerp(scontourPrev.a, contour.a, t);
        finalInnerB = theUtil.lerp(scontourPrev.b, contour.b, t);
        break;
      }
    }

    if (longit == 0.0)
    {
      // A purely lateral direction hits the ellipse at its b axis.
      result.set(0.0, finalInnerB);
    }
    else
    {
      final double a2 = finalInnerA * finalInnerA;
      final double b2 = finalInnerB * finalInnerB;
      // Same ray/ellipse intersection as getFruinVal; the result is returned in absolute values,
      // losing the input's signs.
      final double x2 = b2 / (ratio2 + b2 / a2);
      if (x2 > a2)
      {
        result.set(0.0, 0.0);
        return;
      }
      //y2 = (b2/a2)*(a2-x2)
      result.set(Math.sqrt(x2), Math.sqrt((b2 / a2)*(a2 - x2)));
    }
  }

  /**
   * @return L. stride in m
   */
  public static double getFruinStrideLength(final double spacing)
  {
    // Stride length rises piecewise linearly from 0.528 m to 1.524 m at a spacing of 1.2 m and
    // stays there beyond it.
    if (spacing <= 0)
      return 0.528;
    if (spacing <= 0.598)
      return linInterp(0.0, 0.528, 0.598, 0.643, spacing);
    if (spacing <= 0.999)
      return linInterp(0.598, 0.643, 0.999, 1.08, spacing);
    if (spacing <= 1.2)
      return linInterp(0.999, 1.08, 1.2, 1.524, spacing);
    return 1.524;
  }

  /**
   * Speed factor for the given stride spacing [m], interpolated from a table.
   */
  public static double getFruinSpeedFactorFromStrideSpacing(final double spacing)
  {
    final double[] astrideSpacing = new double[]{0.643, 1.08, 1.524};
    final double[] aspeedFactorV = new double[]{0.49833333333333335, 0.8333333333333334, 1.0};

    // Below 0.643 m the factor stays at its minimum; above 1.524 m it stays at 1.0.
    if (spacing <= astrideSpacing[0])
      return aspeedFactorV[0];
    for (int i = 1; i < astrideSpacing.length; ++i)
    {
      if (spacing <= astrideSpacing[i])
        return linInterp(astrideSpacing[i-1], aspeedFactorV[i-1], astrideSpacing[i], aspeedFactorV[i], spacing);
    }
    return aspeedFactorV[aspeedFactorV.length-1];
  }


  /**
   * @return lateral spacing in m
   */
  public static double getFruinLateralSpacing(final double spacing)
  {
    if (spacing <= 0)
      return 0.61;
    if (spacing <= 0.6)
      return linInterp(0.0, 0.61, 0.6, 0.62, spacing);
    if (spacing <= 1.0)
      return linInterp(0.6, 0.62, 1.0, 0.93, spacing);
    if (spacing <= 1.2)
      return linInterp(1.0, 0.93, 1.2, 1.08, spacing);
    // Beyond 1.2 m this returns 1.2, while the interpolation just before ends at 1.08.
    return 1.2;
  }

  /**
   * Speed factor due to lateral spacing [m], interpolated from a table.
   * @return speed factor
   */
  public static double getFruinSpeedFactorFromLateralSpacing(final double spacing)
  {
    final double[] aspeedFactorV = new double[]{0.5, 0.8333333333333334, 1.0};
    final double[] astripSpacing = new double[]{0.62, 0.93, 1.08};

    // Clamped at both ends: 0.5 up to 0.62 m, 1.0 from 1.08 m.
    if (spacing <= astripSpacing[0])
      return aspeedFactorV[0];
    for (int i = 1; i < astripSpacing.length; ++i)
    {
      if (spacing <= astripSpacing[i])
        return linInterp(astripSpacing[i-1], aspeedFactorV[i-1], astripSpacing[i], aspeedFactorV[i], spacing);
    }
    return aspeedFactorV[aspeedFactorV.length-1];
  }

  /**
   * Speed factor due to the lateral distance to a wall [m]: 0.5 up to 0.62, rising linearly to 1.0 at 0.85.
   *
   * @return speed factor
   */
  public static double getSpeedFactorFromLateralWallSpacing(final double spacing)
  {
    final double[] aspeedFactorV = new double[]{0.5, 1.0};
    final double[] astripSpacing = new double[]{0.62, 0.85};

    if (spacing <= astripSpacing[0])
      return aspeedFactorV[0];

    for (int i = 1; i < astripSpacing.length; ++i)
    {
      if (spacing <= astripSpacing[i])
        return linInterp(astripSpacing[i-1], aspeedFactorV[i-1], astripSpacing[i], aspeedFactorV[i], spacing);
    }
    return aspeedFactorV[aspeedFactorV.length-1];
  }

  public static IFunction1d getSFPEFundamentalDiagram(final double minSpeed) {
    //Speed factor 1.0 up to a density of 0.55, then decreasing linearly until it reaches minSpeed
    final double slope = -0.31158486587794304;
    // Density where the line 1.0 + slope*(rho-0.55) reaches minSpeed; e.g. minSpeed 0.15 gives
    // about 3.28 persons/m^2.
    final double rho_fmax = (minSpeed - (1.0 - slope * 0.55)) / slope;
    final double[] xs = new double[]{0.55, rho_fmax};
    final double[] ys = new double[]{1.0, minSpeed};

    return new PiecewiseFunction1d(xs, ys, false);
  }
}
