/*
 * Accumulates source text in a StringBuilder and indents the start of each line with _tabs copies
 * of the pad character. The newline flag records whether the next write begins a line, so padding
 * is applied once per line. Callers raise and lower the indent with incrementTabs and
 * decrementTabs around nested blocks.
 */
package adaptive.codebuilder;

public class CodeBuilder {

	// fields
	private StringBuilder _sb;
	/**
	 * decrementTabs can drive this below zero; a negative count pads nothing.
	 */
	private int _tabs;
	private char _padChar;
	private boolean newline;
	/**
	 * Only this exact platform separator counts as a line break in append and appendLine.
	 */
	private String newlineStr = System.getProperty("line.separator");

	// methods
	public char getIndentCharacter() {
		return _padChar;
	}

	public void setIndentCharacter(char value) {
		_padChar = value;
	}

	public int getTabCount() {
		return _tabs;
	}

	public void setTabCount(int tabs) {
		_tabs = tabs;
	}
	
	public void incrementTabs() {
		_tabs++;
	}
	
	public void decrementTabs() {
		_tabs--;
	}

	public CodeBuilder() {
		_tabs = 0;
		_sb = new StringBuilder();
		_padChar = '\t';
		newline = true;
	}

	public CodeBuilder(int capacity) {
		_tabs = 0;
		_sb = new StringBuilder(capacity);
		_padChar = '\t';
		newline = true;
	}

	public CodeBuilder(char padChar) {
		_tabs = 0;
		_sb = new StringBuilder();
		_padChar = padChar;
		newline = true;
	}

	public CodeBuilder(int capacity, char padChar) {
		_tabs = 0;
		_sb = new StringBuilder(capacity);
		_padChar = padChar;
		newline = true;
	}

	private void pad() {
		for (int i = 0; i < _tabs; i++) {
			_sb.append(_padChar);
		}
		
		newline = false;
	}

	public String toString() {
		return _sb.toString();
	}

	public CodeBuilder append(String value) {
		// Text holding a separator is split and each piece is written through appendLine, so each
		// piece is indented and the output then ends with a line break; split treats the separator
		// as a regex and drops trailing empty pieces.
		if (value.contains(newlineStr))
		{
			String[] lines = value.split(newlineStr);
			for (String line : lines)
			{
				appendLine(line);
			}
			
			return this;
		}
		
		if (newline)
			pad();
		_sb.append(value);

		return this;
	}

	public CodeBuilder appendLine(String value) {
		if (value.contains(newlineStr))
		{
			String[] lines = value.split(newlineStr);
			for (String line : lines)
			{
				appendLine(line);
			}
			
			return this;
		}
		
		if (newline)
			pad();
		_sb.append(value + newlineStr);
		newline = true;
		return this;
	}

	/**
	 * No padding is written, so blank lines carry no trailing indent characters.
	 */
	public CodeBuilder appendLine() {
		_sb.append(newlineStr);
		newline = true;
		return this;
	}
}
