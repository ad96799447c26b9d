/*
 * Stand-in for the server's API (branobex.object.Request): a queued request, run at its event date under
 * its definition with its attributes.
 */
package branobex.object;

import java.util.Date;

public class Request extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private RequestDefinition definition;
	private Date eventDate;

	public RequestDefinition getDefinition() {
		return definition;
	}

	public void setDefinition(RequestDefinition definition) {
		this.definition = definition;
	}

	public Date getEventDate() {
		return eventDate;
	}

	public void setEventDate(Date eventDate) {
		this.eventDate = eventDate;
	}

	public void setAttributes(RequestDefinition definition, Attributes<String, Object> attributes) {
		this.definition = definition;
		setAttributes(attributes);
	}
}
