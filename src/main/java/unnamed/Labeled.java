package unnamed;

/**
 * Anything that has a label to show.
 */
public interface Labeled {

	/**
	 * Text to display, returned as a CharSequence so it need not be a String.
	 */
	CharSequence getLabel();
}
