/*
 * Checks that EntLogEnablement writes to a commons-logging Log only when the matching level is on
 * and the value is not null. RecordingLog turns every call into a "level:message" string. Each
 * test switches levels on through its enabled set, makes the calls, and compares the written list
 * in call order.
 */
package branobex.rapidapponboarding.logger;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.junit.Test;

import branobex.object.Identity;
import branobex.object.ProvisioningPlan;

public class EntLogEnablementTest {

	/**
	 * Records "level:message" for every message it is given, and "+thrown" when an exception comes with it;
	 * only the levels in enabled are on.
	 */
	private static class RecordingLog implements Log {
		/**
		 * Lower-case level names; each is...Enabled method answers true only for a name held here.
		 */
		final Set<String> enabled = new HashSet<String>();
		final List<String> written = new ArrayList<String>();

		private void write(String level, Object message) {
			written.add(level + ":" + message);
		}

		/**
		 * Only warn(m, t) and error(m, t) pass their throwable on to this method, so only those
		 * two levels can record "+thrown". The other two-argument methods record the message
		 * alone.
		 */
		private void write(String level, Object message, Throwable t) {
			written.add(level + ":" + message + (t != null ? "+thrown" : ""));
		}

		public boolean isTraceEnabled() { return enabled.contains("trace"); }
		public boolean isDebugEnabled() { return enabled.contains("debug"); }
		public boolean isInfoEnabled() { return enabled.contains("info"); }
		public boolean isWarnEnabled() { return enabled.contains("warn"); }
		public boolean isErrorEnabled() { return enabled.contains("error"); }
		public boolean isFatalEnabled() { return enabled.contains("fatal"); }
		public void trace(Object m) { write("trace", m); }
		public void trace(Object m, Throwable t) { write("trace", m); }
		public void debug(Object m) { write("debug", m); }
		public void debug(Object m, Throwable t) { write("debug", m); }
		public void info(Object m) { write("info", m); }
		public void info(Object m, Throwable t) { write("info", m); }
		public void warn(Object m) { write("warn", m); }
		public void warn(Object m, Throwable t) { write("warn", m, t); }
		public void error(Object m) { write("error", m); }
		public void error(Object m, Throwable t) { write("error", m, t); }
		public void fatal(Object m) { write("fatal", m); }
		public void fatal(Object m, Throwable t) { write("fatal", m); }
	}

	@Test
	public void debugMessagesAndXmlAreWrittenOnlyWhenDebugIsOnAndTheValueIsNotNull() throws Exception {
		RecordingLog log = new RecordingLog();
		Identity alice = new Identity();
		alice.setName("alice");
		// Debug is still off, so neither this call nor the XML call below may write anything.
		EntLogEnablement.isLogDebugEnabled(log, "hidden");
		EntLogEnablement.isLogDebugEnabledToXml(log, "object ", alice);

		log.enabled.add("debug");
		EntLogEnablement.isLogDebugEnabled(log, "shown");
		// A null string and a null plan are skipped even with debug on, so only the two non-null
		// calls appear in the expected list.
		EntLogEnablement.isLogDebugEnabled(log, (String) null);
		EntLogEnablement.isLogDebugEnabledToXml(log, "object ", alice);
		EntLogEnablement.isLogDebugEnabledToXml(log, "plan ", (ProvisioningPlan) null);

		// The XML variant writes its prefix followed by the object's toXml(), so the entry is
		// "debug:object " plus alice's XML.
		assertEquals(Arrays.asList("debug:shown", "debug:object " + alice.toXml()), log.written);
	}

	@Test
	public void eachLevelWritesOnlyWhenItsOwnLevelIsOn() throws Exception {
		for (String level : new String[] { "trace", "info", "warn", "error" }) {
			RecordingLog log = new RecordingLog();
			// Only one level is on per round, so the calls for every other level must stay silent.
			log.enabled.add(level);
			EntLogEnablement.isLogTraceEnabled(log, "message");
			EntLogEnablement.isLogInfoEnabled(log, "message");
			EntLogEnablement.isLogWarningEnabled(log, "message");
			// An exception is written as its toString(), "java.lang.Exception: failed", with the
			// throwable passed along, which RecordingLog marks "+thrown".
			EntLogEnablement.isLogWarningEnabled(log, new Exception("failed"));
			EntLogEnablement.isLogErrorEnabled(log, "message");
			EntLogEnablement.isLogErrorEnabled(log, new Exception("failed"));
			EntLogEnablement.isLogWarningEnabled(log, (Exception) null);
			EntLogEnablement.isLogErrorEnabled(log, (String) null);

			List<String> expected = new ArrayList<String>(Arrays.asList(level + ":message"));
			// Trace and info rounds expect only the message line, since only the warning and error
			// helpers are given an exception here. The null exception and the null string add
			// nothing in any round.
			if (level.equals("warn") || level.equals("error")) {
				expected.add(level + ":java.lang.Exception: failed+thrown");
			}
			// Passing the level as the assertion message names the failing round.
			assertEquals(level, expected, log.written);
		}
	}
}
