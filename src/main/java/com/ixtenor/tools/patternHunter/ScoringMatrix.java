/*
 * Holds a substitution score table for sequence alignment, with its row and column letters, a
 * name, and the significance parameters that match that name. The default constructor keeps the
 * built-in 24-letter table and name, then looks up parameters. The file constructor tokenizes a
 * text table and replaces the letters and scores. It looks up parameters only if the file path
 * contains one of the supported matrix names. Lookup reads the static gap settings on SearchParams
 * at construction time, so changing them later does not update params, and params stays null when
 * no table entry matches.
 */
package com.ixtenor.tools.patternHunter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;

/**
 * Encapsulates the scoring matrix used for aligning two sequences.
 * The class include an extensive set of pre-defined scoring matrices.
 * It can also load a user-specified matrix from a file.
 * Where possible, it also loads the corresponding parameters used 
 * to calculate statistical significance.
 */
public class ScoringMatrix {
  /** Matrix name */
  public String matrixName = "BLOSUM62";

  /** List of the columns of the scoring matrix */
  public String columnAlphabet = "ARNDCQEGHILKMFPSTWYVBZX*";

  /** List of the rows of the scoring matrix */
  public String rowAlphabet    = "ARNDCQEGHILKMFPSTWYVBZX*";

  /** Scoring matrix */
  public int[][] scores = 
  {{ 4,-1,-2,-2, 0,-1,-1, 0,-2,-1,-1,-1,-1,-2,-1, 1, 0,-3,-2, 0,-2,-1, 0,-4}, 
   {-1, 5, 0,-2,-3, 1, 0,-2, 0,-3,-2, 2,-1,-3,-2,-1,-1,-3,-2,-3,-1, 0,-1,-4}, 
   {-2, 0, 6, 1,-3, 0, 0, 0, 1,-3,-3, 0,-2,-3,-2, 1, 0,-4,-2,-3, 3, 0,-1,-4}, 
   {-2,-2, 1, 6,-3, 0, 2,-1,-1,-3,-4,-1,-3,-3,-1, 0,-1,-4,-3,-3, 4, 1,-1,-4}, 
   { 0,-3,-3,-3, 9,-3,-4,-3,-3,-1,-1,-3,-1,-2,-3,-1,-1,-2,-2,-1,-3,-3,-2,-4}, 
   {-1, 1, 0, 0,-3, 5, 2,-2, 0,-3,-2, 1, 0,-3,-1, 0,-1,-2,-1,-2, 0, 3,-1,-4}, 
   {-1, 0, 0, 2,-4, 2, 5,-2, 0,-3,-3, 1,-2,-3,-1, 0,-1,-3,-2,-2, 1, 4,-1,-4}, 
   { 0,-2, 0,-1,-3,-2,-2, 6,-2,-4,-4,-2,-3,-3,-2, 0,-2,-2,-3,-3,-1,-2,-1,-4}, 
   {-2, 0, 1,-1,-3, 0, 0,-2, 8,-3,-3,-1,-2,-1,-2,-1,-2,-2, 2,-3, 0, 0,-1,-4}, 
   {-1,-3,-3,-3,-1,-3,-3,-4,-3, 4, 2,-3, 1, 0,-3,-2,-1,-3,-1, 3,-3,-3,-1,-4}, 
   {-1,-2,-3,-4,-1,-2,-3,-4,-3, 2, 4,-2, 2, 0,-3,-2,-1,-2,-1, 1,-4,-3,-1,-4}, 
   {-1, 2, 0,-1,-3, 1, 1,-2,-1,-3,-2, 5,-1,-3,-1, 0,-1,-3,-2,-2, 0, 1,-1,-4}, 
   {-1,-1,-2,-3,-1, 0,-2,-3,-2, 1, 2,-1, 5, 0,-2,-1,-1,-1,-1, 1,-3,-1,-1,-4}, 
   {-2,-3,-3,-3,-2,-3,-3,-3,-1, 0, 0,-3, 0, 6,-4,-2,-2, 1, 3,-1,-3,-3,-1,-4}, 
   {-1,-2,-2,-1,-3,-1,-1,-2,-2,-3,-3,-1,-2,-4, 7,-1,-1,-4,-3,-2,-2,-1,-2,-4}, 
   { 1,-1, 1, 0,-1, 0, 0, 0,-1,-2,-2, 0,-1,-2,-1, 4, 1,-3,-2,-2, 0, 0, 0,-4}, 
   { 0,-1, 0,-1,-1,-1,-1,-2,-2,-1,-1,-1,-1,-2,-1, 1, 5,-2,-2, 0,-1,-1, 0,-4}, 
   {-3,-3,-4,-4,-2,-2,-3,-2,-2,-3,-2,-3,-1, 1,-4,-3,-2,11, 2,-3,-4,-3,-2,-4}, 
   {-2,-2,-2,-3,-2,-1,-2,-3, 2,-1,-1,-2,-1, 3,-3,-2,-2, 2, 7,-1,-3,-2,-1,-4}, 
   { 0,-3,-3,-3,-1,-2,-2,-3,-3, 3, 1,-2, 1,-1,-2,-2, 0,-3,-1, 4,-3,-2,-1,-4}, 
   {-2,-1, 3, 4,-3, 0, 1,-1, 0,-3,-4, 0,-3,-3,-2, 0,-1,-4,-3,-3, 4, 1,-1,-4}, 
   {-1, 0, 0, 1,-3, 3, 4,-2, 0,-3,-3, 1,-1,-3,-1, 0,-1,-3,-2,-2, 1, 4,-1,-4}, 
   { 0,-1,-1,-1,-2,-1,-1,-1,-1,-1,-1,-1,-1,-1,-2, 0, 0,-2,-1,-1,-1,-1,-1,-4}, 
   {-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4,-4, 1}}; 

  /** List of supported pre-defined matrices */
  public static final String[] supportedMatrices = {"BLOSUM45","BLOSUM50","BLOSUM62","BLOSUM80","BLOSUM90","PAM250","PAM30","PAM70"};

  /**
   * Set of parameters used to calculate the statistical significance scores
   * @see MatrixParams
   */
  public MatrixParams params;
      
  /**
   * Constructs the default BLOSUM62 scoring matrix 
   */
  public ScoringMatrix() {
    // Field initializers, including paramTable, have already run by this point, so the lookup sees
    // the BLOSUM62 name and the full parameter table.
    selectParams();
  }

  /**
   * Constructs a new scoring matrix from a file
   * @param name - the name of the scoring matrix file 
   * @throws IOException if there is an error reading the file
   */
  public ScoringMatrix(String name) throws IOException { 
    // A missing or unreadable file surfaces as the IOException declared on this constructor.
    FileInputStream is = new FileInputStream(name);
    StringBuffer tempColumnAlphabet = new StringBuffer();
    StringBuffer tempRowAlphabet = new StringBuffer();
    int[][] tempScores = null;
    // Line ends come back as tokens so rows can be counted. Digits and minus signs yield numbers.
    // '*' counts as a word character so it can serve as a row or column letter. Text after '#' is
    // skipped to the end of its line.
    StreamTokenizer st = new StreamTokenizer(new InputStreamReader(is));
    st.eolIsSignificant(true);
    st.parseNumbers();
    st.wordChars('*','*');
    st.commentChar('#');
    // row -1 means the header line is still being read, and col -1 means the next token on a data
    // line is its row letter. newLine stays true until a line yields a token, so blank and
    // comment-only lines never advance row.
    int col = -1, row=-1;
    boolean newLine = true;

    for (int t=st.nextToken();t!=StreamTokenizer.TT_EOF;t=st.nextToken()) {
      if (t == StreamTokenizer.TT_EOL) {
        if (!newLine) {
          // The score array is sized when the header line ends, square in the number of column
          // letters. A data line with more numbers than columns, or more data lines than that,
          // throws ArrayIndexOutOfBoundsException rather than IOException.
          if (row==-1) tempScores = new int[tempColumnAlphabet.length()][tempColumnAlphabet.length()];
          ++row; col=-1;
        }
        newLine=true;
        continue;
      }
      else {
        if (row==-1) {
          // Only the first character of each header word is kept, so a header word 'Ala' adds just
          // 'A'.
          if (t==StreamTokenizer.TT_WORD) tempColumnAlphabet.append(st.sval.charAt(0));
          else throw new IOException("Invalid Scoring Matrix format");
        } else if (col==-1) {
          // The first token of a data line names its row, and the numbers after it are stored as
          // tempScores[col][row], so the first index is the column position. With header 'A R',
          // the line 'A 4 -1' puts 4 at [0][0] and -1 at [1][0], and the line 'R -1 5' puts -1 at
          // [0][1] and 5 at [1][1]. Numbers are cast to int, dropping any fraction.
          if (t==StreamTokenizer.TT_WORD) tempRowAlphabet.append(st.sval.charAt(0));
          else throw new IOException("Invalid Scoring Matrix format");
        } else if (t==StreamTokenizer.TT_NUMBER) tempScores[col][row]=(int)st.nval;
        else throw new IOException("Invalid Scoring Matrix format");
      }
      // Every accepted token moves col on, so after the row letter the first number lands at
      // column 0.
      ++col;
      newLine = false;
    }
    
    // Only the letter counts are compared, so a file with fewer data lines than header letters
    // leaves the unfilled cells at zero.
    if (tempColumnAlphabet.length() != tempRowAlphabet.length()) throw new IOException("Invalid Scoring Matrix format");
    columnAlphabet = tempColumnAlphabet.toString();
    rowAlphabet = tempRowAlphabet.toString();
    scores = tempScores; 
    // Until a supported name is found below, the matrix is named by its path and has no
    // parameters.
    matrixName = name;
    params = null;

    // Names are tried in supportedMatrices order, and the first one found anywhere in the path
    // wins; for example, '/data/blosum/BLOSUM80.txt' gives BLOSUM80. The match is case-sensitive,
    // so 'blosum80.txt' keeps its path as the name and params null.
    for (int m=0;m<supportedMatrices.length;++m) {
      if (name.indexOf(supportedMatrices[m])!=-1) {
        // The name is taken from the array entry before selectParams runs, so the lookup compares
        // it against the names used in paramTable.
        matrixName = supportedMatrices[m];
        selectParams();
        break;
      }
    }
  }

  /** Picks the parameter set matching this matrix and the current gap settings */
  private void selectParams() {
    // Reset first so a set from an earlier lookup never survives a failed one.
    params = null;
    // Scans the whole table without stopping, so if two entries matched the later would win. An
    // entry matches only when gap open, gap extend and name all agree; with BLOSUM62 and gap
    // settings 11 and 1 it picks the entry whose lambda is 0.267.
    for (int i=0;i<paramTable.length;++i) {
      if (paramTable[i].gapExtend==SearchParams.gapExtend &&
          paramTable[i].gapOpen==SearchParams.gapOpen &&
          paramTable[i].matrixName==matrixName) {
        params = paramTable[i];
      }
    }
  }

  /**
   * The standard parameters used to calculate the statistical significance
   * of the scores for the corresponding scoring matrix.
   */
  public final class MatrixParams {
    /** Name of the scoring matrix */
    final String matrixName;
    /** Default penalty for adding a gap */
    final int gapOpen;
    /** Default penalty for extending a gap */
    final int gapExtend;
    /** Lambda */
    final double lambda;
    /** K */
    final double K;
    /** H */
    final double H;
    /** Alpha value */
    final double alpha;
    /** Beta value */
    final double beta;
    
    /**
     * Values are stored as given, with no checks; in this file the instances come only from the
     * paramTable initializer.
     */
    MatrixParams(String matrixName, int gapOpen, int gapExtend, double lambda, double K, double H, double alpha, double beta) {
      this.matrixName=matrixName; this.gapOpen=gapOpen; this.gapExtend=gapExtend; this.lambda=lambda; this.K=K; this.H=H; this.alpha=alpha; this.beta=beta;
    }
  }

  /**
   * Used as both gap values on the first entry of every matrix, so that entry is selected only
   * when SearchParams holds 10000 for both gap open and gap extend.
   */
  private static final int UNGAPPED_MARKER = 10000;
  /**
   * Rows are grouped by matrix name and then by gap extend, but order only matters if two rows
   * share all three keys. As an instance field it is built for every ScoringMatrix before any
   * constructor body runs, which selectParams relies on.
   */
  private MatrixParams[] paramTable = {
  new MatrixParams("BLOSUM45",UNGAPPED_MARKER,UNGAPPED_MARKER,0.2291,0.0924,0.2514,0.9113,-5.7),
  new MatrixParams("BLOSUM45",13,3,0.207,0.049,0.14,1.5,-22),
  new MatrixParams("BLOSUM45",12,3,0.199,0.039,0.11,1.8,-34),
  new MatrixParams("BLOSUM45",11,3,0.190,0.031,0.095,2.0,-38),
  new MatrixParams("BLOSUM45",10,3,0.179,0.023,0.075,2.4,-51),

  new MatrixParams("BLOSUM45",16,2,0.210,0.051,0.14,1.5,-24),
  new MatrixParams("BLOSUM45",15,2,0.203,0.041,0.12,1.7,-31),
  new MatrixParams("BLOSUM45",14,2,0.195,0.032,0.10,1.9,-36),
  new MatrixParams("BLOSUM45",13,2,0.185,0.024,0.084,2.2,-45),
  new MatrixParams("BLOSUM45",12,2,0.171,0.016,0.061,2.8,-65),

  new MatrixParams("BLOSUM45",19,1,0.205,0.040,0.11,1.9,-43),
  new MatrixParams("BLOSUM45",18,1,0.198,0.032,0.10,2.0,-43),
  new MatrixParams("BLOSUM45",17,1,0.189,0.024,0.079,2.4,-57),
  new MatrixParams("BLOSUM45",16,1,0.176,0.016,0.063,2.8,-67),

  new MatrixParams("BLOSUM50",UNGAPPED_MARKER,UNGAPPED_MARKER,0.2318,0.112,0.3362,0.6895,-4),
  new MatrixParams("BLOSUM50",13,3,0.212,0.063,0.19,1.1,-16),
  new MatrixParams("BLOSUM50",12,3,0.206,0.055,0.17,1.2,-18),
  new MatrixParams("BLOSUM50",11,3,0.197,0.042,0.14,1.4,-25),
  new MatrixParams("BLOSUM50",10,3,0.186,0.031,0.11,1.7,-34),
  new MatrixParams("BLOSUM50",9,3,0.172,0.022,0.082,2.1,-48),

  new MatrixParams("BLOSUM50",16,2,0.215,0.066,0.20,1.05,-15),
  new MatrixParams("BLOSUM50",15,2,0.210,0.058,0.17,1.2,-20),
  new MatrixParams("BLOSUM50",14,2,0.202,0.045,0.14,1.4,-27),
  new MatrixParams("BLOSUM50",13,2,0.193,0.035,0.12,1.6,-32),
  new MatrixParams("BLOSUM50",12,2,0.181,0.025,0.095,1.9,-41),

  new MatrixParams("BLOSUM50",19,1,0.212,0.057,0.18,1.2,-21),
  new MatrixParams("BLOSUM50",18,1,0.207,0.050,0.15,1.4,-28),
  new MatrixParams("BLOSUM50",17,1,0.198,0.037,0.12,1.6,-33),
  new MatrixParams("BLOSUM50",16,1,0.186,0.025,0.10,1.9,-42),
  new MatrixParams("BLOSUM50",15,1,0.171,0.015,0.063,2.7,-76),

  new MatrixParams("BLOSUM62",UNGAPPED_MARKER,UNGAPPED_MARKER,0.3176,0.134,0.4012,0.7916,-3.2),
  new MatrixParams("BLOSUM62",11,2,0.297,0.082,0.27,1.1,-10),
  new MatrixParams("BLOSUM62",10,2,0.291,0.075,0.23,1.3,-15),
  new MatrixParams("BLOSUM62",9,2,0.279,0.058,0.19,1.5,-19),
  new MatrixParams("BLOSUM62",8,2,0.264,0.045,0.15,1.8,-26),
  new MatrixParams("BLOSUM62",7,2,0.239,0.027,0.10,2.5,-46),
  new MatrixParams("BLOSUM62",6,2,0.201,0.012,0.061,3.3,-58),

  new MatrixParams("BLOSUM62",13,1,0.292,0.071,0.23,1.2,-11),
  new MatrixParams("BLOSUM62",12,1,0.283,0.059,0.19,1.5,-19),
  new MatrixParams("BLOSUM62",11,1,0.267,0.041,0.14,1.9,-30),
  new MatrixParams("BLOSUM62",10,1,0.243,0.024,0.10,2.5,-44),
  new MatrixParams("BLOSUM62",9,1,0.206,0.010,0.052,4.0,-87),

  new MatrixParams("BLOSUM80",UNGAPPED_MARKER,UNGAPPED_MARKER,0.3430,0.177,0.6568,0.5222,-1.6),
  new MatrixParams("BLOSUM80",25,2,0.342,0.17,0.66,0.52,-1.6),
  new MatrixParams("BLOSUM80",13,2,0.336,0.15,0.57,0.59,-3.0),
  new MatrixParams("BLOSUM80",9,2,0.319,0.11,0.42,0.76,-6.0),
  new MatrixParams("BLOSUM80",8,2,0.308,0.090,0.35,0.89,-9.0),
  new MatrixParams("BLOSUM80",7,2,0.293,0.070,0.27,1.1,-14),
  new MatrixParams("BLOSUM80",6,2,0.268,0.045,0.19,1.4,-19),
  new MatrixParams("BLOSUM80",11,1,0.314,0.095,0.35,0.9,-9),
  new MatrixParams("BLOSUM80",10,1,0.299,0.071,0.27,1.1,-14),
  new MatrixParams("BLOSUM80",9,1,0.279,0.048,0.20,1.4,-19),

  new MatrixParams("BLOSUM90",UNGAPPED_MARKER,UNGAPPED_MARKER,0.3346,0.190,0.7547,0.4434,-1.4),
  new MatrixParams("BLOSUM90",9,2,0.310,0.120,0.46,0.67,-6.0),
  new MatrixParams("BLOSUM90",8,2,0.300,0.099,0.39,0.76,-7.0),
  new MatrixParams("BLOSUM90",7,2,0.283,0.072,0.30,0.93,-11),
  new MatrixParams("BLOSUM90",6,2,0.259,0.048,0.22,1.2,-16),

  new MatrixParams("BLOSUM90",11,1,0.302,0.093,0.39,0.78,-8),
  new MatrixParams("BLOSUM90",10,1,0.290,0.075,0.28,1.04,-15),
  new MatrixParams("BLOSUM90",9,1,0.265,0.044,0.20,1.3,-19),

  new MatrixParams("PAM250",UNGAPPED_MARKER,UNGAPPED_MARKER,0.2252,0.0868,0.2223,0.98,-5),
  new MatrixParams("PAM250",15,3,0.205,0.049,0.13,1.6,-23),
  new MatrixParams("PAM250",14,3,0.200,0.043,0.12,1.7,-26),
  new MatrixParams("PAM250",13,3,0.194,0.036,0.10,1.9,-31),
  new MatrixParams("PAM250",12,3,0.186,0.029,0.085,2.2,-41),
  new MatrixParams("PAM250",11,3,0.174,0.020,0.070,2.5,-48),

  new MatrixParams("PAM250",17,2,0.204,0.047,0.12,1.7,-28),
  new MatrixParams("PAM250",16,2,0.198,0.038,0.11,1.8,-29),
  new MatrixParams("PAM250",15,2,0.191,0.031,0.087,2.2,-44),
  new MatrixParams("PAM250",14,2,0.182,0.024,0.073,2.5,-53),
  new MatrixParams("PAM250",13,2,0.171,0.017,0.059,2.9,-64),

  new MatrixParams("PAM250",21,1,0.205,0.045,0.11,1.8,-34),
  new MatrixParams("PAM250",20,1,0.199,0.037,0.100,1.9,-35),
  new MatrixParams("PAM250",19,1,0.192,0.029,0.083,2.3,-52),
  new MatrixParams("PAM250",18,1,0.183,0.021,0.070,2.6,-60),
  new MatrixParams("PAM250",17,1,0.171,0.014,0.052,3.3,-86),

  new MatrixParams("PAM30",UNGAPPED_MARKER,UNGAPPED_MARKER,0.340,0.283,1.754,0.1938,-0.3),
  new MatrixParams("PAM30",7,2,0.305,0.15,0.87,0.35,-3),
  new MatrixParams("PAM30",6,2,0.287,0.11,0.68,0.42,-4),
  new MatrixParams("PAM30",5,2,0.264,0.079,0.45,0.59,-7),

  new MatrixParams("PAM30",10,1,0.309,0.15,0.88,0.35,-3),
  new MatrixParams("PAM30",9,1,0.294,0.11,0.61,0.48,-6),
  new MatrixParams("PAM30",8,1,0.270,0.072,0.40,0.68,-10),

  new MatrixParams("PAM70",UNGAPPED_MARKER,UNGAPPED_MARKER,0.3345,0.229,1.029,0.325,-0.7),
  new MatrixParams("PAM70",8,2,0.301,0.12,0.54,0.56,-5),
  new MatrixParams("PAM70",7,2,0.286,0.093,0.43,0.67,-7),
  new MatrixParams("PAM70",6,2,0.264,0.064,0.29,0.9,-12),

  new MatrixParams("PAM70",11,1,0.305,0.12,0.52,0.59,-6),
  new MatrixParams("PAM70",10,1,0.291,0.091,0.41,0.71,-9),
  new MatrixParams("PAM70",9,1,0.270,0.060,0.28,0.97,-14),
  };

}
