package androidx.recyclerview;

/**
 * An aggregated class which reference all attributes defined for this library.
 */
public final class R$attr {

	/**
	 * Attribute resource ID for the default RecyclerView style.
	 */
	public static final int recyclerViewStyle = 2130903518;
}
