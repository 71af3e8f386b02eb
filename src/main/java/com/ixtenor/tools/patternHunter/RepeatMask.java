/*
 * Finds tandem repeats and interspersed repeat clusters in one sequence window and masks them by
 * setting bit 0x0020 in the shared residues array. findRepeats must run first, or load must return
 * a saved object; either fills tandemRepeats and clusterSet, which maskAll, writeReport and
 * printMasked then read. Positions in both lists are offsets from windowStart. Seed-index chains
 * are filtered in place by rewriting a link n as -3 - n, so any value below -1 means filtered and
 * -3 - value gives the link back.
 */
package com.ixtenor.tools.patternHunter;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

// 类RepeatMask: 包括了PatternHunter算法的几个重要的过程

public class RepeatMask implements Serializable {
	public RepeatMask(){ }

	private static boolean verbose = false;


	public static final int LINE_WIDTH = 70;
	private static final int MIN_SEEDS = 5;
	private static final int SEED_SCALE = 8;
	private static final int MAX_REFINE_ROUNDS = 20;
	private static final int MAX_PERIOD_GAP = 100;
	private static final int MIN_SCORE = 30;
	private static final int FLANK_LIMIT = 30;
	private static final String LOAD_FILTER =
		"com.ixtenor.tools.patternHunter.*;java.lang.*;java.util.*;!*";
	public RepeatMaskParam param;
	public String seqTagline;

	public transient NucleotideSequence2 sequence;
	public transient int windowStart;
	public transient int windowEnd; 		// basePos range

	private Vector tandemRepeats = null;    // array of TandemRepeat
	private Vector clusterSet = null;		// array of NoGapCluster

	/**
	 * Clamps [start, end) to the window, so flanks that run past either edge are cut instead of
	 * reaching outside it.
	 */
	private void maskRange(int start, int end) {
		start = Math.max(0, start);
		end = Math.min(windowEnd - windowStart, end);
		for (int i = start; i < end; ++i)
			sequence.residues[i + windowStart] |= 0x0020;
	}

	private void maskWithFlank(int start, int end) {
		// The flank is a sixth of the length, capped at FLANK_LIMIT: a repeat at 100..160 is
		// masked over 90..170, and a 300-residue one gets 30 on each side.
		int	flankSize = Math.min(FLANK_LIMIT, (end - start) / 6);
		maskRange(start - flankSize, end + flankSize);
	}

	public void maskAll(boolean longcut) {
		Enumeration e;
		for (e = tandemRepeats.elements(); e.hasMoreElements(); ) {
			TandemRepeat trepeat = (TandemRepeat)e.nextElement();
			 maskWithFlank(trepeat.start, trepeat.end);
		}

		for (e = clusterSet.elements(); e.hasMoreElements(); ) {
			NoGapCluster cluster = (NoGapCluster)e.nextElement();
			for (int i = 0; i < cluster.size(); ++i) {
				if (!longcut && cluster.isRepresentative(i))
					continue;
				Segment seg = cluster.getSegment(i);
				// A negative start marks a reverse-strand segment with complemented ends; start
				// -21 and end -11 mask 10..21.
				if (seg.start >= 0)
					maskWithFlank(seg.start, seg.end);
				else
					maskWithFlank(~seg.end, ~seg.start + 1);
			}
		}
	}

	// marks the links in the range as filtered by storing -3 - link
	private void negateRange(HashIndexBase seeds, int start, int end) {
		// Only unfiltered links (>= -1) are rewritten, so a range can be filtered twice without
		// harm: 5 becomes -8, -1 becomes -2, and -3 - (-8) gives 5 back.
		start = Math.max(0, start);
		end = Math.min(windowEnd - windowStart, end);
		for (int i = start; i < end; i++)
			if (seeds.next[i] >= -1)
				seeds.next[i] = -3 - seeds.next[i];
	}

	// counts the unfiltered entries of chain i, unlinking filtered ones
	private int countChain(HashIndexBase seeds, int i) {
		int posOfLink;
		// Filtered heads are dropped by moving head to the decoded successor; a filtered last
		// entry decodes to -1 and empties the chain.
		while ((posOfLink = seeds.head[i]) != -1 && seeds.next[posOfLink] < -1)
			seeds.head[i] = -3 - seeds.next[posOfLink];
		if (posOfLink == -1) return 0;

		int count = 1;
		while (true) {
			i = seeds.next[posOfLink];
			if (i == -1) return count;
			// A filtered successor is spliced out by linking posOfLink past it, so later walks of
			// this chain never meet it.
			if (seeds.next[i] < -1)
				seeds.next[posOfLink] = -3 - (seeds.next[i]);
			else {
				posOfLink = i;
				++count;
			}
		}
	}

	// finds the tandem repeats, reduces the huge seed chains and builds the clusters
	public void findRepeats(
		RepeatMaskParam rmParam,
		NucleotideSequence2 myNucs,
		int seqIndex)
	{
		sequence = myNucs;
		param = rmParam;
		seqTagline = sequence.getTitle(seqIndex);
		windowStart = myNucs.getStart(seqIndex);
		windowEnd = myNucs.getEnd(seqIndex);

		// The score table and SearchParams.dropoff are global; both are replaced for this run
		// and put back at the end, so concurrent searches would see the repeat settings.
		NucleotideSequence2.buildScoreTable(rmParam.match, rmParam.mismatch, false);
		int		oldDropoff = SearchParams.dropoff;
		SearchParams.dropoff = rmParam.dropoff;

		tandemRepeats = new Vector(100);
		clusterSet = new Vector(100);

		int		seedSpan = HashIndexBase.bitCount(rmParam.model);

		// short seeds use the chained index
		HashIndexBase seeds;
		if (seedSpan < 14)
			seeds = new ChainedHashIndex();
		else
			seeds = new SeedIndex();
		seeds.build(myNucs, windowStart, windowEnd - windowStart, rmParam.model, null);
		// With seed weight 11 the window length is shifted right by 22 bits: a 100,000,000-residue
		// window gives 8 * 23 = 184, and anything under 16,777,216 gets the floor 8 * 4 = 32.
		int maxSeed = SEED_SCALE * Math.max(4, (windowEnd - windowStart)>>(2 * seedSpan));

		int		footRange = 150;
		int 	celestial = seeds.bucketCount;
		int[]	forwards = seeds.head;
		int[]	reverses = seeds.next;
		int	i, j, k, l;

		Vector hugeCores = new Vector();

		// to build Tandems
		if (verbose) System.err.println("Tandem begins");
		for (i = 0; i < celestial; ++i) {
			// countChain also prunes entries filtered by earlier tandem repeats; buckets that
			// still have maxSeed or more live entries are kept for the reduction pass.
			int count = countChain(seeds, i);
			if (count >= maxSeed)
				hugeCores.addElement(new Integer(i));
			j = forwards[i];
			if (j == -1) continue;

			while ((k = (reverses[j])) != -1) {
				int d = Math.abs(k-j);
				if (d > MAX_PERIOD_GAP) {
					j = k;
					continue;
				}
				Segment2 segment= myNucs.alignForward(windowStart + j, myNucs, windowStart + k, null);
				// An alignment is kept only if endPos is at least diag past start and the run from
				// start to endPos + diag covers MIN_SCORE residues; the repeat then spans that run
				// with period diag.
				if (segment.start + segment.diag > segment.endPos || segment.endPos + segment.diag - segment.start < MIN_SCORE) {
					j = k;
					continue;
				}
				// found a repeat
				TandemRepeat trep = new TandemRepeat(segment.start - windowStart, segment.endPos + segment.diag - windowStart, segment.diag);
				tandemRepeats.addElement(trep);
				// end of found a repeat
				negateRange(seeds, trep.start - seeds.depth, trep.end);
				int next = k;

				// Walks on from k through filtered entries by decoding their links; if the chain
				// ends, this bucket is finished.
				while (true) {
					j = next;
					if (j == -1)
						break;
					if (reverses[j] < -1)
						next = -3 - reverses[j];
					else
						break;
				}
				if (j == -1) break;			// this chain is filtered
			}
		}

		// sort the tandem repeats by start
		HeapSorter.sort(tandemRepeats, new TandemRepeat(0, 0, 0));

		if (verbose) System.err.println("Tandem finished");
		if (verbose) System.err.println("HugeSeeds have " + hugeCores.size());

		// reduce every potential to a few clusters
		Enumeration e = hugeCores.elements();
		while (e.hasMoreElements()) {
			i = ((Integer)e.nextElement()).intValue();

			// The chain is counted again because tandem filtering may have shrunk it below
			// maxSeed.
			int count = countChain(seeds, i);
			if (count < maxSeed)
				continue;
			int[] candidate = new int[count];

			// run the mining
			for (j = 0, k = forwards[i]; k != -1; k = reverses[k])
				candidate[j++] = k;

			// Each round aligns a random pivot against every other candidate and marks hits longer
			// than FLANK_LIMIT by complementing them, which makes them negative. With MIN_SEEDS or
			// more hits, the pivot and its hits leave the list; otherwise the marks are undone and
			// l grows. Only failed rounds count, so the loop ends after 20 failures or once fewer
			// than maxSeed candidates remain.
			for (l = 0; l < MAX_REFINE_ROUNDS && j >= maxSeed; ) {
				k = SearchParams.randomBelow(j);
				int hit = 0;
				for (int m = 0; m < j; ++m) {
					if (m != k) {
						Segment2 segment= myNucs.alignForward(windowStart + candidate[k], myNucs, windowStart + candidate[m], null);
						if (segment.getLength() > FLANK_LIMIT)
						{
							++hit;
							candidate[m] ^= -1;	// mask as a member of cluster
						}
					}
				}

				if (hit >= MIN_SEEDS) {
					int m = 0;
					for (int n = 0; n < j; ++n)
						if (candidate[n] >= 0 && n != k)
							candidate[m++] = candidate[n];
					j = m;
				}
				else {
					if (hit > 0)
						for (int m = 0; m < j; ++m)
							if (candidate[m] < 0)
								candidate[m] ^= -1;
					l++;
				}
			}
			// If maxSeed or more candidates are left, they are filtered in the index; entries
			// removed along with a pivot stay live for the clustering pass.
			if (j >= maxSeed)
				for (k = 0; k < j; ++k)
					reverses[candidate[k]] = - 3 - reverses[candidate[k]];
		}
		if (verbose) System.err.println("HugeSet finished");


		if (verbose) System.err.println("Cluster begins");
		NoGapCluster seg = null;
		int mark = Integer.MIN_VALUE;


		for (i = windowStart; i < windowEnd - seeds.depth; i++) {
			// check if current cluster is done
			if (seg != null) {
				// Past the farthest end of the open cluster it is closed; it is kept only with at
				// least 5 members after filtering. The last position closes it too, as every
				// partner lies at or before it, so no segment can join there.
				if (i >= mark || i == windowEnd - seeds.depth - 1) {
					seg.trim(5, MIN_SCORE);
					if (seg.size() >= 5) {
						seg.sortRows();
						clusterSet.addElement(seg);
					}
					seg = null;
				}
			}
			// Positions already filtered by a tandem repeat, a huge bucket or an earlier cluster
			// member are not used as new queries.
			if (reverses[i - windowStart] < -1)
				continue; // filtered

			// match to forward strand
			j = seeds.hashAt(myNucs, i, null);
			// countChain is called only to prune filtered entries before the walk; its count is
			// not used.
			if (j >= 0) {
				fork:
				{
					int count = countChain(seeds, j);
					k = forwards[j];
					while (k != -1) {
						if (k < -1)
							k = -3 - (k);

						while (true) {
							j = k;
							if (j == -1)
								break fork;

							if (reverses[j] < -1)
								k = -3 - reverses[j];
							else
								break;
						}

						// Only partners after i are aligned, so each pair of copies is tried once,
						// from its earlier side.
						if (windowStart + j > i) {
							Segment2 segment= myNucs.alignForward(i, myNucs, windowStart + j, null);
							if (segment.getLength() >= MIN_SCORE) {
								// mark is compared with the absolute position i, so it has to take
								// endPos before the shift to window offsets below.
								mark = Math.max(segment.endPos, mark);
								segment.start -= windowStart;
								segment.endPos -= windowStart;

								if (seg == null)
									seg = new NoGapCluster();
								seg.add(segment);

								// The seeds of the partner copy, widened by depth at the front,
								// are filtered so that copy is not taken as a new query later.
								negateRange(seeds, segment.start + segment.diag - seeds.depth,
									segment.endPos + segment.diag);
							}
						}
						k = reverses[j];
					}
				}
			}

			// The complemented form ~i - depth is used to look up and align the seed at i on the
			// reverse strand.
			j = ~i - seeds.depth;
			// match to reverse strand
			j = seeds.hashAt(myNucs, j, null);
			if (j >= 0) {
				fork1:
				{
					int count = countChain(seeds, j);
					k = forwards[j];
					while (k != -1) {
						if (k < -1)
							k = -3 - (k);

						while (true) {
							j = k;
							if (j == -1)
								break fork1;

							if (reverses[j] < -1)
								k = -3 - reverses[j];
							else
								break;
						}

						if (windowStart + j > i) {
							Segment2 segment = myNucs.alignReverse(~i - seeds.depth, myNucs, windowStart + j, null);
							if (segment.getLength() >= MIN_SCORE) {
								// The reverse alignment reports complemented ends; swapping and
								// complementing them, with +1 for the half-open end, turns them
								// into a forward range, and diag changes sign.
								int tmp = ~segment.start;
								segment.start = ~segment.endPos + 1;
								segment.endPos = tmp + 1;
								segment.diag = - segment.diag;

								mark = Math.max(segment.endPos, mark);
								segment.start -= windowStart;
								segment.endPos -= windowStart;
								// Adding 2 * windowStart makes ~(x + diag) for a window offset x
								// equal the complemented absolute position minus windowStart: with
								// windowStart 1000, start 1500 and diag -5000, ~(500 - 3000) =
								// 2499 = ~(1500 - 5000) - 1000.
								segment.diag += windowStart + windowStart;

								if (seg == null)
									seg = new NoGapCluster();
								seg.add(segment);

								// The partner range comes from complementing the segment ends, so
								// end and start swap places; it is again widened by depth at the
								// front.
								negateRange(seeds,
									~(segment.endPos + segment.diag) - seeds.depth,
									~(segment.start + segment.diag));
							}
						}
						k = reverses[j];
					}
				}
			}
		}

		HeapSorter.sort(clusterSet, new NoGapCluster());
		if (verbose) System.err.println("Cluster finished");

		// The score table is rebuilt from the SearchParams settings instead of from a saved copy.
		SearchParams.dropoff = oldDropoff;
		NucleotideSequence2.buildScoreTable(SearchParams.matchScore, SearchParams.mismatchScore, SearchParams.countMaskedMatches);
	}

	// write the report of tandem repeats and clusters
	public void writeReport(PrintWriter reportout) {
		reportout.println(">" + seqTagline);
		reportout.println();

		reportout.println("Tandem Repeats: ");
		reportout.println();
		for (int i = 0; i < tandemRepeats.size(); i++)
			reportout.println(((TandemRepeat)tandemRepeats.elementAt(i)).format(i + 1, sequence, windowStart));
		reportout.println();

		reportout.println("Clusters: ");
		reportout.println();
		for (int i = 0; i < clusterSet.size(); i++)
			((NoGapCluster)clusterSet.elementAt(i)).printAlignment(reportout, i + 1, sequence, windowStart);
		reportout.println();
	}

	public void save(ObjectOutputStream savefp) throws IOException {
		// sequence and the window bounds are transient, so they are not written, and load has to
		// set them again.
		savefp.writeObject(this);
	}

	public static RepeatMask load(ObjectInputStream loadfp, RepeatMaskParam param,
		NucleotideSequence2 myNucs, int seqID)
		throws IOException, ClassNotFoundException
	{
		// A filter already on the stream is kept; otherwise only this package, java.lang and
		// java.util are accepted and every other class is rejected.
		if (loadfp.getObjectInputFilter() == null)
			loadfp.setObjectInputFilter(ObjectInputFilter.Config.createFilter(LOAD_FILTER));
		RepeatMask gotit = (RepeatMask)loadfp.readObject();

		// A saved result is returned only when all five parameters and the sequence title match;
		// otherwise the result is null.
		if (!gotit.param.matches(param)) return null;
		if (!gotit.seqTagline.equals(myNucs.getTitle(seqID))) return null;
		gotit.sequence = myNucs;
		gotit.windowStart = myNucs.getStart(seqID);
		gotit.windowEnd = myNucs.getEnd(seqID);
		return gotit;
	}

	void printMasked(boolean usecluster, PrintWriter out) {
		// keep the original codes and clear the mask bit
		int tmpsize = windowEnd - windowStart;
		// The window's original codes are copied so the old case can be compared with the new
		// mask; the residues keep the new mask after the method returns.
		byte sequence_orig[] = new byte[tmpsize];

		System.arraycopy(sequence.residues, windowStart, sequence_orig, 0, tmpsize);
		for (int pos = windowStart; pos < windowEnd; ++pos)
			sequence.residues[pos] -= sequence.residues[pos] & 0x0020;
		// usecluster is passed as longcut, so true also masks cluster representatives.
		maskAll(usecluster);

		int goodmask = 0;
		int badmask = 0;
		int missing = 0;
		int halftp = 0;
		int linew = 0;

		pos_loop:
		for (int pos = windowStart; pos < windowEnd; ++pos) {
			char uc = sequence.getResidue(pos);
			if (uc == 'n' || uc == 'N') continue pos_loop;

			char c = sequence.decodeChar(sequence_orig[pos - windowStart]);
			if (Character.isUpperCase(c)) {
				if (Character.isLowerCase(uc)) { ++badmask; }
				if (halftp >= 100) continue;
				out.print('.');
				++linew;
				++halftp;
			}
			else {
				halftp = 0;
				if (Character.isLowerCase(uc)) {
					out.print(uc); ++goodmask;
				}
				else {
					out.print(uc); ++missing;
				}
				++linew;
			}
			if (linew == 80) { out.println(); linew = 0; };
		}
		if (linew != 0) out.println();
		out.println("--------------");
		out.println("goodmask=" + goodmask);
		out.println("badmask=" + badmask);
		out.println("missing=" + missing);
		// The writer is closed here, so the caller cannot use it afterwards.
		out.close();
	}


}
