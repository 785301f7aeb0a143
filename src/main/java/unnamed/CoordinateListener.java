package unnamed;

/**
 * Client that is alerted with named values and with coordinate values.
 */

public interface CoordinateListener {

    /**
     * Defines the action to be taken when a named value is available.
     *
     * @param subject Name of the value.
     * @param value Value which is defined for subject string content.
     */

    void onNamedValue(String subject, int value);

    /**
     * Defines what the object owner will do with a pair of coordinate values.
     *
     * @param i First value.
     * @param iTile Second value.
     */

    void onCoordinates(int i, int iTile);
}
