package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.PatternIndex;
import java.io.PrintWriter;

/**
 * Reads records through two independent readers on one index. forwardIndex drives the queries and
 * reverseIndex drives the hits.
 */
public class SearchRunner extends TextResultWriter {



	/** Pattern index for reading */
	protected PatternIndex forwardIndex = null;
	
	/** Second reader on the same index */
	protected PatternIndex reverseIndex = null;
	
	
	/** Current row in pattern index for reading processing */
	private AlignmentRecord forwardResult = null;
	
	/** Current row in second index reader */
	private AlignmentRecord reverseResult = null;


	/**
	* Constructor.
	* 
	* @param indexPath Path to index for reading
	* @param dataPath Path to data for reading
	* @param title
	* @param databaseName
	* @param windowSize
	* @param hitLimit
	* @param descriptionWidth
	* @param scoreWidth
	* @param seedLength
	*/
	public SearchRunner(String indexPath, String dataPath, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength) {

		this(indexPath, dataPath, title, databaseName, windowSize, hitLimit, descriptionWidth, scoreWidth, seedLength, new PrintWriter(System.out));
	}


	/**
	* Constructor.
	* 
	* @param indexPath Path to index for reading
	* @param dataPath Path to data for reading
	* @param title
	* @param databaseName
	* @param windowSize
	* @param hitLimit
	* @param descriptionWidth
	* @param scoreWidth
	* @param seedLength
	* @param writer
	*/
	public SearchRunner(String indexPath, String dataPath, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {

		// The one-argument-shorter constructor passes a PrintWriter on System.out here.
		super();
		this.indexPath = indexPath;
		this.dataPath = dataPath;
		this.title = title;
		this.databaseName = databaseName;
		this.windowSize = windowSize;
		this.hitLimit = hitLimit;
		this.descriptionWidth = descriptionWidth;
		this.scoreWidth = scoreWidth;
		this.seedLength = seedLength;
		this.writer = writer;
	}


	@Override
	protected void openIndex() throws Exception {

		// Open pattern index
		
		forwardIndex = new PatternIndex(indexPath);
		forwardIndex.open();
	}


	/**
	 * Close errors are ignored so shutdown can continue. The field is cleared only if closeInput
	 * succeeds.
	 */
	@Override
	protected void closeIndex() throws Exception {

		// Close pattern index
		
		try {
			if(forwardIndex != null) {
				forwardIndex.closeInput();
				forwardIndex = null;
			}
	
		} catch(Exception e) {
			// Exception while closing
		}
	}


	/**
	 * Returns the record count rather than a flag, and 0 when the index is not open.
	 */
	@Override
	protected int getSequenceCount() throws Exception {

		if(forwardIndex == null) return 0;
		return forwardIndex.getRecordCount();
	}


	/**
	 * Returns a copy, while forwardResult stays the live record for getHitCount and getAlignments.
	 * Callers may keep the copy after the next read replaces forwardResult.
	 */
	@Override
	protected AlignmentRecord runQuery() throws Exception {

		forwardResult = new AlignmentRecord();
		forwardIndex.readRecordHeader(forwardResult);
		forwardIndex.readCount(forwardResult);
		return forwardResult.copy();
	}


	@Override
	protected int getHitCount() throws Exception {

		if(forwardResult == null) return 0;
		return forwardResult.getAlignmentCount();
	}


	@Override
	protected Hsp getAlignments() throws Exception {

		// Reads a match for the current forward record, so runQuery must have run first.
		return forwardIndex.readMatch(forwardResult);
	}


	/**
	 * Builds arrays in which entry i of each names, paths and base-names array describes the same
	 * sequence or file.
	 */
	@Override
	protected void loadSequences() throws Exception {

		// Get sequence names, full paths and base names
		
		sequenceCount = forwardIndex.getSequenceNames().size();
		sequenceNames = new String[sequenceCount];
		forwardIndex.getSequenceNames().toArray(sequenceNames);
		
		sequencePaths = new String[sequenceCount];
		sequenceBaseNames = new String[sequenceCount];
		
		for(int i = 0; i < sequenceCount; i++) {
			sequencePaths[i] = FileHelper.indexFileName(dataPath, sequenceNames[i]);
			sequenceBaseNames[i] = FileHelper.indexNameOf(sequencePaths[i]);
		}


		// Get data file names, full paths and base names
		
		pathCount = forwardIndex.getPaths().size();
		paths = new String[pathCount];
		forwardIndex.getPaths().toArray(paths);

		pathFullNames = new String[pathCount];
		pathBaseNames = new String[pathCount];
		
		for(int i = 0; i < pathCount; i++) {
			pathFullNames[i] = FileHelper.indexFileName(dataPath, paths[i]);
			pathBaseNames[i] = FileHelper.indexNameOf(pathFullNames[i]);
		}

		// Create matcher
		
		programType = forwardIndex.getFlags();
		variant = forwardIndex.getGroupCount();
		hasLabel = forwardIndex.hasLabel();
		label = forwardIndex.getLabel();
		
		// Exact matching is used only when both programType and variant are 0. Otherwise a
		// SubstitutionMatrix is used, built from the index label when one exists.
		if(programType == 0 && variant == 0) {
			
			matcher = new ExactMatcher();
			
		} else {
			
			if(hasLabel) {
				matcher = new SubstitutionMatrix(label);
				
			} else {
				matcher = new SubstitutionMatrix();
			}
		}

		// Create formatter
		
		formatter = new HitFormatter(sequenceNames, sequencePaths, sequenceBaseNames, paths, pathFullNames, pathBaseNames, programType, variant, matcher, hitLimit, windowSize, isTabular());		
	}


	/**
	 * Opens a second reader so hit reads do not move the forward reader's position.
	 */
	@Override
	protected void openSource() throws Exception {

		// Open second reader on the index
		
		reverseIndex = new PatternIndex(indexPath);
		reverseIndex.open();
	}


	@Override
	protected int getQueryCount() {

		if(reverseIndex == null) return 0;
		return reverseIndex.getRecordCount();
	}


	@Override
	protected int getAlignmentCount() {

		if(reverseResult == null) return 0;
		return reverseResult.getAlignmentCount();
	}


	@Override
	protected Hsp readAlignment() throws Exception {

		return reverseIndex.readMatch(reverseResult);
	}


	/**
	 * Returns the live record, not a copy, so the next call replaces what getAlignmentCount and
	 * readAlignment see.
	 */
	@Override
	protected AlignmentRecord readHit() throws Exception {

		reverseResult = new AlignmentRecord();
		reverseIndex.readRecordHeader(reverseResult);
		reverseIndex.readCount(reverseResult);
		return reverseResult;
	}


	@Override
	protected void closeSource() throws Exception {
		
		// Close second reader on the index
		
		try {
			if(reverseIndex != null) {
				reverseIndex.closeInput();
				reverseIndex = null;
			}
	
		} catch(Exception e) {
			// Exception while closing
		}
	}


}
