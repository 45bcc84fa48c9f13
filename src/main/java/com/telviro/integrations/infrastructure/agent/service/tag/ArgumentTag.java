/*
 * JSP body tag that turns its body text into a typed value and stores it under its name attribute
 * in the arguments of an enclosing IntegrationAgentServiceTag.
 */
package com.telviro.integrations.infrastructure.agent.service.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class ArgumentTag extends BodyTagSupport {
	static final long serialVersionUID = 0;
	private String name;
	private String type;

	public void setName( String name ) {
		this.name = name;
	}

	public void setType( String type ) {
		this.type = type;
	}

	/**
	 * Types match ignoring case: int or integer, float and boolean are parsed, while no type,
	 * string or any other name keeps the text. Integer.parseInt does not trim, so a body of " 5"
	 * throws NumberFormatException; Boolean.parseBoolean gives true only for "true".
	 */
	public int doAfterBody() throws JspException {
		Object body;

		BodyContent bc = this.getBodyContent();

		if ( this.type == null || this.type.equalsIgnoreCase("string") ) {
			body = bc.getString();
		}
		else {
			if ( this.type.equalsIgnoreCase("int")  ||  this.type.equalsIgnoreCase("integer") ) {
				body = Integer.parseInt(bc.getString());
			}
			else {
				if ( this.type.equalsIgnoreCase("float") ) {
					body = Float.parseFloat(bc.getString());
				} else {
					if (this.type.equalsIgnoreCase("boolean")) {
						body = Boolean.parseBoolean(bc.getString());
					} else {
						body = bc.getString();
					}
				}
			}
		}

		this.addArgument( this.getParent(), body );

		// The body is evaluated once.
		return SKIP_BODY;
	}

	/**
	 * Only the direct parent is checked; under any other parent the value is dropped.
	 */
	private void addArgument( Tag tag, Object body ) {
		if (tag instanceof IntegrationAgentServiceTag) {
			((IntegrationAgentServiceTag) tag).getArguments().put(this.name, body);
		}
	}

	public int doEndTag() throws JspTagException {
		return EVAL_PAGE;
	}

}
