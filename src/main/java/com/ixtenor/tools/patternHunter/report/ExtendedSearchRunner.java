package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.index.AlignmentRecord;
import com.ixtenor.tools.patternHunter.index.Hsp;
import com.ixtenor.tools.patternHunter.index.PatternIndex;
import java.io.PrintWriter;

/**
 * Same two-reader scheme as the other runners. Here the second reader is opened and closed by
 * ExtendedSearchRunnerBase.start and finish.
 */
public class ExtendedSearchRunner extends ExtendedSearchRunnerBase {


	/** Pattern index for reading */
	protected PatternIndex forwardIndex = null;
	
	/** Second reader on the same index */
	protected PatternIndex reverseIndex = null;
	
	
	/** Current row in pattern index for reading processing */
	private AlignmentRecord result = null;
	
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
	public ExtendedSearchRunner(String indexPath, String dataPath, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength) {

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
	public ExtendedSearchRunner(String indexPath, String dataPath, String title, String databaseName, int windowSize, int hitLimit, int descriptionWidth, int scoreWidth, int seedLength, PrintWriter writer) {

		// The constructor without a writer passes a PrintWriter on System.out here.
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


	/**
	* Construct or open streams
	*/
	@Override
	protected void openIndex() throws Exception {

		// Open pattern index
		
		forwardIndex = new PatternIndex(indexPath);
		forwardIndex.open();
	}


	/**
	* Close streams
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
	* Return the number of records in the index, 0 if it is not open
	*/
	@Override
	protected int getSequenceCount() throws Exception {

		// Returns the record count, 0 if the index is not open.
		if(forwardIndex == null) return 0;
		return forwardIndex.getRecordCount();
	}


	@Override
	protected AlignmentRecord runQuery() throws Exception {

		result = new AlignmentRecord();
		forwardIndex.readRecordHeader(result);
		forwardIndex.readCount(result);
		// Returns a copy. result stays the live record that getHitCount and getAlignments use.
		return result.copy();
	}


	/**
	* Return the alignment count of the current record, 0 if there is none
	*/
	@Override
	protected int getHitCount() throws Exception {

		if(result == null) return 0;
		return result.getAlignmentCount();
	}


	@Override
	protected Hsp getAlignments() throws Exception {

		// Depends on runQuery having set result first.
		return forwardIndex.readMatch(result);
	}


	@Override
	protected void cleanup() throws Exception {

		try {
			super.cleanup();
		} catch(Exception e) {
			// Exception while closing
		}
	}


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
		// SubstitutionMatrix is used, built from the label when the index has one.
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
	* Construct or open streams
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
	 * Returns the live reverseResult, which the next call replaces.
	 */
	@Override
	protected AlignmentRecord readHit() throws Exception {

		reverseResult = new AlignmentRecord();
		reverseIndex.readRecordHeader(reverseResult);
		reverseIndex.readCount(reverseResult);
		return reverseResult;
	}


	/**
	* Close streams
	*/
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
