package it.sirius.settings;

/**
 * One register of a board's database, as SerialProtocol.parseVariable reads its record. Value
 * bytes come low byte first: one for format 0, two for 1, four for 2 (integer) and 3 (float);
 * format 4 is text. readOnly marks the parameters that are saved and restored.
 */
public final class RegisterValue {
	public int m_index;
	public boolean readOnly;
	public boolean unsigned;
	public boolean hexOutput;
	public int format;
	public boolean saved;
	public int precision;
	public int[] value = new int[4];
	public String text = "";
	public String description;
	public String m_name;
	public String unit;
	/**
	 * Index of the register whose value scales this one; 0xFF for none.
	 */
	private int selectedValue = 0xFF;

	public void setSelectedValue(int selectedValue) {
		this.selectedValue = selectedValue;
	}

	public boolean hasSelectedValue() {
		return selectedValue != 0xFF;
	}

	public int getSelectedValue() {
		return selectedValue;
	}

	private int size() {
		return (format == 0) ? 1 : (format == 1) ? 2 : 4;
	}

	/**
	 * The raw value, sign-extended unless the register is unsigned or hex.
	 */
	private long raw() {
		long raw = 0;
		for (int i = size() - 1; i >= 0; i--)
			raw = (raw << 8) | value[i];
		int unused = 64 - 8 * size();
		return (unsigned || hexOutput) ? raw : (raw << unused) >> unused;
	}

	public float asFloat() {
		return (format == 3) ? Float.intBitsToFloat((int) raw()) : raw();
	}

	/**
	 * The value as parameter files hold it: the text, hex digits after "0x" for hex registers, a
	 * float, or an integer; "" for an unknown format.
	 */
	public String formatValue() {
		if (format == 4)
			return text;
		if (format > 4)
			return "";
		if (hexOutput)
			return String.format("0x%0" + (2 * size()) + "X", raw());
		return (format == 3) ? String.valueOf(asFloat()) : String.valueOf(raw());
	}
}
