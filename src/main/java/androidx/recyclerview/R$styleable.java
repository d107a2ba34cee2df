/*
 * Pairs the styleable attribute id array for the list view with index constants, so code reading a
 * typed attribute set finds each attribute by its slot.
 */
package androidx.recyclerview;

/**
 * An aggregated class which reference all attributes defined for this library.
 */
public final class R$styleable {

	/**
	 * Entries must stay in this order, because each index constant below names a slot in this
	 * array.
	 */
	public static final int[] RecyclerView = new int[]{16842948, 16842987, 16842993, 2130903320, 2130903321,
			2130903322, 2130903323, 2130903324, 2130903409, 2130903519, 2130903554, 2130903561};
	public static final int RecyclerView_android_clipToPadding = 1;
	public static final int RecyclerView_android_descendantFocusability = 2;
	/**
	 * Indices follow array order, not declaration order, so orientation is slot 0.
	 */
	public static final int RecyclerView_android_orientation = 0;
	public static final int RecyclerView_fastScrollEnabled = 3;
	public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
	public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
	public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
	public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
	public static final int RecyclerView_layoutManager = 8;
	public static final int RecyclerView_reverseLayout = 9;
	public static final int RecyclerView_spanCount = 10;
	public static final int RecyclerView_stackFromEnd = 11;
}
