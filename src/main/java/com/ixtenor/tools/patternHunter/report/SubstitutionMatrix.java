package com.ixtenor.tools.patternHunter.report;

import com.ixtenor.tools.patternHunter.ScoringMatrix;

import java.io.IOException;

/**
 * Protein match scorer built on a substitution matrix. Identical residues show the residue,
 * pairs with a positive score show '+', all others and gaps show a blank.
 */
public class SubstitutionMatrix
        extends MatchScorer {

    /** The scores looked up for each pair. */
    protected ScoringMatrix matrix = null;

    /**
     * Uses the built-in BLOSUM62 matrix.
     */
    public SubstitutionMatrix() {
        matrix = new ScoringMatrix();
    }

    /**
     * Reads the matrix file at the given path.
     */
    public SubstitutionMatrix(String name) throws IOException {
        matrix = new ScoringMatrix(name);
    }

    @Override
    public char combineChars(char a, char b) {
        // A gap on either side is blank. Two gaps would otherwise pass the equality test below and
        // show '-'.
        if (a == '-' || b == '-') {
            return ' ';
        }
        // Case is ignored, so 'a' against 'A' shows 'A'.
        a = Character.toUpperCase(a);
        b = Character.toUpperCase(b);
        if (a == b) {
            return a;
        }
        int col = matrix.columnAlphabet.indexOf(a);
        int row = matrix.rowAlphabet.indexOf(b);
        // Letters outside the matrix alphabet never score.
        if (col < 0 || row < 0) {
            return ' ';
        }
        // The column comes from the first character and the row from the second. A zero score
        // shows blank.
        return matrix.scores[col][row] > 0 ? '+' : ' ';
    }
}
