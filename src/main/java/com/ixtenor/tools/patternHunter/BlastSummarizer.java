/*
 * Condenses a search report into a table. summarize reads the file and groups hit blocks by their
 * header text. For each header it keeps up to topHits alignments ordered by ascending E-value,
 * then overwrites the same file with fixed-width rows. Reading finishes before the file is
 * reopened for writing, so a read error leaves the original report untouched.
 */
package com.ixtenor.tools.patternHunter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BlastSummarizer
{
	public void summarize(String file, int topHits)
	{
		BufferedReader in = null;
		Alignment alignments[];
		Map hits;
		String desc, key, body, line = null;

		double minE = -1.0;
		FileWriter fout = null;
		int i, j, pos;

		desc = null;
		line = null;

		hits = new HashMap();
		try 
		{
			// When a hit body ends on a line that opens the next section, that line is handled by
			// the next pass instead of reading a new one.
			boolean reuse = false;
			in = new BufferedReader(new FileReader(file));
			while (true) 
			{
				if (!reuse && (line = in.readLine()) == null) break;
				reuse = false;
				
				// The query header runs up to the first empty line and becomes the description
				// attached to every later hit until the next query.
				if (line.startsWith("Query= ")) 
				{
					desc = line + SearchParams.lineSeparator;
					while ((line = in.readLine()) != null &&
							!line.equals("")) 
					{
						desc += line + SearchParams.lineSeparator;
					}
					continue;
				}
				
				if (!line.startsWith(">")) continue;
					
				// Do a hit results block.
				key = line + SearchParams.lineSeparator;
				while ((line = in.readLine()) != null) 
				{
					key += line + SearchParams.lineSeparator;
					if (line.startsWith("          Length = ")) 
					{
						break;
					}
				}

				key += SearchParams.lineSeparator;
									
				StringBuffer sb = new StringBuffer();
				minE = -1.0;
				
				while ((line = in.readLine()) != null &&
						(line.length() <= 0 || line.charAt(0) != '>') &&
						!line.startsWith("Query= ") &&
						!line.startsWith("  Database")) 
				{
					if (line.startsWith(" Score")) 
					{
						// A second score line stops the body. It does not start with '>', so the
						// outer loop skips it and the lines after it, which keeps only the first
						// alignment of each hit.
						if (minE != -1.0) break;
						
						// The E-value is the rest of the line after 'Expect = '; for example '
						// Score = 50 bits (25), Expect = 2e-08' gives 2.0E-8.
						minE = new Double(
								line.substring(line.indexOf("Expect = ") + 9)
								).doubleValue();
					}
					
					if (line.length() > 0 && Character.isDigit(line.charAt(0))) 
					{
						if (minE != -1.0) break;
						
						minE = new Double(line.substring(line.indexOf('E') + 2)).doubleValue();
					}
					
					sb.append(line);
					sb.append(SearchParams.lineSeparator);
				}
				
				body = sb.toString();
				reuse = line != null;
				
				if ((alignments = (Alignment[]) hits.get(key)) == null) 
				{ // no such entry
					alignments = new Alignment [topHits];
					hits.put(key, alignments);
				}
				
				// Find the first empty slot or the first one with a larger E-value, so equal
				// values stay ahead. With [1e-10, 1e-5, empty] and minE 1e-7, i is 1 and the array
				// becomes [1e-10, new, 1e-5]; a full array drops its last entry.
				for (i = 0; i < alignments.length &&
						alignments[i] != null &&
						alignments[i].expect <= minE;
				i++) {}
					
				if (i < alignments.length) 
				{
					for (j = alignments.length - 1; j > i; j--) 
					{
						alignments[j] = alignments[j - 1];
					}
					alignments[i] = new Alignment(desc, body, minE);
				}
			}
		in.close();
		} catch (IOException e) 
		{
			System.out.println("Error opening '" + file + "' for summarization: " + e);
			// The report is left as it is rather than overwritten with a partial table.
			return;
		} finally
		{
			try { if (in != null) in.close(); } catch (IOException e) {}
		}

		try 
		{
			fout = new FileWriter(file);
			fout.write("Sequence Description                                ");
			fout.write("Functional Annotation                                                                                                                                                                                    ");
			fout.write("E-Value   ");
			fout.write("Genbank ID" + SearchParams.lineSeparator +
					SearchParams.lineSeparator);
			
			for (Iterator iter = hits.keySet().iterator(); iter.hasNext(); ) 
			{
				key = (String) iter.next();
				alignments = (Alignment[]) hits.get(key);

				// The accession is the header text before its first space, and rows come out in
				// HashMap order.
				String accession = key.substring(0, key.indexOf(' '));
				
				fout.write(accession);
				for (j = Math.max(52 - accession.length(), 7); j > 0; j--) 
				{
					fout.write(' ');
				}
				
				StringBuffer sb = new StringBuffer();
				
				desc = alignments[0].query;
				// The description starts after the first space at or past index 7. Each line break
				// and the whitespace after it collapse to one space, and trailing breaks are
				// dropped.
				for (pos = desc.indexOf(' ', 7) + 1; pos > 0 && pos < desc.length(); pos++) 
				{
					if (desc.charAt(pos) == '\n' || desc.charAt(pos) == '\r') 
					{
						while (++pos < desc.length() &&
								Character.isWhitespace(desc.charAt(pos))) 
						{
						}
						
						if (pos == desc.length()) break;
						
						sb.append(' ');
					}
					
					sb.append(desc.charAt(pos));
				}
				
				fout.write(sb.toString());
				
				for (j = Math.max(201 - sb.length(), 7); j > 0; j--) 
				{
					fout.write(' ');
				}
				
				// The E-value text is read again from the best alignment's body, after 'Expect = '
				// or else 'E=', up to the next whitespace.
				key = alignments[0].body;
				i = key.indexOf("Expect = ");
				if (i != -1) {
					i += 9;
				} else {
					i = key.indexOf("E=") + 2;
				}



				for (j = i; !Character.isWhitespace(key.charAt(j)); j++) 
				{
				}

				key = key.substring(i, j);
				fout.write(key);

				for (j = 10 - key.length(); j > 0; --j) 
				{
					fout.write(' ');
				}
				
				// Characters from 7 up to the next space or line end are taken as the query identifier,
				// which assumes the desc line starts with "Query= ".
				fout.write(desc.substring(7).split("\\s", 2)[0]);
				fout.write(SearchParams.lineSeparator);
			}
			
			fout.close();
		} catch (IOException e) 
		{
			System.out.println("Error writing '" + file + "' for summarization: " + e);
		} finally
		{
			try { if (fout != null) fout.close(); } catch (IOException e) {}
		}
	}
	
	static final class Alignment 
	{
		Alignment(String desc, String body, double expect) 
		{
			this.query  = desc;
			this.body = body;
			this.expect   = expect;
		}

		String query;
		String body;
		
		double expect	; // Expectation Value
	}
}
