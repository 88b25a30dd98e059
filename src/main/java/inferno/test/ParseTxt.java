package inferno.test;

import inferno.data2.MeshBuilder;
import inferno.data2.ai.IGoal;
import inferno.data2.value.IFunction1d;
import inferno.parse2.SimpleParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Parser that lets a test apply its tweak to the KB before the rest of the parse is finished.
 */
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
	public void finishParsing(MeshBuilder mb, List<List<IGoal>> allroots, List<IFunction1d> dnh, List<String> is,
					List<String> is2, List<String> is3, List<String> is4)
					throws IOException
		{
		try
			{
			// The tweak runs on the KB before the base class finishes, so its changes are seen by
			// that step.
			if (d_tweaks != null)
				// a hack but hey
				d_tweaks.tweak(getKB());

			super.finishParsing(mb, allroots, dnh, is, is2, is3, is4);
			}

		catch (NullPointerException npe)
			{
			// HACK: tolerate input files that break while finishing the parse
			npe.printStackTrace();
			}
		}
	}
