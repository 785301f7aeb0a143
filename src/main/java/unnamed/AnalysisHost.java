package unnamed;

/**
 * Shows the engine's analysis lines with their scores.
 */
public interface AnalysisHost {

    /**
     * lines and scores are matched by index.
     */
    void setAnalysisResults(String[] lines, String[] scores);

    /**
     * Empties the view of every line and score shown.
     */
    void clearAnalysis();
}
