package com.telviro.integrations.infrastructure.agent.service.tag;

import java.util.Objects;

/**
 * One option of an HTML drop down list: its key, the text a user sees, and whether it is selected.
 */
public class JspOption implements Comparable<JspOption> {
	private String key;
	private String value;
	private boolean selected;

	public JspOption(String key, String value, boolean selected) {
		this.key = key;
		this.value = value;
		this.selected = selected;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof JspOption)) {
			return false;
		}
		JspOption other = (JspOption) obj;
		return Objects.equals(key, other.key) && Objects.equals(value, other.value);
	}

	public int hashCode() {
		return Objects.hash(key, value);
	}

	public int compareTo(JspOption other) {
		return value.compareTo(other.value);
	}

	public String toString() {
		return "<option value=\"" + key + "\"" + (selected ? " selected=\"selected\"" : "") + ">" + value + "</option>";
	}
}
