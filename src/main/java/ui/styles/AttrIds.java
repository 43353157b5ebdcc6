/*
 * Groups integer identifiers into public constant arrays, one array per named category, with no
 * logic or other state; each array lists its values in ascending order.
 */
package ui.styles;

public final class AttrIds
{
	public static final int[] styleAttrs = new int[] {
                2130837506,
                2130837517
        };

	/**
	 * The first value here, 16843173, also opens paddingAttrs, so the two arrays share one
	 * identifier.
	 */
	public static final int[] layoutAttrs = new int[] {
		16843173,
		16843551,
		2130837505,
    };
	
	public static final int[] colorAttrs = new int[] {
                2130837508,
                2130837509,
                2130837510,
                2130837511,
                2130837512,
                2130837513
        };

	public static final int[] sizeAttrs =  new int[] {
                16844082,
                16844083,
                16844095,
                16844143,
                16844144,
                2130837507,
                2130837514,
                2130837515,
                2130837516,
                2130837523
	};
	
	public static final int[] textAttrs = new int[] {
		16843165,
		16843166,
		16843169,
		16843170,
		16843171,
		16843172,
		16843265,
		16843275,
		16844048,
		16844049,
		16844050,
		16844051
	};
	
	public static final int[] paddingAttrs = new int[] {
        16843173,
        16844052
    };
	
	/**
	 * The first value, 2130837504, is the lowest of those shown in this class.
	 */
	public static final int[] seekBarPreferenceAttrs = new int[] {
		2130837504,
		2130837518,
        2130837519,
		2130837520,
        2130837521,
        2130837522
	};
}
