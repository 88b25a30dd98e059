/*
 * A SimpleParser that hands its KB to an optional tweak just before the normal finishing step
 * runs.
 */
package inferno.test;

import inferno.data2.MeshBuilder;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.parse2.SimpleParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ParseTxt extends SimpleParser
	{
	private Tweaks.ITweak d_tweaks;

	@SuppressWarnings("resource")
	public ParseTxt(InputStream in, Tweaks.ITweak tweaks)
		{
		super(in);

		d_tweaks = tweaks;
		}

	@Override
	public void finishParsing(MeshBuilder mb, List<List<IGoal>> profiles, List<IFunction1d> curves, List<String> edges,
					List<String> occs, List<String> occProfileSpecs, List<String> eventSpecs)
					throws IOException
		{
		try
			{
			// The tweak sees the KB as parsed so far, before super.finishParsing builds the rest.
			if (d_tweaks != null)
				// a hack but hey
				d_tweaks.tweak(getKB());

			// A NullPointerException thrown by the tweak or by the finishing step is printed and
			// swallowed, so the caller gets a normal return even if finishing stopped partway.
			super.finishParsing(mb, profiles, curves, edges, occs, occProfileSpecs, eventSpecs);
			}

		catch (NullPointerException npe)
			{
			// HACK: tolerate input files that break while finishing the parse
			npe.printStackTrace();
			}
		}
	}
