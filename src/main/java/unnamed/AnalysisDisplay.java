package unnamed;

/**
 * A view of analysis lines, one row per line with its evaluation.
 */
public interface AnalysisDisplay {

    /**
     * Each line goes with the evaluation at the same index, one row per pair.
     */
    void setLines(String[] lines, String[] evals);

    void clearLines();
}
