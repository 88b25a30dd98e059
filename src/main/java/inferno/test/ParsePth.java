/*
 * Loads a model file into a MerlinData through a MerlinOIS reader, builds parameters and a
 * knowledge base (KB) from it, lets an optional tweak change that KB, and can also write result
 * files. The options argument is a set of bit flags read by test(); OPT_UPGRADE_DEFAULTS is passed
 * to the reader as a callback, and OPT_PREPARE_VIS turns on the result-file step. If reading
 * fails, the method prints the stack trace and returns null after its finally block closes the
 * streams.
 */
package inferno.test;

import inferno.sim.KB;
import inferno.sim.Output;
import inferno.sim.Param;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import merlin.actions.InfernoUtil;
import merlin.data.MerlinData;
import merlin.io.MerlinOIS;
import merlin.io.inferno.PFRWriter;

public class ParsePth
	{
	// options
	public static final int OPT_PREPARE_VIS = 1;
	public static final int OPT_UPGRADE_DEFAULTS = 2;

	public static KB load(String file, File basePath, String pthFn, Tweaks.ITweak tweak, int options)
		{
		// This is the parent of the file named by pthFn under basePath. It can be null when there
		// is no parent part, which is why the mkdirs call is guarded.
		File outputPath = new File(basePath, pthFn).getParentFile();

		if (outputPath != null)
			outputPath.mkdirs();

		MerlinOIS input = null;
		FileInputStream fin = null;
		MerlinData md = new MerlinData(false);

		try
			{
			fin = new FileInputStream(file);
			BufferedInputStream bin = new BufferedInputStream(fin);

			input = new MerlinOIS(bin);

			MerlinOIS.DecisionMaker dm = new MerlinOIS.DecisionMaker();
			// The lambda captures options, so the reader reads the OPT_UPGRADE_DEFAULTS bit each
			// time it asks this question while reading the model.
			dm.pre104UseNewDefaults = () -> test(options, OPT_UPGRADE_DEFAULTS);
			md.loadFrom(input.readModel(dm));
			}

		catch (Throwable t)
			{
			// Any Throwable is caught here, errors included. Each path out of this block returns
			// null, and the finally block still runs first.
			t.printStackTrace();

			if (input != null && input.isNewer())
				return null;

			return null;
			}

		finally
			{
			if (input != null)
				try
					{
					input.close();
					}

				catch (Throwable t)
					{
					t.printStackTrace();
					}

			// The reader was not made, so the file it would have closed is closed here.
			else
				Output.close(fin);
			}

		// The root name is used twice: to build the parameters and to name the result files.
		String bn = InfernoUtil.rootFn(pthFn);
		Param p = InfernoUtil.mkInfernoParam(null, md, basePath, bn, false);

		InfernoUtil.KBInfo kbi = InfernoUtil.mkInfernoKB(md, p, false, new ArrayList<>());

		// The tweak changes kbi.kb before kbi is handed to createResultsFiles.
		if (tweak != null)
			tweak.tweak(kbi.kb);

		if (test(options, OPT_PREPARE_VIS))
			{
			try
				{
				PFRWriter.createResultsFiles(md, basePath, bn, kbi, p);
				}

			catch (IOException e)
				{
				// A failure to write results is only printed, so the KB is still returned.
				e.printStackTrace();
				}
			}

		return kbi.kb;
		}

	/**
	 * All bits of opt must be set in options. For example, options 3 is OPT_PREPARE_VIS |
	 * OPT_UPGRADE_DEFAULTS, and 3 & 2 == 2 gives true; options 1 gives 1 & 2 == 0, so false.
	 */
	private static boolean test(int options, int opt)
		{
		return (options & opt) == opt;
		}
	}
