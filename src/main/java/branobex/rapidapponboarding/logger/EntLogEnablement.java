/*
 * Static helpers that write to a caller-supplied commons-logging Log only when the matching level
 * is enabled, and skip null values so a disabled or empty call writes nothing. The XML variants
 * check the level before calling toXml, so serialization runs only when debug output is on, and
 * any GeneralException it throws reaches the caller. No state is held between calls.
 */
package branobex.rapidapponboarding.logger;

import java.lang.reflect.Method;

import org.apache.commons.logging.Log;

import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.ResourceObject;
import branobex.object.BranoBexObject;
import branobex.tools.GeneralException;

/**
 * Logging helpers that only write a message when the given level is enabled
 * and the value to log is not null.
 *
 */
public class EntLogEnablement 
{
	
	public static void isLogDebugEnabled(Log log, String message) {
		if (log.isDebugEnabled()) {
			if(message!=null) {
			log.debug(message);				
			}
		}
	}

	public static void isLogDebugEnabled(Log log, Method methodToCall) {
		if (log.isDebugEnabled()) {
			// Unlike the other overloads there is no null check; the Method is handed to the Log
			// as is.
			log.debug(methodToCall);
		}
	}

	public static void isLogDebugEnabledToXml(Log log, String string, ProvisioningPlan plan) throws GeneralException {
		// Testing the level before the null check and toXml keeps serialization from running when
		// debug is off.
		if (log.isDebugEnabled()) {
			if(plan!=null) {
			// The prefix is joined to the XML with no separator, so a caller wanting "Plan: <xml>"
			// must pass "Plan: " with its own trailing space.
			log.debug(string + plan.toXml());
			}
		}
	}

	public static void isLogDebugEnabledToXml(Log log, String string, ProvisioningProject project) throws GeneralException  {
		if (log.isDebugEnabled()) {
			if(project!=null) {
			log.debug(string + project.toXml());
			}
		}
	}

	public static void isLogDebugEnabledToXml(Log log, ProvisioningPlan plan) throws GeneralException  {
		if (log.isDebugEnabled()) {
			if(plan!=null) {
			log.debug(plan.toXml());
			}
		}
	}

	public static void isLogDebugEnabledToXml(Log log, String string, BranoBexObject object) throws GeneralException {
		if (log.isDebugEnabled()) {
			if(object!=null) {
			log.debug(string + object.toXml());
			}
		}
	}

	public static void isLogDebugEnabledToXml(Log log, String string, ResourceObject object) throws GeneralException {
		if (log.isDebugEnabled()) {
			if(object!=null) {
			log.debug(string + object.toXml());
			}
		}
	}

	public static void isLogDebugEnabledToXml(Log log, BranoBexObject object) throws GeneralException {
		if (log.isDebugEnabled()) {
			if(object!=null) {
			log.debug(object.toXml());
			}
		}
	}

	public static void isLogErrorEnabled(Log log, String message) {
		if (log.isErrorEnabled()) {
			if(message!=null) {
			log.error(message);
			}
		}
	}

	/**
	 * Logs the exception with its message and stack trace. A null exception writes nothing.
	 */
	public static void isLogErrorEnabled(Log log, Exception obj) {
		if (log.isErrorEnabled()) {
			if(obj!=null) {
			// Passing the exception as the second argument makes the Log record its stack trace,
			// with toString (class name and message) as the text.
			log.error(obj.toString(), obj);				
			}
		}
	}

	public static void isLogTraceEnabled(Log log, String message) {
		if (log.isTraceEnabled()) {
			if(message!=null) {
			log.trace(message);				
			}
		}
	}
	
	public static void isLogWarningEnabled(Log log, String message) {
		if (log.isWarnEnabled()) {
			if(message!=null) {
			log.warn(message);
			}
		}
	}

	public static void isLogWarningEnabled(Log log, Exception obj) {
		if (log.isWarnEnabled()) {
			if(obj!=null) {
			// Same pattern as the error overload, at warn level.
			log.warn(obj.toString(), obj);				
			}
		}
	}

	public static void isLogInfoEnabled(Log log, String message) {
		if (log.isInfoEnabled()) {
			if(message!=null) {
			log.info(message);			
			}
		}
	}
 
	
	
	
}
