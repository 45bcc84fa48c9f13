/*
 * Runs the service call through the parent tag, then replaces the result page attribute with the
 * answer's list, optionally filtered on one field of each element. An answer that is missing or
 * not a List leaves an empty list in result. Filtering is case-insensitive because the setter
 * lowercases filterValue and each field value is lowercased before comparison.
 */
package com.telviro.integrations.infrastructure.agent.service.tag;

import com.telviro.integrations.infrastructure.agent.service.IntegrationServiceResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspTagException;

public class IntegrationAgentServiceFilteredTag extends IntegrationAgentServiceTag {
	private String filterOperator;
	private String filterValue;
	private String valueField;

	public int doEndTag() throws JspTagException {
		super.doEndTag();

		IntegrationServiceResponse response = (IntegrationServiceResponse) this.pageContext.getAttribute("result");

		List<?> resultList = Collections.EMPTY_LIST;
		
		if (response != null && (response.getResponse() instanceof List<?>)) {
			resultList = (List<?>) response.getResponse();
			// With either filterOperator or filterValue unset the whole list is kept.
			if(this.filterOperator != null && filterValue != null) {
				resultList = filterResponse(resultList);
			}
		}

		this.pageContext.setAttribute("result", resultList);

		return EVAL_PAGE;
	}

	/**
	 * Operators match ignoring case: STARTS WITH, ENDS WITH and MATCHES, and any other operator
	 * tests containment. For example, filterValue "Ab" is stored as "ab" and keeps an element
	 * whose field holds "xABy" under the default operator. Elements whose field value is null are
	 * left out.
	 */
	private List filterResponse(List resultList) throws JspTagException {
		List<Object> filteredList = new ArrayList<Object>();

		if (!resultList.isEmpty()) {
			// Loop over the result and retrieve the values
			for ( Object obj : resultList ) {
				String value = (String) getValue(obj,valueField);
				if (value != null) {
					value = value.toLowerCase();
					// Apply filter operation to determine which values will be added
					if ("STARTS WITH".equalsIgnoreCase(filterOperator)) {
						if (value.startsWith(filterValue)) {
							filteredList.add(obj);
						}
					} else if ("ENDS WITH".equalsIgnoreCase(filterOperator)) {
						if (value.endsWith(filterValue)) {
							filteredList.add(obj);
						}
					} else if ("MATCHES".equalsIgnoreCase(filterOperator)) {
						if (value.equalsIgnoreCase(filterValue)) {
							filteredList.add(obj);
						}
					} else {
						if (value.indexOf(filterValue) != -1) {
							filteredList.add(obj);
						}
					}
				}
			}
		}
		return filteredList;
	}

	public void setFilterOperator(String filterOperator) {
		this.filterOperator = filterOperator;
	}
	public void setFilterValue(String filterValue) {
		this.filterValue = (filterValue != null ? filterValue.toLowerCase() : filterValue);
	}
	public String getValueField() {
		return this.valueField;
	}
	public void setValueField(String valueField) {
		this.valueField = valueField;
	}
}
