/*
 * Stand-in for the server's API (branobex.object.Source): where a change comes from.
 */
package branobex.object;

public enum Source {
	GroupManagement
}
