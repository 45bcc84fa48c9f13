/*
 * Turns the filtered result list into option entries, one per element, keyed by keyField and
 * labelled by the value field, then either prints them to the page or hands them to an enclosing
 * OptionContainer. With doNotRun set, doEndTag does nothing else, so the service call made by the
 * parent classes is skipped too.
 */
package com.telviro.integrations.infrastructure.agent.service.tag;

import com.telviro.integrations.infrastructure.interfaces.OptionContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class IntegrationAgentServiceOptionTag extends IntegrationAgentServiceFilteredTag {
	private String id;
	private String keyField;
	private Boolean sorted = Boolean.TRUE;
	private Boolean allowDuplicates = Boolean.FALSE;
	private Boolean addToParent = Boolean.FALSE;
	private Boolean doNotRun = Boolean.FALSE;
	private String selectedValue = "";

	public int doEndTag() throws JspTagException {
		if(!this.doNotRun) {
			super.doEndTag();
			List<?> result = (List<?>) this.pageContext.getAttribute("result");
			createOptionList(result);
		}
		return EVAL_PAGE;
	}

	/**
	 * An option is selected when its value equals selectedValue ignoring case; the setter turns
	 * null into an empty string. Duplicate detection uses JspOption's equals and sorting its
	 * natural ordering, so both follow how JspOption defines them. An empty list prints nothing.
	 */
	private void createOptionList(List options) throws JspTagException {
		try {
			List<JspOption> optionList = new ArrayList<JspOption>();
			JspWriter out = this.pageContext.getOut();
			if (!options.isEmpty()) {
				// Loop over the result and retrieve the values
				for (Object obj : options) {
					String key = (String) getValue(obj,keyField);
					String value = (String) getValue(obj,getValueField());
					JspOption option = new JspOption(key,value,selectedValue.equalsIgnoreCase(value));
					if (allowDuplicates || !optionList.contains(option)) {
						optionList.add(option);
					}
				}
				if (sorted) {
					Collections.sort(optionList);
				}
				if (addToParent) {
					addOptionListToParent(optionList);
				} else {
					for (JspOption option : optionList) {
						out.println(option.toString());
					}
				}
			}
		} catch (IOException e) {
			throw new JspTagException(e);
		}
	}

	/**
	 * Puts the list in the parent's option map under the lower-cased id; a parent that is not an
	 * OptionContainer receives nothing.
	 */
	private void addOptionListToParent(List<JspOption> optionList) {
		Tag parent = this.getParent();
		if (parent instanceof OptionContainer) {
			OptionContainer tag = (OptionContainer) parent;
			tag.getOptionMap().put(id.toLowerCase(), optionList);
		}
	}

	public void setKeyField( String keyField ) {
		this.keyField = keyField;
	}
	public void setSorted(Boolean sorted) {
		this.sorted = sorted;
	}
	public void setAllowDuplicates(Boolean allowDuplicates) { this.allowDuplicates = allowDuplicates; }
	public void setAddToParent(Boolean addToParent) {
		this.addToParent = addToParent;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setDoNotRun(Boolean doNotRun) { this.doNotRun = doNotRun; }
	public void setSelectedValue(String selectedValue) { this.selectedValue = (selectedValue != null ? selectedValue : ""); }
}
